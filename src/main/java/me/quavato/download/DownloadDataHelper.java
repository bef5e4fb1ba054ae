/*
 * Stores download records in one SQLite table and maps its rows to and from DownloadData objects.
 * The constructor opens the database, creates the table if absent and compiles the insert and
 * three update statements once. Later calls reuse those statements by rebinding their parameters,
 * so calls on one instance should not overlap across threads. Reads use raw queries or db.query
 * and close their cursors in finally blocks, and close() ends the instance's use of the database.
 */
package me.quavato.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;

public class DownloadDataHelper {

	/**
	 * Raising DATABASE_VERSION would call the empty onUpgrade, which changes no table.
	 */
	private static final String DATABASE_NAME = "tubex.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "TUBEX";
	private static final String INSERT = "insert into "
			+ TABLE_NAME + " (id, filename, path, vid, fmt, props ) values (?, ?, ?, ?, ?, ?)";
	private static final String UPDATE_TOTAL_SIZE = "UPDATE " + TABLE_NAME + " SET total_size = ? WHERE id = ?";
	private static final String UPDATE_PATH = "UPDATE " + TABLE_NAME + " SET path = ? WHERE id = ?";
	private static final String UPDATE_AD_CLICK = "UPDATE " + TABLE_NAME + " SET props = ? WHERE id = ?";
	
	/**
	 * These are the two values written to the props column: inserts always store AD_NOT_CLICK and
	 * updateAdClickStatus stores AD_CLICKED.
	 */
	public static final int AD_NOT_CLICK = 0;
	public static final int AD_CLICKED = 1;

	private Context context;
	private SQLiteDatabase db;
	private SQLiteStatement insertStmt;
	private SQLiteStatement updateTotalSizeStmt;
	private SQLiteStatement updatePathStmt;
	private SQLiteStatement updateAdClickStmt;
	
