/*
 * Stand-in for the ObjectML library's org.objectml.util.FileManager, which cannot be had:
 * temporary files in one folder, deleted when the JVM ends if asked.
 */
package org.objectml.util;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class FileManager {

	private final File dir;
	private final boolean deleteOnExit;

	public FileManager(File dir, boolean deleteOnExit) {
		this.dir = dir;
		this.deleteOnExit = deleteOnExit;
	}

	public File newTimeStampedTempFile(String prefix, String suffix) throws IOException {
		dir.mkdirs();
		File file = File.createTempFile(prefix + Misc.formatTimestamp(new Date()) + "-", suffix, dir);
		if (deleteOnExit) {
			file.deleteOnExit();
		}
		return file;
	}

	public static File buildPath(File base, String[] parts) {
		File file = base;
		for (String part : parts) {
			file = new File(file, part);
		}
		return file;
	}
}
