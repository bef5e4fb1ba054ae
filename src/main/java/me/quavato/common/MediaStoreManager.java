/*
 * Inserts a row for an audio file into the platform's external audio table and returns the URI the
 * resolver gives for the new row.
 */
package me.quavato.common;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaStoreManager {
	/**
	 * Adds the file to the device's music library.
	 */
	public static Uri addMusicLibrary(Context context, String path, String title, String artist, String album) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
		values.put(MediaStore.Audio.AudioColumns.ALBUM, album);
		// IS_MUSIC set to 1 marks the row as music rather than a ringtone or notification sound.
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1);
		return context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}
}
