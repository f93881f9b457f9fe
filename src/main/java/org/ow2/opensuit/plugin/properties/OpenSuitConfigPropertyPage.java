/*
 * Project property page that switches Open SUIT support on or off for a Java project and stores a
 * root web app directory and a root XML file as project-relative paths. createContents builds a
 * checkbox row, a separator and a three-column settings grid (label, field, browse button). It
 * then loads the project's saved preferences into the widgets and enables the settings to match
 * the checkbox. performOk copies the widget values into the prefs object loaded there and saves it
 * for the project.
 */
package org.ow2.opensuit.plugin.properties;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;
import org.ow2.opensuit.plugin.Activator;
import org.ow2.opensuit.plugin.utils.PluginUtils;

public class OpenSuitConfigPropertyPage extends PropertyPage {

   /**
    * Loaded in createContents and written back by performOk, so performOk relies on createContents
    * having run.
    */
   private PluginUtils.OpenSuitPrefs prefs;

   /**
    * Labels and text fields toggled together by enableSettings; the browse buttons are not
    * included and stay enabled.
    */
   private Control[] settings;
   private Button enableOpenSuitCheckbox;
   private Text rootWebAppDirInput;
   private Text rootXmlInput;

   private void addFirstSection(Composite parent) {
      Composite composite = createDefaultComposite(parent, 2);

      // Checkbox enabling the plugin; toggles the settings controls.
      enableOpenSuitCheckbox = new Button(composite, SWT.CHECK);
      enableOpenSuitCheckbox.setText("Enable Open SUIT support");
      // Toggling the checkbox changes only which controls are enabled; nothing is saved until
      // performOk.
      enableOpenSuitCheckbox.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            enableSettings(enableOpenSuitCheckbox.getSelection());
         }
      });
   }

   private void addSeparator(Composite parent) {
      Label separator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
      GridData gridData = new GridData();
      gridData.horizontalAlignment = GridData.FILL;
      gridData.grabExcessHorizontalSpace = true;
      separator.setLayoutData(gridData);
   }

   private void addSecondSection(Composite parent) {
      Composite settingsPart = createDefaultComposite(parent, 3);

      // Label for root web app dir field
      Label rootWebAppDirLabel = new Label(settingsPart, SWT.NONE);
      rootWebAppDirLabel.setText("Root Web App Dir:");

      rootWebAppDirInput = new Text(settingsPart, SWT.BORDER | SWT.SINGLE);
      GridData gd = new GridData();
      // The same GridData is reused for the XML field, so both inputs get a width of about fifty
      // average characters.
      gd.widthHint = convertWidthInCharsToPixels(50);
      rootWebAppDirInput.setLayoutData(gd);

      Button browseRoot = new Button(settingsPart, SWT.NONE);
      browseRoot.setText("browse");
      browseRoot.addSelectionListener(new SelectionListener() {
         @Override
         public void widgetSelected(SelectionEvent event) {
            try {
                IFolder selectedFolder = null;
                // A non-empty field is resolved as a folder relative to the project. If that
                // folder exists the dialog opens there; otherwise it opens at the project
                // location.
                if (rootWebAppDirInput.getText() != null && rootWebAppDirInput.getText().length() > 0)
                    selectedFolder = getProject().getFolder(rootWebAppDirInput.getText());
                DirectoryDialog dialog = new DirectoryDialog(settingsPart.getShell(), SWT.OPEN);
                dialog.setText("Select the web app root directory");
                if (selectedFolder != null && selectedFolder.exists())
                    dialog.setFilterPath(selectedFolder.getLocation().toString());
                else
                    dialog.setFilterPath(getProject().getLocation().toString());
                // open returns null on cancel, which leaves the field untouched. A chosen
                // directory is mapped back into the project and stored relative to it; if
                // getProjectFile yields null, the old text also stays.
                String dir = dialog.open();
                if (dir != null) {
                   IFile newFolder = PluginUtils.getProjectFile(getProject(), new File(dir));
                   if (newFolder != null)
                        rootWebAppDirInput.setText(newFolder.getProjectRelativePath().toString());
                }
            } catch (Throwable t) {
                // Any failure, such as a null project from getProject, goes to Activator.error
                // instead of escaping the listener.
                Activator.error("Error", t);
            }
         }

         @Override
         public void widgetDefaultSelected(SelectionEvent event) {
         }
      });

      Label rootXmlLabel = new Label(settingsPart, SWT.NONE);
      rootXmlLabel.setText("Root Open SUIT XML:");

      rootXmlInput = new Text(settingsPart, SWT.BORDER | SWT.SINGLE);
      rootXmlInput.setLayoutData(gd);

      Button browseXml = new Button(settingsPart, SWT.NONE);
      browseXml.setText("browse");
      browseXml.addSelectionListener(new SelectionListener() {
         @Override
         public void widgetSelected(SelectionEvent event) {
            try {
                IFile selectedFile = null;
                if (rootXmlInput.getText() != null && rootXmlInput.getText().length() > 0)
                    selectedFile = getProject().getFile(rootXmlInput.getText());
                FileDialog dialog = new FileDialog(settingsPart.getShell(), SWT.OPEN);
                dialog.setText("Select the root Open SUIT XML file");
                dialog.setFilterExtensions(new String[] {"*.xml", "*.*"});
                // An existing file named by the field opens the dialog in its parent folder with
                // that file preselected.
                if (selectedFile != null && selectedFile.exists()) {
                    dialog.setFilterPath(selectedFile.getParent().getLocation().toString());
                    dialog.setFileName(selectedFile.getName());
                }
                else
                    dialog.setFilterPath(getProject().getLocation().toString());
                String file = dialog.open();
                if (file != null) {
                   IFile newFile = PluginUtils.getProjectFile(getProject(), new File(file));
                   if (newFile != null)
                       rootXmlInput.setText(newFile.getProjectRelativePath().toString());
                }
            } catch (Throwable t) {
                Activator.error("Error", t);
            }
         }

         @Override
         public void widgetDefaultSelected(SelectionEvent event) {
         }
      });

      // enableSettings reads this array, so it must be filled before the checkbox state is applied
      // in createContents.
      this.settings = new Control[] { rootWebAppDirLabel, rootXmlLabel, rootWebAppDirInput, rootXmlInput };
   }

   protected Control createContents(Composite parent) {
      Composite composite = new Composite(parent, SWT.NONE);
      GridLayout layout = new GridLayout();
      composite.setLayout(layout);
      GridData data = new GridData(GridData.FILL);
      data.grabExcessHorizontalSpace = true;
      composite.setLayoutData(data);
      addFirstSection(composite);
      addSeparator(composite);
      addSecondSection(composite);

      // Values are pushed straight into the widgets, so loading must follow widget creation; the
      // next enableSettings call greys out the settings when support is off.
      prefs = PluginUtils.loadPrefs(getProject());
      enableOpenSuitCheckbox.setSelection(prefs.isPluginEnabled());
      rootWebAppDirInput.setText(prefs.getRootWebAppDir());
      rootXmlInput.setText(prefs.getRootXml());

      enableSettings(enableOpenSuitCheckbox.getSelection());

      return composite;
   }

   private Composite createDefaultComposite(Composite parent, int numColumns) {
      Composite composite = new Composite(parent, SWT.NULL);

      GridLayout layout = new GridLayout();
      layout.numColumns = numColumns;
      composite.setLayout(layout);

      GridData data = new GridData();
      data.verticalAlignment = GridData.FILL;
      data.horizontalAlignment = GridData.FILL;
      composite.setLayoutData(data);

      return composite;
   }

   /**
    * Returns the project only when the page element adapts to an IJavaProject. For any other
    * element, or none, it returns null, and that null is passed on unchanged to the browse
    * handlers and the preference calls.
    */
   private IProject getProject() {
      IAdaptable adaptable = getElement();
      if (adaptable != null) {
         IJavaElement elem = adaptable.getAdapter(IJavaElement.class);
         if (elem instanceof IJavaProject)
            return ((IJavaProject) elem).getProject();
      }
      return null;
   }

   /**
    * Resets only the widgets; the stored preferences change only if performOk runs afterwards.
    */
   protected void performDefaults() {
      enableOpenSuitCheckbox.setSelection(false);
      rootWebAppDirInput.setText("");
      rootXmlInput.setText("");
      enableSettings(false);
   }

   /**
    * Saves the field texts even when they are disabled; returning true lets the dialog close.
    */
   public boolean performOk() {
      prefs.setPluginEnabled(enableOpenSuitCheckbox.getSelection());
      prefs.setRootWebAppDir(rootWebAppDirInput.getText());
      prefs.setRootXml(rootXmlInput.getText());

      PluginUtils.savePrefs(getProject(), prefs);

      return true;
   }
   

   private void enableSettings(boolean selection) {
      for (int i = 0; i < settings.length; i++) {
         Control comp = settings[i];
         comp.setEnabled(selection);
      }
   }
}
