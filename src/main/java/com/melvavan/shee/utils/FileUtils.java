/*
 * File helpers: a buffered byte copy that swallows IO errors, and a depth-first delete that can
 * keep the top folder so that it can be reused empty.
 */
package com.melvavan.shee.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	/**
	 * Overwrites dst with the bytes of src. Failures are only printed; a null dst (a temp file
	 * that could not be created) copies nothing.
	 */
	public static void copy(File src, File dst) {
		if (dst == null) {
			return;
		}
		// try-with-resources closes both streams even when the copy fails part-way.
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
			byte[] buffer = new byte[8192];
			int length;
			// read returns -1 at end of stream. A zero-length read cannot happen with a non-empty
			// buffer, so the > 0 test ends the loop only at the end of the data.
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes everything inside a folder; the folder itself (or a plain file) is deleted only when
	 * deleteSelf is true.
	 */
	public static void deleteRecursive(File file, boolean deleteSelf) {
		// listFiles returns null for a plain file or an unreadable folder, and then only the
		// deleteSelf step applies.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				// Children are always deleted themselves, so folders are emptied bottom-up before
				// their own delete, which would fail while they still had contents.
				deleteRecursive(child, true);
			}
		}
		if (deleteSelf) {
			file.delete();
		}
	}
}
