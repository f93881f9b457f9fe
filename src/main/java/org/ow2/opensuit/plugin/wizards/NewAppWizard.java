package org.ow2.opensuit.plugin.wizards;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.ow2.opensuit.plugin.Activator;
import org.ow2.opensuit.plugin.utils.FileUtil;

public class NewAppWizard extends NewElementWizard
{
    public NewAppWizard()
    {
        super("New Open SUIT Application", "This wizard creates a new Open SUIT application file.", ".app.xml",
              "NewApp");
    }

    @Override
    protected InputStream openContentStream(String version)
    {
        // Look for a template file for the given version
        InputStream in = getClass().getResourceAsStream("NewApp-" + version + ".app.xml");
        // Relative resource names resolve against this class's package, so templates sit beside
        // it.
        if (in != null)
            return in;

        // Could not find a version specific template file, fall back to the basic one changing the version in the file
        try
        {
            String content = FileUtil.read(getClass().getResourceAsStream("NewApp.app.xml"));
            // Every __VERSION__ placeholder is replaced by the version; bytes use the
            // platform default charset.
            return new ByteArrayInputStream(content.replace("__VERSION__", version).getBytes());
        }
        catch (IOException e)
        {
            Activator.error("IOError while loading default Application template", e);
        }
        // Null only when the fallback template fails to load, after logging.
        return null;
    }
}
