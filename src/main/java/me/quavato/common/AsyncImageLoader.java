/*
 * Fetches and decodes an image on the calling thread, closing the network stream whether decoding
 * succeeds or not.
 */
package me.quavato.common;

import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.URL;

public class AsyncImageLoader {
	/**
	 * The image at url as a Drawable, or null when it can't be fetched or decoded.
	 */
	public static Drawable loadImageFromUrl(String url) {
		try {
			InputStream in = new URL(url).openStream();
			try {
				// The second argument is only a source name for the decoder.
				return Drawable.createFromStream(in, "src");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
