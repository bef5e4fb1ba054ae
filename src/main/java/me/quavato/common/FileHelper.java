/*
 * Makes sure a file and its parent folders exist and returns the File; a bare name with no parent
 * skips the folder step.
 */
package me.quavato.common;

import java.io.File;
import java.io.IOException;

public class FileHelper {
	/**
	 * Creates the missing parent folders and the file; an existing file is kept as it is.
	 */
	public static File createFile(String path) throws IOException {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		if (!file.exists())
			file.createNewFile();
		return file;
	}
}
