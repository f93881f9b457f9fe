package org.ow2.opensuit.plugin.wizards;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.ow2.opensuit.plugin.Activator;
import org.ow2.opensuit.plugin.utils.FileUtil;

public class NewPageWizard extends NewElementWizard
{
    public NewPageWizard()
    {
        super("New Open SUIT Page", "This wizard creates a new Open SUIT page.", ".page.xml", "NewPage");
    }

    @Override
    protected InputStream openContentStream(String version)
    {
        // Look for a template file for the given version
        InputStream in = getClass().getResourceAsStream("NewPage-" + version + ".page.xml");
        // Relative name, resolved against this class's package.
        if (in != null)
            return in;

        // Could not find a version specific template file, fall back to the basic one changing the version in the file
        try
        {
            String content = FileUtil.read(getClass().getResourceAsStream("NewPage.page.xml"));
            // Replaces every __VERSION__ with the version, e.g. 1.5; getBytes encodes with the
            // platform default charset.
            return new ByteArrayInputStream(content.replace("__VERSION__", version).getBytes());
        }
        catch (IOException e)
        {
            Activator.error("IOError while loading default Page template", e);
        }
        // Null only after the fallback template failed to load and the error was logged.
        return null;
    }
}
