/*
 * Writes an ID3v1 tag, a fixed 128-byte block at the file's end that starts with TAG and is
 * followed by title, artist and album fields of 30 bytes each.
 */
package me.quavato.common;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

public class ID3Manager {
	private static final int TAG_SIZE = 128;

	/**
	 * Writes an ID3v1 tag at the end of the file, over the one already there if any.
	 */
	public static void addID3(File file, String title, String album, String artist) throws IOException {
		byte[] tag = new byte[TAG_SIZE];
		put(tag, 0, "TAG", 3);
		put(tag, 3, title, 30);
		put(tag, 33, artist, 30);
		put(tag, 63, album, 30);
		tag[127] = (byte) 0xFF; // no genre

		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		try {
			long pos = raf.length();
			// A 1000-byte file whose last 128 bytes start with TAG gives pos 872, so the old tag
			// is overwritten; otherwise the tag is appended at 1000.
			if (pos >= TAG_SIZE) {
				byte[] head = new byte[3];
				raf.seek(pos - TAG_SIZE);
				raf.readFully(head);
				if (new String(head, "ISO-8859-1").equals("TAG"))
					pos -= TAG_SIZE;
			}
			raf.seek(pos);
			raf.write(tag);
		} finally {
			raf.close();
		}
	}

	private static void put(byte[] tag, int offset, String value, int max) {
		if (value == null)
			return;
		// Latin-1 bytes cut to max; unmappable characters become '?', and shorter values leave the
		// rest of the field as zero padding.
		byte[] b = value.getBytes(Charset.forName("ISO-8859-1"));
		System.arraycopy(b, 0, tag, offset, Math.min(b.length, max));
	}
}
