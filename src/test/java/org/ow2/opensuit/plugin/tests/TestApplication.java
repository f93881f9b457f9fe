/*
 * Starts the IDE workbench application and, as its registered test harness, is called back to run
 * the bundle's test classes through JUnit. The run's result is shared between runTests and start
 * and decides the exit code. If the tests never ran, the result stays null and the exit code is 1.
 */
package org.ow2.opensuit.plugin.tests;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.testing.ITestHarness;
import org.eclipse.ui.testing.TestableObject;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Starts the IDE workbench with this class as its test harness and runs every *Test class of this
 * bundle on the UI thread. Prints PASS or FAIL for each test, then "N passed, N failed"; exits
 * with 1 when a test failed.
 */
public class TestApplication implements IApplication, ITestHarness {

	private TestableObject testable;
	private Result result;

	@Override
	public Object start(IApplicationContext context) throws Exception {
		// The IDE workbench's application class is read from its extension and instantiated, so
		// the usual workbench starts, with this harness set.
		IApplication workbench = (IApplication) Platform.getExtensionRegistry()
				.getExtension("org.eclipse.core.runtime.applications", "org.eclipse.ui.ide.workbench")
				.getConfigurationElements()[0].getChildren("run")[0].createExecutableExtension("class");
		testable = PlatformUI.getTestableObject();
		// The harness must be set before the workbench starts, because the workbench calls
		// runTests once it is up.
		testable.setTestHarness(this);
		workbench.start(context);
		return result != null && result.wasSuccessful() ? EXIT_OK : Integer.valueOf(1);
	}

	@Override
	public void stop() {
	}

	@Override
	public void runTests() {
		testable.testingStarting();
		testable.runTest(() -> {
			try {
				JUnitCore junit = new JUnitCore();
				junit.addListener(new RunListener() {
					private boolean failed;

					@Override
					public void testFailure(Failure failure) {
						failed = true;
						System.out.println("FAIL " + failure.getDescription().getDisplayName());
						failure.getException().printStackTrace(System.out);
					}

					@Override
					public void testFinished(Description description) {
						if (!failed) {
							System.out.println("PASS " + description.getDisplayName());
						}
						failed = false;
					}
				});
				result = junit.run(testClasses());
				// For 5 tests run with 1 failure, this prints "4 passed, 1 failed".
				System.out.println(result.getRunCount() - result.getFailureCount() + " passed, " + result.getFailureCount() + " failed");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		});
		testable.testingFinished();
	}

	private Class<?>[] testClasses() throws ClassNotFoundException {
		Bundle bundle = FrameworkUtil.getBundle(getClass());
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (Enumeration<URL> e = bundle.findEntries("/", "*Test.class", true); e.hasMoreElements();) {
			// An entry path such as /org/ow2/opensuit/plugin/tests/EditorTest.class loses its
			// leading slash and its 6-character ".class", and its slashes become dots.
			String path = e.nextElement().getPath();
			classes.add(bundle.loadClass(path.substring(1, path.length() - 6).replace('/', '.')));
		}
		return classes.toArray(new Class<?>[classes.size()]);
	}
}
