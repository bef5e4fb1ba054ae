/*
 * Shows the progress of one download held by a bound DownloadService, or a form that tags a file
 * and saves it as an MP3. onCreate picks the mode from the intent action and binds the service.
 * When the connection delivers the service, onServiceConnected runs showData, saveMP3ext or
 * downMP3 according to mAction. Progress from the download thread arrives through setCurrBytes,
 * which posts a message to the handler so the views are changed on the main thread; the buttons
 * post play and save commands to the same handler. _finish detaches the listener, unbinds and
 * closes, and onPause calls it too, so leaving the screen ends the dialog.
 */
package me.quavato.download;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.MessageFormat;

import me.quavato.R;
import me.quavato.X1;
import me.quavato.common.HttpClient;
import me.quavato.common.ID3Manager;
import me.quavato.common.MediaStoreManager;

/**
 * Implements the download thread listener so that showData can register this activity to receive
 * byte counts.
 */
public class DownloadDialog extends Activity implements DownloadService.DownloadThreadListener {
	ProgressBar mProgressBar;
	private static final int H_DEFAULT = 0;
	/**
	 * H_SAVE_MUSIC and H_DOWN_MUSIC serve both as handler commands and as mAction values, so
	 * onServiceConnected and the handler share them.
	 */
	protected static final int H_SAVE_MUSIC = 3;
	private static final int H_PLAY = 2;
	private static final int H_SET_CURR_BYTES = 1;
	protected static final int H_DOWN_MUSIC = 5;
	protected static final int H_PLAY_MUSIC = 4;
	protected TextView mTvStatus;
	/**
	 * Lets unbindService unbind only once, however many times _finish runs.
	 */
	boolean isBound = false;
	/**
	 * Set once the reported bytes reach the total; it turns the cancel button into a go-to-list
	 * button.
	 */
	boolean isEnd = false;
	long startBytes = 0;
	long totalBytes = 0;

