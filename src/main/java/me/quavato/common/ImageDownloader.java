/*
 * Streams the bytes at a URL into a file through a 4 KB buffer, closing both streams, and reports
 * success as a boolean.
 */
package me.quavato.common;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class ImageDownloader {
	/**
	 * Saves the bytes at url to path; false, and no file, when the request fails.
	 */
	public static boolean loadWebImage(String url, String path) {
		try {
			InputStream in = new URL(url).openStream();
			try {
				// The output is opened only after the connection succeeds, so a failed request
				// creates no file; an existing file at path is replaced.
				OutputStream out = new FileOutputStream(path);
				try {
					byte[] buffer = new byte[4096];
					int n;
					while ((n = in.read(buffer)) > 0)
						out.write(buffer, 0, n);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
