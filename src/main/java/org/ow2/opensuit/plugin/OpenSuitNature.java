package org.ow2.opensuit.plugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/**
 * The nature "org.ow2.opensuit.nature" of the projects with Open SUIT support enabled. It only
 * marks them: it adds no builder.
 */
public class OpenSuitNature implements IProjectNature {

	private IProject project;

	@Override
	public void configure() {
	}

	@Override
	public void deconfigure() {
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}
}