	public DownloadDataHelper(Context context) {
		this.context = context;

		try {
			OpenHelper openHelper = new OpenHelper(this.context);
			this.db = openHelper.getWritableDatabase();
			// The table is made here because OpenHelper.onCreate is empty; IF NOT EXISTS makes
			// repeated construction harmless. INSERT names no total_size, so that column stays
			// NULL until updateTotalSize runs.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(id INTEGER PRIMARY KEY,"
					+ " filename TEXT, path TEXT, total_size INTEGER, vid TEXT, fmt INTEGER, props INTEGER)");
			this.insertStmt = this.db.compileStatement(INSERT);
			this.updateTotalSizeStmt = this.db.compileStatement(UPDATE_TOTAL_SIZE);
			this.updatePathStmt = this.db.compileStatement(UPDATE_PATH);
			this.updateAdClickStmt = this.db.compileStatement(UPDATE_AD_CLICK);
		} catch (Exception e) {
			// A failure is only logged, so db and the statement fields may stay null.
			Log.e("TubeX", e.toString());
		}
	}
	
	public void delete(int downloadId) {
		try {
			// downloadId is an int, so the text becomes for example "DELETE FROM TUBEX WHERE
			// id=7"; an unknown id deletes nothing. Failures are logged here, while the other
			// deletes let exceptions reach the caller.
			db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE id=" + downloadId);
		} catch (Exception e) {
			Log.e("TubeX", e.toString());
		}
	}
	
	public void delete(String path) {
		// Removes every row with this path, which may be several since path is not unique.
		db.delete(TABLE_NAME, "path = ?", new String[] { path });
	}
	
	public void deleteAll() {
		db.delete(TABLE_NAME, null, null);
	}
	
	/**
	 * Returns the highest stored id. When the value read is 0, ID_START_NUM is returned instead,
	 * which also happens when the query fails.
	 */
	public int getLastID() {
		// Starting ID used when the table holds no entries
		int lastId = DownloadService.ID_START_NUM;
		String sql = "SELECT MAX(id) FROM " + TABLE_NAME;
		// Example: with stored ids 3 and 8 the query yields one row holding 8, which is returned.
		Cursor cursor = db.rawQuery(sql, null);
		try {
			if (cursor.moveToFirst()) {
				if (cursor.getInt(0) != 0)
					return cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return lastId;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		
		return lastId;
	}
	
	public long insert(long downloadId, String filename, String path,
            String vid, int fmt) {
        // Each call rebinds all six parameters of the shared statement. bindString throws
        // IllegalArgumentException for a null string, and a duplicate id breaks the primary key so
        // executeInsert throws. The returned row ID equals the id, since id is the INTEGER PRIMARY
        // KEY.
        this.insertStmt.bindLong(1, downloadId);
        this.insertStmt.bindString(2, filename);
        this.insertStmt.bindString(3, path);
        this.insertStmt.bindString(4, vid);
        this.insertStmt.bindLong(5, fmt);
        this.insertStmt.bindLong(6, AD_NOT_CLICK);
        return this.insertStmt.executeInsert();
    }
	
	public long insert(DownloadData downloadData) {
        // Only id, filename, path, vid and fmt are written; the object's totalSize and props are
        // not, and props is stored as AD_NOT_CLICK.
        return insert(downloadData.downloadID,
                downloadData.filename, downloadData.path, downloadData.vid, downloadData.fmt);
    }
	
	public DownloadData query(String path) {
		String sql = "SELECT id, filename, path, total_size, vid, fmt, props FROM " + TABLE_NAME +
				" WHERE path= ?";
		
		DownloadData downloadData = null;
		Cursor cursor = db.rawQuery(sql, new String[] { path });
		try {
			// Only the first matching row is read; null comes back when no row has this path or
			// the read fails, and status in the result stays 0.
			if (cursor.moveToFirst()) {
				int downloadID = cursor.getInt(0);
				String filename = cursor.getString(1);
				String path1 = cursor.getString(2);
				long totalSize = cursor.getLong(3);
				String vid = cursor.getString(4);
				int fmt = cursor.getInt(5);
				int props = cursor.getInt(6);
				
				downloadData = new DownloadData(downloadID, filename, path1, totalSize, vid, fmt, props);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return downloadData;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return downloadData;
	}
	
	public ArrayList<DownloadData> selectAll() {
		ArrayList<DownloadData> list = new ArrayList<DownloadData>();
		// Ordering by id descending puts the highest id first; an empty table gives an empty list
		// and a failed read returns the rows gathered so far.
		Cursor cursor = db.query(TABLE_NAME, new String[] {
					"id", "filename", "path", "total_size", "vid", "fmt", "props" },
                null, null, null, null, "id desc");
		try {
			if (cursor.moveToFirst()) {
				do {
					DownloadData item = new DownloadData();
					item.downloadID = cursor.getInt(0);
					item.filename = cursor.getString(1);
					item.path = cursor.getString(2);
					item.totalSize = cursor.getLong(3);
					item.vid = cursor.getString(4);
					item.fmt = cursor.getInt(5);
					item.props = cursor.getInt(6);
					
					list.add(item);
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			return list;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return list;
	}
	
	public void updatePath(DownloadData downloadData) {
		// The row is located by downloadID, so an id with no row changes nothing.
		this.updatePathStmt.bindString(1, downloadData.path);
		this.updatePathStmt.bindLong(2, downloadData.downloadID);
		this.updatePathStmt.execute();
	}
	
	public void updateTotalSize(int downloadID, long totalSize) {
		this.updateTotalSizeStmt.bindLong(1, totalSize);
		this.updateTotalSizeStmt.bindLong(2, downloadID);
		this.updateTotalSizeStmt.execute();
	}
	
	/**
	 * Sets props to AD_CLICKED for that row.
	 */
	public void updateAdClickStatus(int downloadID) {
		this.updateAdClickStmt.bindLong(1, AD_CLICKED);
		this.updateAdClickStmt.bindLong(2, downloadID);
		this.updateAdClickStmt.execute();
	}
	
	public void close() {
		// Afterwards the compiled statements belong to a closed database, so the helper cannot be
		// used again.
		if (db != null)
			db.close();
	}
	
	/**
	 * Gives SQLiteOpenHelper only the file name and version; both callbacks are empty, leaving
	 * table creation to the outer constructor.
	 */
	class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
		
	}
}
