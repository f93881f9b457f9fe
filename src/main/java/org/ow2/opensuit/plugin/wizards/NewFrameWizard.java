package org.ow2.opensuit.plugin.wizards;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.ow2.opensuit.plugin.Activator;
import org.ow2.opensuit.plugin.utils.FileUtil;

public class NewFrameWizard extends NewElementWizard
{
    public NewFrameWizard()
    {
        super("New Open SUIT Frame", "This wizard creates a new Open SUIT frame.", ".xml", "NewFrame");
    }

    @Override
    protected InputStream openContentStream(String version)
    {
        // Look for a template file for the given version
        InputStream in = getClass().getResourceAsStream("NewFrame-" + version + ".xml");
        // The name is relative, so it resolves against this class's package.
        if (in != null)
            return in;

        // Could not find a version specific template file, fall back to the basic one changing the version in the file
        try
        {
            String content = FileUtil.read(getClass().getResourceAsStream("NewFrame.xml"));
            // All __VERSION__ occurrences take the version, e.g. 2.0; encoding uses the platform
            // default charset.
            return new ByteArrayInputStream(content.replace("__VERSION__", version).getBytes());
        }
        catch (IOException e)
        {
            Activator.error("IOError while loading default Frame template", e);
        }
        // Reached only when reading the fallback template fails; the error is already logged.
        return null;
    }
}
