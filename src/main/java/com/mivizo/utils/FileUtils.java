/*
 * Saves stream content as files below a fixed folder in the JVM temp directory and returns each
 * saved file's path.
 */
package com.mivizo.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
	public static final String BASE_PATH = System.getProperty("java.io.tmpdir") + "/mivizo";

	public static String saveFile(InputStream inputStream, String relativePath) throws IOException {
		File file = new File(BASE_PATH, relativePath);

		// Commons IO creates any missing parent directories and overwrites a file already at that
		// path.
		org.apache.commons.io.FileUtils.copyInputStreamToFile(inputStream, file);

		return file.getPath();
	}
}
