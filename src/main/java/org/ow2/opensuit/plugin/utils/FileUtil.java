package org.ow2.opensuit.plugin.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * File and stream helpers.
 */
public class FileUtil {

	/**
	 * Reads the whole stream as text in the platform's default charset, then closes it.
	 */
	public static String read(InputStream in) throws IOException {
		try (InputStream stream = in) {
			return new String(stream.readAllBytes());
		}
	}
}