	/**
	 * curBytes and currTime hold the previous progress sample, and each rate is measured from
	 * them.
	 */
	long curBytes;
	double kbps;
	long currTime = 0;
	DownloadService.DownloadThread dt;
	private DownloadService downloader;
	private int mDownloadID;
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			switch (b.getInt("cmd")) {
			case H_SET_CURR_BYTES:
				long rb = b.getLong("long");
				// The bar counts thousands of bytes to match setMax in showData, so 5,500,000
				// bytes shows as 5500 and large files still fit in an int.
				mProgressBar.setProgress((int) (rb / 1000));
				try {
					long now = System.currentTimeMillis();
					// Skips the rate when two updates fall in the same millisecond, which would
					// otherwise divide by zero.
					if (now - currTime != 0) {
						// Long division gives whole bytes per millisecond, roughly kilobytes per
						// second: 256,000 bytes in 500 ms gives 512.
						kbps = (rb - curBytes)
								/ (now - currTime);
						// Without the service's KB/s setting the rate is shown in kilobits, so 512
						// becomes 4096.
						if (!downloader.mKBps) {
							kbps = kbps * 8;
						}

						currTime = now;
						String percent = "N/A";
						// With an unknown total of 0 the percent stays "N/A"; otherwise 3,000,000
						// of 12,000,000 bytes gives 25, computed in long to avoid overflow.
						if (totalBytes != 0) {
							percent = String
									.valueOf((int) ((rb * 100l) / (totalBytes)));
						}
						// The service's message pattern gets, in this order, the rate with its
						// unit, the current size, the total size and the percent.
						String msgStat = MessageFormat.format(
								downloader.notificationMsg,
								String.valueOf((int) kbps)
										+ downloader.mKBStr,
								DownloadService.getSizeString(rb),
								DownloadService.getSizeString(totalBytes),
								percent);
						mTvStatus.setText(msgStat);
					}
					curBytes = rb;
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("TubeX", e.toString());
				}

				// On the last update the buttons switch to their finished state and the service is
				// asked to delete this download.
				if (curBytes == totalBytes) {
					isEnd = true;
					changeButton(isEnd);
					downloader.deleteDownload(mDownloadID);
				}
				break;
			// The play button queues this command and then calls _finish; dt is never cleared, so
			// dt.path is still set when the message runs.
			case H_PLAY:
				try {
					// Paths not ending in mp3 go to the app's video player action; MP3 files open
					// through ACTION_VIEW with a file URI and an audio type.
					if (!dt.path.endsWith("mp3")) {
						Intent intent = new Intent("me.quavato.PlayVideo");
						intent.putExtra("media", dt.path);
						startActivity(intent);
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse("file://" + dt.path),
								"audio/*");
						startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
					toastMessage(getString(R.string.toast_fail_to_play));
				}
				_finish();
				break;
			case H_SAVE_MUSIC:
				saveMP3();
				break;
			case H_DOWN_MUSIC:
				downMP3();
				break;
			// Always opens the file as audio, whatever its extension.
			case H_PLAY_MUSIC:
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse("file://" + dt.path),
							"audio/*");
					startActivity(intent);

				} catch (Exception e) {
					e.printStackTrace();
					toastMessage(getString(R.string.toast_fail_to_play));
				}
				_finish();
				break;
			}

		}

	};
	/**
	 * The save and download forms are set up here rather than in onCreate because saveMP3ext reads
	 * the service's video list and both need the service.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			downloader = ((DownloadService.DownloadBinder) binder)
					.getService();
			switch (mAction) {
			case H_DEFAULT:
				showData();
				break;
			case H_SAVE_MUSIC:
				saveMP3ext();
				break;
			case H_DOWN_MUSIC:
				downMP3();
				break;
			}
		}

		public void onServiceDisconnected(ComponentName arg0) {
			downloader = null;
		}
	};
	/**
	 * Stays 0, which is H_DEFAULT, unless onCreate matches one of the two actions.
	 */
	private int mAction;

	private void bindService() {
		Intent intent = new Intent(this, DownloadService.class);
		// BIND_AUTO_CREATE creates the service if it is not running yet.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		isBound = true;
	}

	/**
	 * Copies the whole file with one channel transfer from position 0 to the source size, and
	 * FileOutputStream replaces any existing file at newPath.
	 */
	public static final void copy(String oldPath, String newPath)
			throws Exception {
		FileInputStream inputStream = new FileInputStream(oldPath);
		FileOutputStream outputStream;
		try {
			outputStream = new FileOutputStream(newPath);
		} catch (Exception e) {
			// If the target cannot be opened, the source stream is closed before the error is
			// rethrown.
			inputStream.close();
			throw e;
		}
		FileChannel in = inputStream.getChannel();
		FileChannel out = outputStream.getChannel();
		try {
			// A failed transfer is printed and passed on, so the caller reports the failure.
			in.transferTo(0, in.size(), out);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			out.close();
			in.close();
			outputStream.close();
			inputStream.close();
		}
	}

	/**
	 * Builds the tag form from the intent extras, with fmt defaulting to 18, and starts the
	 * download only when Save is pressed.
	 */
	private void downMP3() {
		try {
			setContentView(R.layout.mp3_dialog);
			Intent i = getIntent();
			final String url = i.getStringExtra("url");
			final String path = i.getStringExtra("path");
			final String vid = i.getStringExtra("vid");
			final int fmt = i.getIntExtra("fmt", 18);
			final String cookies = i.getStringExtra("cookies");

			// Takes the text between the last slash and the last dot, so "/sdcard/TubeX/song.mp4"
			// gives "song"; a path with no dot makes substring throw, and the catch shows a copy
			// failure.
			String filename = path.substring(path.lastIndexOf('/') + 1,
					path.lastIndexOf('.'));
			TextView textview = (TextView) findViewById(R.id.TextViewFileName);
			textview.setText(path);
			EditText edittext = (EditText) findViewById(R.id.EditTitle);
			edittext.setText(filename);
			Button buttonSave = (Button) findViewById(R.id.ButtonSaveMP3_2);
			buttonSave.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					final String title = ((EditText) findViewById(R.id.EditTitle))
							.getText().toString();
					final String artist = ((EditText) findViewById(R.id.EditArtist))
							.getText().toString();
					final String album = ((EditText) findViewById(R.id.EditAlbum))
							.getText().toString();
					// The download runs on its own thread with the typed tags while the activity
					// closes at once without waiting.
					new Thread() {
						public void run() {
							downloader.download(url, path, vid, fmt, cookies, HttpClient.TYPE_FIREFOX, title, album, artist);
						}
					}.start();
					_finish();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			toastMessage(getString(R.string.toast_fail_to_copy));
		}
	}

	/**
	 * Offers the just-downloaded file for saving as a tagged MP3; a name with no dot leaves the
	 * title field empty.
	 */
	private void saveMP3() {
		try {
			setContentView(R.layout.mp3_dialog);
			TextView textview = (TextView) findViewById(R.id.TextViewFileName);
			textview.setText(dt.path);
			EditText edittext = (EditText) findViewById(R.id.EditTitle);
			int p = dt.filename.lastIndexOf('.');
			if (p != -1)
				edittext.setText(dt.filename.substring(0, p));
			final Button buttonSave = (Button) findViewById(R.id.ButtonSaveMP3_2);
			buttonSave.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Disabled so that a second press cannot start another copy while the worker
					// runs.
					buttonSave.setEnabled(false);
					final String path = (String) ((TextView) findViewById(R.id.TextViewFileName))
							.getText();
					final String title = ((EditText) findViewById(R.id.EditTitle))
							.getText().toString();
					final String artist = ((EditText) findViewById(R.id.EditArtist))
							.getText().toString();
					final String album = ((EditText) findViewById(R.id.EditAlbum))
							.getText().toString();
					final String outputDir = getDefaultMp3Folder();
					// Folder "/sdcard/TubeX/mp3/" and title "Song" give
					// "/sdcard/TubeX/mp3/Song.mp3"; an empty title gives a file named ".mp3".
					final String outPath = outputDir + title + ".mp3";
					new Thread() {
						public void run() {
							try {
								File f = new File(outputDir);
								if (!f.exists()) {
									// mkdirs also creates the missing levels above it.
									f.mkdirs();
								}
								// Copies first, then tags, then registers the file, so the size
								// read afterwards includes the added tag bytes.
								copy(path, outPath);

								File targetFile = new File(outPath);
								ID3Manager.addID3(targetFile, title, album,
										artist);
								// The service records the file with size 0, and both sizes are
								// then set from the tagged file's length.
								DownloadData dd = downloader.storeFileInfo(
										outPath, "mp3", 0);

								long totalBytes = targetFile.length();
								dd.currSize = totalBytes;
								dd.totalSize = totalBytes;
								downloader.setTotalBytes(dd.downloadID,
										dd.totalSize);
								toastMessage(getString(R.string.toast_success_to_copy)
										+ "\n" + outPath);
								MediaStoreManager.addMusicLibrary(
										getApplicationContext(), outPath,
										title, artist, album);
								_finish();
							} catch (Exception e) {
								e.printStackTrace();
								toastMessage(getString(R.string.toast_fail_to_copy));
							}
						}
					}.start();
					// Hides the dialog while the copy runs; the worker closes it with _finish on
					// success.
					setVisible(false);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			toastMessage(getString(R.string.toast_fail_to_copy));
		}
	}

	/**
	 * Like saveMP3, but the file comes from the service's video list at the item_index extra, and
	 * a missing index (-1) shows a failure and returns.
	 */
	private void saveMP3ext() {
		try {
			setContentView(R.layout.mp3_dialog);
			int itemIndex = getIntent().getIntExtra("item_index", -1);
			if (itemIndex == -1) {
				toastMessage(getString(R.string.toast_fail_to_copy));
				return;
			}
			DownloadData dd = downloader.getVideoList().get(itemIndex);
			TextView textview = (TextView) findViewById(R.id.TextViewFileName);
			textview.setText(dd.path);
			EditText edittext = (EditText) findViewById(R.id.EditTitle);
			// A name with no dot is used whole as the title.
			int p = dd.filename.lastIndexOf('.');
			String filename;
			if (p != -1) {
				filename = dd.filename.substring(0, p);
			} else {
				filename = dd.filename;
			}
			edittext.setText(filename);
			final Button buttonSave = (Button) findViewById(R.id.ButtonSaveMP3_2);

			buttonSave.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					buttonSave.setEnabled(false);
					final String path = (String) ((TextView) findViewById(R.id.TextViewFileName))
							.getText();
					final String title = ((EditText) findViewById(R.id.EditTitle))
							.getText().toString();
					final String artist = ((EditText) findViewById(R.id.EditArtist))
							.getText().toString();
					final String album = ((EditText) findViewById(R.id.EditAlbum))
							.getText().toString();
					final String outputDir = getDefaultMp3Folder();
					final String outPath = outputDir + title + ".mp3";
					new Thread() {
						public void run() {
							try {
								File f = new File(outputDir);
								if (!f.exists()) {
									f.mkdirs();
								}
								copy(path, outPath);

								File targetFile = new File(outPath);
								ID3Manager.addID3(targetFile, title, album,
										artist);
								DownloadData dd = downloader.storeFileInfo(
										outPath, "mp3", 0);

								long totalBytes = targetFile.length();
								dd.currSize = totalBytes;
								dd.totalSize = totalBytes;
								downloader.setTotalBytes(dd.downloadID,
										dd.totalSize);
								toastMessage(getString(R.string.toast_success_to_copy)
										+ ": " + outPath);
								MediaStoreManager.addMusicLibrary(
										getApplicationContext(), outPath,
										title, artist, album);
								_finish();
							} catch (Exception e) {
								e.printStackTrace();
								// Unlike saveMP3, the failure message here includes the
								// exception's text.
								toastMessage(getString(R.string.toast_fail_to_copy) + ": " + e.getLocalizedMessage());
							}
						}
					}.start();
					setVisible(false);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			toastMessage(getString(R.string.toast_fail_to_copy));
		}
	}

	/**
	 * With storage at "/mnt/sdcard", the default is "/mnt/sdcard/TubeX/mp3", and the returned
	 * folder always begins and ends with a slash.
	 */
	private String getDefaultMp3Folder() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		String sdcardStr = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		if (!sdcardStr.startsWith("/")) {
			sdcardStr = "/" + sdcardStr;
		}
		sdcardStr = sdcardStr + "/";
		String defaultPath = sdcardStr + "TubeX/mp3";
		String outputDir = pref.getString("pref_mp3_folder", defaultPath);
		// A saved folder outside the storage root is replaced by the default, and the user is told
		// about the change.
		if (!outputDir.startsWith(sdcardStr)) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("pref_mp3_folder", defaultPath);
			editor.commit();
			// Reading the value back after commit returns the default that was just stored.
			outputDir = pref.getString("pref_mp3_folder", "");
			Toast.makeText(this, "MP3 folder is changed to " + outputDir, Toast.LENGTH_LONG).show();
			Log.i("DownloadDialog", "MP3 folder Changed to " + outputDir);
		}
		if (!outputDir.startsWith("/")) {
			outputDir = "/" + outputDir;
		}

		// trim is applied only when a trailing slash has to be added.
		if (!outputDir.endsWith("/")) {
			outputDir = outputDir.trim() + "/";
		}
		return outputDir;
	}

	/**
	 * Sends the text as the msg extra of an intent that starts X1; the worker threads in the save
	 * methods report their results this way.
	 */
	public void toastMessage(String msg) {
		Intent intent = new Intent("me.quavato.TOAST_MESSAGE");
		intent.setClass(this, X1.class);
		intent.putExtra("msg", msg);
		startActivity(intent);
	}

	void _finish() {
		if (dt != null) {
			// Clearing the listener stops the download thread from calling back into this activity
			// after it closes; the download itself keeps running.
			dt.dtListener = null;
		}
		unbindService();
		finish();
	}

	/**
	 * Once finished, the button opens the list; otherwise it stops the thread by clearing isRun,
	 * deletes the download and closes. If the service is not connected, nothing happens.
	 */
	protected void cancelOrGotoList() {
		if (isEnd) {
			Intent intent = new Intent("me.quavato.SHOW_LIST");
			startActivity(intent);
		} else if (downloader != null) {
			dt.isRun = false;
			downloader.deleteDownload(mDownloadID);
			_finish();
		}
	}

	public void changeButton(boolean isEnd) {
		if (isEnd) {
			Button buttonCancel = (Button) findViewById(R.id.ButtonCancel);
			buttonCancel.setText(R.string.button_goToList);
			String msg = ((TextView) findViewById(R.id.TextViewFileName))
					.getText().toString();
			// Saving as MP3 stays disabled for names ending in mp3, HD.mp4 or flv.
			if (!(msg.endsWith("mp3") || msg.endsWith("HD.mp4") || msg.endsWith("flv"))) {
				((Button) findViewById(R.id.ButtonSaveMP3)).setEnabled(true);
			}
			((Button) findViewById(R.id.ButtonPlay)).setEnabled(true);
			// With zero bytes at the end, the total was 0 too, and the cancel button is disabled.
			if (curBytes == 0) {
				((Button) findViewById(R.id.ButtonCancel)).setEnabled(false);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Seeds the first rate interval in the handler.
		currTime = System.currentTimeMillis();
		Intent intent = getIntent();
		String action = intent.getAction();
		if (action != null) {
			if (action.equals("me.quavato.DownloadDialog.SAVE_MP3_FROM_LIST")) {
				mAction = H_SAVE_MUSIC;
			} else if (action.equals("me.quavato.DownloadDialog.DOWNLOAD_MP3")) {
				mAction = H_DOWN_MUSIC;
			}
		} else {
			mAction = H_DEFAULT;

			// Only the progress mode inflates its layout here; the other modes set theirs after
			// the service connects.
			setContentView(R.layout.download_dialog);
			mProgressBar = (ProgressBar) findViewById(R.id.ProgressBarDownload);
			mTvStatus = (TextView) findViewById(R.id.TextViewStatus);
			Button cancelBtn = (Button) findViewById(R.id.ButtonCancel);
			cancelBtn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					cancelOrGotoList();
				}
			});
			Button closeBtn = (Button) findViewById(R.id.ButtonClose);
			closeBtn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					_finish();
				}
			});
			Button saveMP3Btn = (Button) findViewById(R.id.ButtonSaveMP3);
			saveMP3Btn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					sendMessage(H_SAVE_MUSIC);
				}
			});
			Button playBtn = (Button) findViewById(R.id.ButtonPlay);
			playBtn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					sendMessage(H_PLAY);
					_finish();
				}
			});
		}
		bindService();
	}

	@Override
	protected void onPause() {
		// Runs _finish on every pause, so this activity never outlives its time on screen.
		_finish();
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * The command goes under "cmd", which the handler's switch reads.
	 */
	public void sendMessage(int cmd) {
		Message msg = handler.obtainMessage();
		Bundle data = new Bundle();
		data.putInt("cmd", cmd);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	public void sendMessage(int cmd, long number) {
		Message msg = handler.obtainMessage();
		Bundle data = new Bundle();
		data.putInt("cmd", cmd);
		// The value goes under "long", which is where H_SET_CURR_BYTES reads it.
		data.putLong("long", number);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	/**
	 * Called by the download thread; it posts a message instead of touching the views directly.
	 */
	public void setCurrBytes(long bytes) {
		sendMessage(H_SET_CURR_BYTES, bytes);
	}

	/**
	 * Reads the downloadID extra, registers this activity with that download's thread and shows a
	 * first snapshot of its progress.
	 */
	protected void showData() {
		mDownloadID = getIntent().getIntExtra("downloadID", -1);
		try {
			dt = downloader.getDownloadThread(mDownloadID);
			// A null thread makes this line throw, and the catch treats the download as deleted.
			dt.dtListener = this;
			startBytes = dt.startByte;
			totalBytes = dt.totalBytes;
			curBytes = dt.curByte;
			mProgressBar.setMax((int) (totalBytes / 1000));
			mProgressBar.setProgress((int) (curBytes / 1000));
			DecimalFormat df = new DecimalFormat("#,##0");
			TextView textview = (TextView) findViewById(R.id.TextViewFileName);
			textview.setText(dt.path);
			TextView statView = (TextView) findViewById(R.id.TextViewStatus);
			// A total of 0 makes this division throw, which also leads to the catch.
			String state = DownloadService.getKBString(curBytes) + "/"
					+ DownloadService.getKBString(totalBytes) + " ("
					+ ((int) ((curBytes * 100L) / totalBytes)) + "%, "
					+ df.format(dt.kbps) + " kbps)";

			statView.setText(state);
			if (curBytes == totalBytes) {
				isEnd = true;
				changeButton(isEnd);
				downloader.deleteDownload(mDownloadID);
			} else if (dt.isDropped) {
				((Button) findViewById(R.id.ButtonCancel)).setEnabled(false);
				downloader.deleteDownload(mDownloadID);
			}
		} catch (Exception e) {
			// Cancels the service's notification for this download id, unless the id extra was
			// missing.
			if (mDownloadID != -1) {
				downloader.nm.cancel(mDownloadID);
			}
			toastMessage(getString(R.string.toast_job_deleted));
			_finish();
		}
	}

	void unbindService() {
		if (isBound) {
			try {
				// A failed unbind is only printed, and isBound is cleared either way.
				unbindService(mConnection);
			} catch (Exception e) {
				e.printStackTrace();
			}
			isBound = false;
		}
	}

}
