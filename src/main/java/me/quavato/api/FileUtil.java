/*
 * Static file helpers that work on path strings: folder and file creation, length and existence
 * checks, deletion, a buffered copy that reports status codes, and a filename sanitizer. Each call
 * builds its own File, so no state is shared between calls.
 */
package me.quavato.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
	/**
	 * Result codes of copy; callers compare against these constants, so their values must stay
	 * distinct.
	 */
	public static final int COPY_SUCCESS = 0;
	public static final int COPY_SOURCE_NOTFOUND = 1;
	public static final int COPY_TARGET_FOUND = 2;
	public static final int COPY_EXCEPTION = 9;
	
	/**
	 * True when the path already exists, even as a plain file; otherwise the result of mkdirs.
	 */
	public static boolean tryCheckOrCreatePath(String path) {
		File f = new File(path);
		boolean ret = true;
		if(!f.exists()) {
			ret = f.mkdirs();
		}
		return ret;
	}

	/**
	 * Opens in append mode, so existing content is kept; the caller must close the stream.
	 */
	public static FileOutputStream createOrGetFile(String filepath)
			throws IOException {
		File savefile = new File(filepath);
		FileOutputStream fos;
		if (savefile.exists()) {
			fos = new FileOutputStream(savefile, true);
		} else {
			savefile.createNewFile();
			fos = new FileOutputStream(filepath, true);
		}
		return fos;
	}

	/**
	 * A missing file and an empty one both give 0.
	 */
	public static long getFileLength(String filepath) {
		File file = new File(filepath);
		long length = 0;
		if (file.exists()) {
			length = file.length();
		}
		return length;
	}

	/**
	 * Returns a COPY_ code instead of throwing. The source is checked before the target, and an
	 * overwritten target is truncated first.
	 */
	public static int copy(String source,String target, boolean overwrite) {
		int result;
		File in = new File(source);
		File out = new File(target);
		if (!in.exists()) {
			result = COPY_SOURCE_NOTFOUND;
		} else if(out.exists() && !overwrite) {
			result = COPY_TARGET_FOUND;
		} else {
			FileInputStream fis = null;
			FileOutputStream fos = null;
			try {
				fis = new FileInputStream(in);
				fos = new FileOutputStream(out, false);
				// Reads up to 2048 bytes at a time and writes only the i bytes read, so a short
				// final read is copied exactly, e.g. 500 bytes at the end of a 2548-byte file.
				byte[] buf = new byte[2048];
				int i = 0;
				while ((i = fis.read(buf)) != -1) {
					fos.write(buf, 0, i);
				}
				result = COPY_SUCCESS;
			} catch (Exception e) {
				e.printStackTrace();
				result = COPY_EXCEPTION;
			} finally {
				// A close failure turns an otherwise finished copy into COPY_EXCEPTION.
				try {
					// Each stream is still null when its constructor threw, so only streams that
					// opened are closed.
					if (fis != null) {
						fis.close();
					}
					if (fos != null) {
						fos.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = COPY_EXCEPTION;
				}
			}
		}
		return result;
	}
	
	public static boolean checkExist(String filepath) {
		return new File(filepath).exists();
	}
	
	/**
	 * checkExist and deleteFile resolve the path as given, relative to the working directory when
	 * it isn't absolute.
	 */
	public static void deleteFile(String filepath) {
		File file = new File(filepath);
		if(file.exists()) {
			file.delete();
		}
	}
	
	public static String replaceFilename(String filename) {
		String b ="";
		if(filename!=null){
			// Each listed character becomes "_", e.g. "a:b?.mp4" gives "a_b_.mp4"; null input
			// gives "".
			b= filename.replaceAll("[|;,\\*\\[\\]!@#$\\?\\(\\)<>:/\\\"'`~=+&^]", "_");
		}
		return b;
	}
	
}
