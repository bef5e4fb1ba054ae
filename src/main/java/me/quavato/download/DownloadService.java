/*
 * Runs downloads as a bound Android service: each request becomes a DownloadThread on its own
 * worker thread, and the service keeps that download's progress, notification and database record
 * in step. A download call builds the thread, whose constructor finds or creates the DownloadData
 * record through storeFileInfo. The thread is then added to mThreadArray, keyed by download ID,
 * and started unless a thread with that ID is already listed. While HttpClient transfers the file
 * it calls back into the thread, which updates byte counts, the stored total size and the ongoing
 * notification. When the transfer returns, run settles on completed, not found, suspended or
 * canceled, posts a final notification and reports to the DownloadChangeListener;
 * updateVideoListStatus separately reconciles the stored list with files on external storage.
 */
package me.quavato.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import me.quavato.R;
import me.quavato.Report;
import me.quavato.common.FileHelper;
import me.quavato.common.HttpClient;
import me.quavato.common.HttpProgressListener;
import me.quavato.common.ID3Manager;
import me.quavato.common.MediaStoreManager;
import me.quavato.common.Util;

public class DownloadService extends Service {
	
	/**
	 * Parameter types for looking up startForeground(int, Notification) by reflection in onCreate.
	 */
	private static final Class[] mStartForegroundSignature = new Class[] {
    	int.class, Notification.class
    };
	
    /**
     * Parameter type for looking up stopForeground(boolean) by reflection.
     */
    private static final Class[] mStopForegroundSignature = new Class[] {
    	boolean.class
    };
    
    private final IBinder mBinder = new DownloadBinder();
    /**
     * Both methods stay null when reflection cannot find them, which sends the compat wrappers to
     * the setForeground path.
     */
    private Method mStartForeground;
    private Method mStopForeground;
    /**
     * Argument arrays reused by every reflective invoke call in the compat wrappers.
     */
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];
    
    /**
     * When an adapter is set, list inserts and removals go through it instead of straight to
     * mVideoList.
     */
    private ArrayAdapter<DownloadData> mDownloadDataAdapter;
    private ArrayList<DownloadData> mVideoList;
    
    /**
     * Optional per-thread observer that receives the current byte count on each progress sample.
     */
    public interface DownloadThreadListener{
    	public void setCurrBytes(long _byte);
    }
    
    /**
     * Flags passed in this class: 0 for a new record or a finished run, 1 for a removed entry, 2
     * when a transfer starts.
     */
    public interface DownloadChangeListener{
    	public void onDownloadChanged(int _flag, DownloadData _dd);
    }
    
    /**
     * Handed to binding clients so they can call the service object directly.
     */
    public class DownloadBinder extends Binder {
    	public DownloadService getService() {
            return DownloadService.this;
        }
    }
    
    /**
     * One download: the Runnable for its worker thread and also the HttpProgressListener that its
     * HttpClient reports progress to.
     */
    public class DownloadThread implements Runnable, HttpProgressListener{
    	private HttpClient http;
    	public DownloadThreadListener dtListener = null;
    	private String url;
    	public long totalBytes;
    	public long startByte;
    	public long curByte;
    	public String path;
    	public String filename;
    	public String vid;
    	/**
    	 * Cleared by setRunning, by onDestroy or by a failure in run; at the end of run it
    	 * separates a dropped transfer from a canceled one.
    	 */
    	public boolean isRun;
    	public boolean isDropped;
    	public boolean isCompleted;
    	public int mDownloadID;
    	private DownloadData dd;
    	public double kbps;
    	/**
    	 * Time of the previous progress sample, the base for the speed computed in setCurrBytes.
    	 */
    	long currTime;
    	int period;
    	Exception mException;
    	private int listUpdateFreq = 0;
    	String title;
    	String album;
    	String artist;

		/**
		 * Probe holding only an ID, built so equals can match listed threads by download ID in
		 * indexOf and contains; its other fields stay unset, so it must not be run.
		 */
		public DownloadThread(int i) {
			this.mDownloadID = i;
		}
    	
		/**
		 * The constructor has side effects: storeFileInfo may insert a database record and a list
		 * entry before the caller decides whether to start this thread.
		 */
		public DownloadThread(HttpClient _http, 
    						String _url, 
    						String _path, 
    						String _vid, 
    						int _fmt, 
    						DownloadChangeListener _listener, String cookies){
    		dtListener = null;
    		http = _http;
    		http.cookies = cookies;
    		http.setProgressListener(this);
    		url = _url;
    		this.path = _path;
    		this.vid = _vid;
    		// The filename is the text after the last slash; a path with no slash gives -1 here
    		// and so the whole path.
    		int j=_path.lastIndexOf('/');
    		filename=_path.substring(j+1);
    		curByte=0;
    		totalBytes=0;
    		startByte=0;
    		isRun=true;
    		isDropped=false;
    		isCompleted=false;
    		period = 0;
    		mException = null;    		
    		this.dd = storeFileInfo(this.path, this.vid, _fmt);
    		// Adopting the record's ID is what lets a second request for the same path match this
    		// thread in mThreadArray.
    		this.mDownloadID = dd.downloadID;
    	}
    	
    	/**
    	 * Equality is by download ID only, which is how download, getDownloadThread and
    	 * deleteDownload find listed threads.
    	 */
    	@Override
    	public boolean equals(Object o)
    	{
    		if(o instanceof DownloadThread)
    		{
    			DownloadThread dt = (DownloadThread)o;
    			if(dt.mDownloadID == this.mDownloadID)
    				return true;
    			else
    				return false;
    		}
    		else
    			return false;
    	}
    	
    	/**
    	 * Reports isRun back to the HttpClient this thread is registered with.
    	 */
    	@Override
    	public boolean isRunning() {
    		return isRun;
    	}
    	
    	@Override
    	public void run() {
    		// showNotification also puts the service in the foreground under this download's ID.
    		showNotification(mDownloadID, filename, "Now Downloading....");
    		
    		currTime = System.currentTimeMillis();
    		
    		File file = null;
    		try {
    			// createFile also sets startByte and curByte from the length already on disk.
    			file = createFile(this.path);
    		} catch (IOException e1) {
    			e1.printStackTrace();
    			endDownload(mDownloadID, filename, "ERROR : "+e1.getLocalizedMessage());
    			deleteDownload(mDownloadID, false);
    			isRun=false;
    			return;
    		}
    		
			// Starting from the existing length makes a partly written file resume rather than
			// restart.
			http.setStartByte(startByte);

    		try {
    			if(mDownloadChangeListener!=null){
    				dd.status=DownloadData.STATUS_ON_DOWNLOAD;
    				mDownloadChangeListener.onDownloadChanged(2, dd);
    			}
    			
    			// Several connections are used only when getConnectionNumCount returns more than
    			// one, which depends on preferences and Wi-Fi.
    			int connNum = getConnectionNumCount();
				if(connNum>1)
	    			http.saveContentFromUrlWithMultiThread(url, file, connNum);
				else
					http.saveContentFromUrl(url, file);
			} catch (Exception e) {
				// Clearing isRun here routes the outcome below to the canceled branch unless a 404
				// decides it first; the zeroed totals keep the completed branch from matching.
				e.printStackTrace();
				totalBytes=0;
    			curByte=0;
    			
    			endDownload(mDownloadID, filename, "ERROR : "+e.getLocalizedMessage());
    			dd.status=DownloadData.STATUS_PAUSED;
    			
    			isRun=false;
			}
    		
    		String tmpstr;
    		// A 416 reply means the requested start lies past the end, so the file on disk is
    		// taken as whole: with a non-zero startByte the completion test below then passes.
    		if(http.result==416)
    			totalBytes = startByte;
    		if(http.result==404){
    			totalBytes=0;
    			curByte=0;
    			
    			endDownload(mDownloadID, filename, "ERROR : File Not Found(404)");
    			deleteDownload(mDownloadID, false);
    			dd.status=DownloadData.STATUS_PAUSED;
    			
    			tmpstr = "total_bytes="+totalBytes+"&start_bytes="+startByte+"&curr_bytes="+curByte+"&vid="+vid;
    			Report.report("400", "File Not Found(404)", tmpstr);
    		}
    		else if(totalBytes != 0 && (curByte == totalBytes || startByte == totalBytes)){
    			// A title set through addID3 means the file is tagged and added to the music
    			// library; otherwise a media-mounted broadcast asks for storage to be rescanned.
    			if(title!=null){
    				try{
	    				File mp3 = new File(path);
	    				ID3Manager.addID3(mp3, title, album, artist);
	    				MediaStoreManager.addMusicLibrary(getApplicationContext(), path, title, artist, album);
	    				// Tagging changes the file length, so the stored and the listed totals
	    				// are updated to match.
	    				mDataHelper.updateTotalSize(mDownloadID, mp3.length());
	    				dd.totalSize = mp3.length();
    				}catch(Exception e){
    					e.printStackTrace();
    				}
    			}else{
	    			Uri uri = Uri.parse("file://"+Environment.getExternalStorageDirectory());
					Intent intent = new Intent(android.content.Intent.ACTION_MEDIA_MOUNTED, uri);
					sendBroadcast(intent);
    			}
    			tmpstr = "total_bytes="+totalBytes+"&start_bytes="+startByte+"&curr_bytes="+curByte+"&vid="+vid;
    			Report.report("900", "OK", tmpstr);
    			isCompleted=true;  			
    			
    			endDownload(mDownloadID, filename, "Completed : " + getKBString(totalBytes));
    			dd.status=DownloadData.STATUS_COMPLETE;
    		}else{
    			// isRun still true means the transfer ended short without being stopped, so it is
    			// reported as suspended with any error HttpClient passed to setError.
    			if(isRun){
    				isDropped = true;
    				
    				String localmsg = "";
    				String expstring = "";
    				if(mException!=null)
    				{
    					localmsg = mException.getLocalizedMessage();
    					expstring = mException.toString();
    				}
    				tmpstr = "total_bytes="+totalBytes+"&start_bytes="+startByte+"&curr_bytes="+curByte+"&vid="+vid;
    				// URLEncoder.encode without a charset uses the platform default encoding.
    				Report.report("400", URLEncoder.encode(expstring), tmpstr);
    				String completeMsg = "Suspend: " + localmsg + " : ";
    				completeMsg += getKBString(curByte) + "/";
    				completeMsg += getKBString(totalBytes);
    				endDownload(mDownloadID, filename, completeMsg);
    				deleteDownload(mDownloadID, false);
    				dd.status=DownloadData.STATUS_PAUSED;
    			}else{
    				endDownload(mDownloadID, filename, "Canceled");
    				deleteDownload(mDownloadID, false);
    				dd.status=DownloadData.STATUS_PAUSED;
    			}
    		}
    		// Cleared in every outcome so isRunning reports false and a later download call for
    		// this ID treats the entry as stopped.
    		this.isRun=false;
    		if(mDownloadChangeListener!=null){
				// Flag 0 tells the listener the record's final status has been set.
				mDownloadChangeListener.onDownloadChanged(0, this.dd);
			}
    	}
    	
    	private File createFile(String _path) throws IOException{
    		File file = FileHelper.createFile(_path);
    		// resume from the bytes already on disk
    		long size = file.length();
    		// A newly created empty file gives 0, so a fresh download starts at byte 0.
    		startByte = size;
    		curByte = size;
    		return file;
    	}

		/**
		 * Called by HttpClient with the running byte count; samples landing in the same
		 * millisecond are skipped, which also avoids dividing by zero.
		 */
		@Override
		public void setCurrBytes(long _currByte) {
			long t = System.currentTimeMillis();
    		if(t-currTime!=0){
    			// Long division of bytes by milliseconds gives roughly KB/s, truncated: 50,000 new
    			// bytes over 500 ms gives 100; when mKBps is false it is multiplied by 8 for the
    			// kbps label.
    			kbps = ((_currByte-this.curByte)/(t-currTime));
    			if(!mKBps)
    				kbps *=8;
    			currTime = t;
    			curByte=_currByte;
    			dd.currSize = curByte;
    			
    			if(mDownloadChangeListener!=null){
    				listUpdateFreq++;
    				if(listUpdateFreq%S_LIST_UPDATE_FREQ==0)
    				{
    				}
    			}
    			
    			if(dtListener!=null){
    				dtListener.setCurrBytes(curByte);
    			}
    			
    			String rate = "N/A";
    			// The percent is computed in long arithmetic before the cast: 300 of 1,200 bytes
    			// gives 25; with an unknown total it stays N/A.
    			if(totalBytes!=0)
    				rate = String.valueOf((int)((curByte*100)/totalBytes));
    			
    			if(isRun){
    				// notificationMsg is a MessageFormat pattern from resources, filled with speed
    				// plus unit, current size, total size and percent.
    				String msg = MessageFormat.format(notificationMsg, (int)kbps+mKBStr, 
    					getSizeString(curByte), getSizeString(totalBytes), rate);
    				updateNotification(mDownloadID, filename, msg, true);
    			}
    		}
    		
		}

		/**
		 * Called when the total length is known; stores it in the database and the record so lists
		 * and later reconciliation see it.
		 */
		@Override
		public void setTotalBytes(long _totalBytes) {
			totalBytes=_totalBytes;
			try{
				mDataHelper.updateTotalSize(mDownloadID, totalBytes);
			} catch (Exception e) {
				e.printStackTrace();
			}
			dd.totalSize = totalBytes;
			
			if(isRun){
				StringBuilder sb = new StringBuilder();
				sb.append(getKBString(curByte)).append("/");
				sb.append(getKBString(totalBytes));
				updateNotification(mDownloadID, filename, sb.toString(), true);
			}
			
		}

		@Override
		public void setRunning(boolean flag) {
			this.isRun=flag;
		}

		/**
		 * The error is only kept here; run reads it when reporting a suspended transfer.
		 */
		@Override
		public void setError(Exception exception) {
			mException = exception;
		}
		
		/**
		 * Sets the tags applied after a completed download; while title stays null, run skips
		 * tagging.
		 */
		public void addID3(String _title, String _album, String _artist){
			this.title = _title;
			this.album = _album;
			this.artist = _artist;
		}
	    
    }
    
    /**
     * Listed download threads, matched by ID; finished threads stay listed until deleteDownload
     * removes them.
     */
    public ArrayList<DownloadThread> mThreadArray;
    public NotificationManager nm;
    /**
     * Overwritten by storeFileInfo with the ID of an existing record.
     */
    int mDownloadID=ID_START_NUM;
    
    private DownloadDataHelper mDataHelper;
    private DownloadChangeListener mDownloadChangeListener;
    /**
     * Divisor for the listUpdateFreq counter in setCurrBytes.
     */
    public static final int S_LIST_UPDATE_FREQ = 2;
    /**
     * Byte thresholds for the size formatters; _1GB still fits int arithmetic at 1,073,741,824,
     * while _1TB starts from 1024.0 so its product is computed in floating point.
     */
    public static final double _1KB = 1024;
    public static final double _100KB = 1024*100;
    public static final double _1MB = 1024*1024;
    public static final double _100MB = 1024*1024*100;
    public static final double _1GB = 1024*1024*1024;
    public static final double _1TB = 1024.0*1024*1024*1024;
    public boolean mKBps=false;
    public String mKBStr;
    public String notificationMsg;
    public String reportUrl = "http://www.report-host.example/report.php";
    static final int ID_START_NUM = 135000;
    
    @Override
	public IBinder onBind(Intent paramIntent) {
		return mBinder;
	}
    
    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
	public boolean onUnbind(Intent intent) {
    	return true;
	}
	
	@Override
	public void onCreate() {
		if(mThreadArray == null){
			mThreadArray = new ArrayList<DownloadThread>();
		}
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		try{
	    	// getMethod also finds inherited public methods, so this succeeds wherever the
	    	// platform Service declares them.
	    	mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
	        mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature); 
	    } catch (NoSuchMethodException e) {
	        // Running on an older platform.
	        mStartForeground = mStopForeground = null;
	    }

		mDataHelper = new DownloadDataHelper(this);
    	mVideoList = mDataHelper.selectAll();
    	
    	mKBps = true;
    	if(mKBps)
    		mKBStr = "KB/s";
    	else
    		mKBStr = "kbps";
    	
    	notificationMsg = getString(R.string.notification_msg);
	}
    
    @Override
	public void onStart(Intent intent, int startId) {
    }
    
    @Override
	public void onDestroy() {
    	// Clearing isRun lets each thread's isRunning report false before the list is emptied.
    	for (int i = 0 ; i < mThreadArray.size(); i++) {
    		mThreadArray.get(i).isRun = false;
		}
    	mThreadArray.clear();
    	super.onDestroy();
	}
    
    /**
     * Finds or creates the record for a path. A new record gets the highest stored ID plus one and
     * goes to the front of the list; an existing one is swapped for the in-memory instance with
     * the same path so later changes show in the list.
     */
    public DownloadData storeFileInfo(String _path, String _vid, int _fmt){
		int j=_path.lastIndexOf('/');
		String filename=_path.substring(j+1);
		
		DownloadData tmpDD = mDataHelper.query(_path);
		if(tmpDD==null){
			DownloadData d = new DownloadData(mDataHelper.getLastID()+1, filename, _path, _vid, _fmt);
			try{
			mDataHelper.insert(d);
			}catch(Exception e){
				e.printStackTrace();
				// A failed insert is retried once with a freshly read highest ID; a second failure
				// is only logged.
				d.downloadID = mDataHelper.getLastID()+1;
				try{
					mDataHelper.insert(d);
				}catch(Exception e2){
					e2.printStackTrace();
				}
			}
			if(mDownloadDataAdapter!=null)
				mDownloadDataAdapter.insert(d, 0);
			else
				mVideoList.add(0, d);
			if(mDownloadChangeListener!=null)
			{
				mDownloadChangeListener.onDownloadChanged(0, d);
			}
			tmpDD = d;
		}else{
			int index = mVideoList.indexOf(new DownloadData(_path));
			if(index!=-1)
			{
				tmpDD = mVideoList.get(index);
			}
			
			// Also sets the service-wide mDownloadID to the reused ID.
			mDownloadID = tmpDD.downloadID;
		}
		
		// A non-zero _fmt marks the record as downloading; otherwise it is marked complete.
		if(_fmt!=0)
			tmpDD.status = DownloadData.STATUS_ON_DOWNLOAD;
		else
			tmpDD.status = DownloadData.STATUS_COMPLETE;
		
		return tmpDD;
	}
    
	/**
	 * Builds an ongoing notification that opens DownloadDialog for this ID and uses it to enter
	 * the foreground.
	 */
	private void showNotification(int _downloadID, String filename, String message) {
		long when = System.currentTimeMillis();
		Notification notification = new Notification(R.drawable.stat_sys_download, null, when);

	    Intent intent = new Intent(this, DownloadDialog.class);
	    intent.putExtra("downloadID", _downloadID);
	    // Each notification gets a distinct data URI; Intents differing only in extras count as
	    // the same PendingIntent, so with request code 0 they would otherwise share one intent and
	    // its extras.
	    seq++;
	    Uri uri = Uri.parse("tubex.dialog://"+_downloadID+"/"+seq%Integer.MAX_VALUE); // important!
	    intent.setData(uri);
	    
	    PendingIntent activity = PendingIntent.getActivity(this, 0, intent, 0);
	    notification.flags = Notification.FLAG_ONGOING_EVENT;
	    notification.setLatestEventInfo(this, filename, message, activity);
	    startForegroundCompat(_downloadID, notification);
	}
	
	int seq = 0;
	/**
	 * downloadFlag picks the in-progress icon with an ongoing flag, or the completed icon with
	 * alert-once for final messages.
	 */
	private void updateNotification(int _downloadID, String contentTitle, String contentText, boolean downloadFlag){
		int icon = 0;
		if(downloadFlag)
			icon = R.drawable.stat_sys_download;
		else
			icon = R.drawable.stat_sys_download_completed;
		
		Notification notification = new Notification(icon, null, System.currentTimeMillis());

		Intent intent = new Intent(this, DownloadDialog.class);
		intent.putExtra("downloadID", _downloadID);
		
		
		if(downloadFlag)
			notification.flags = Notification.FLAG_ONGOING_EVENT;
		else
			notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
		Uri uri = Uri.parse("tubex.dialog://"+_downloadID+"/"+seq%Integer.MAX_VALUE); //important!
		// Incremented after building the URI, unlike showNotification; either way successive
		// notifications get different URIs.
		seq++;
		intent.setData(uri);
		
		PendingIntent activity = PendingIntent.getActivity(this, 0, intent, 0);
		notification.setLatestEventInfo(this, contentTitle, contentText, activity);
		// Posting under the same ID replaces that download's notification in place.
		nm.notify(_downloadID, notification);
	}
	
	/**
	 * Leaves the foreground state and posts the final, non-ongoing notification.
	 */
	private void endDownload(int _downloadID, String filename, String message) {
		// Stopping foreground cancels this ID's notification first, so the final one posted next
		// is left standing.
		stopForegroundCompat(_downloadID);
		updateNotification(_downloadID, filename, message, false);
	}
	
	/**
	 * Ignores a null vid. A request whose ID is already listed starts nothing: a stopped entry is
	 * removed and needs another call to start, and a running one is left alone.
	 */
	synchronized public void download(String _url, String _path, String _vid, int _fmt, String cookies, int conType){
    	
    	if(_vid==null)
    		return;
    	
    	HttpClient hClient = HttpClient.getClient(conType, null);
    	DownloadThread dt = new DownloadThread(hClient, _url, _path, _vid, _fmt, mDownloadChangeListener, cookies);
    	if(mThreadArray.contains(dt)){
    		DownloadThread otherThread = mThreadArray.get(mThreadArray.indexOf(dt));
    		if(!otherThread.isRun)
    			deleteDownload(otherThread.mDownloadID, true);
    	}else{
			mThreadArray.add(dt);
			new Thread(dt).start();
		}
    }
    
    /**
     * Same as the other download, but first sets ID3 tags to apply after completion.
     */
    synchronized public void download(String _url, String _path, String _vid, int _fmt, String cookies, int conType
    		, String title, String album, String artist){
    	
    	if(_vid==null)
    		return;
    	
    	HttpClient hClient = HttpClient.getClient(conType, null);
    	DownloadThread dt = new DownloadThread(hClient, _url, _path, _vid, _fmt, mDownloadChangeListener, cookies);
    	dt.addID3(title, album, artist);
    	if(mThreadArray.contains(dt)){
    		DownloadThread otherThread = mThreadArray.get(mThreadArray.indexOf(dt));
    		if(!otherThread.isRun)
    			deleteDownload(otherThread.mDownloadID, true);
    	}else{
			mThreadArray.add(dt);
			new Thread(dt).start();
		}
    }
    
    /**
     * Counts listed threads, including finished ones not yet removed.
     */
    public final int downloadSize(){
		return mThreadArray.size();
    }
	
	/**
	 * Finds a listed thread by ID through an ID-only probe, or returns null.
	 */
	synchronized public final DownloadThread getDownloadThread(int _downloadID){

		DownloadThread result = null;
		try{
			DownloadThread dThread = new DownloadThread(_downloadID);
			int idx = mThreadArray.indexOf(dThread);
			if(idx>=0)
			{
				result = mThreadArray.get(idx);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	public void setDownloadChangeListener(DownloadChangeListener downloadChangeListener) {
		this.mDownloadChangeListener = downloadChangeListener;
	}
	
	public void removeDownloadChangeListener(){
		this.mDownloadChangeListener = null;
	}

	/**
	 * Writes a total size to the database only; no in-memory record or thread is changed.
	 */
	public void setTotalBytes(int downloadID, long totalBytes) {
		try {
			mDataHelper.updateTotalSize(downloadID, totalBytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void deleteDownload(int position) {
		deleteDownload(position, true);
	}
	
	/**
	 * position is a download ID: it is both the notification ID and the key for the thread lookup.
	 * Removal only unlists the thread; a running one keeps going.
	 */
	synchronized public void deleteDownload(int position, boolean cancelNotification) {
		if(cancelNotification)
			nm.cancel(position);
		try{
			int i = mThreadArray.indexOf(new DownloadThread(position));
			if(i!=-1){
				mThreadArray.remove(i);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean deleteFile(String path) {
		boolean result = false;
		try {
			File f = new File(path);

			result = f.delete();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		DownloadData d = new DownloadData(path);
		if(mDownloadDataAdapter!=null)
			mDownloadDataAdapter.remove(d);
		else
			mVideoList.remove(d);
		
		if (mDownloadChangeListener != null)
			mDownloadChangeListener.onDownloadChanged(1, d);

		try {
			mDataHelper.delete(path);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
    
	public void setArrayAdapter(ArrayAdapter<DownloadData> downloadArrayAdapter) {
		this.mDownloadDataAdapter = downloadArrayAdapter;
	}
	
	public List<DownloadData> getVideoList(){
		return this.mVideoList;
	}

	/**
	 * Chooses a unit by size: 51,200 bytes gives 50KB and 5,242,880 gives 5MB; the pattern keeps
	 * up to two decimals.
	 */
	public static final String getSizeString(long _size){
		String sizeString;
		DecimalFormat df = new DecimalFormat("###.##");
		if(_size<_100KB)
			sizeString=df.format((double)_size/_1KB)+"KB";
		else if(_size<_100MB)
			sizeString=df.format((double)_size/_1MB)+"MB";
		else if(_size<_1GB)
			sizeString=df.format((double)_size/_1GB)+"GB";
		else
			sizeString=df.format((double)_size/_1KB)+"KB";
		return sizeString;
	}
	
	/**
	 * Truncates to whole kilobytes with grouping: 5,000,000 bytes gives 4,882KB.
	 */
	public static final String getKBString(long _size){
		DecimalFormat df = new DecimalFormat("#,##0");
		return df.format(_size/1024L)+"KB";
	}
	
	/**
     * This is a wrapper around the new startForeground method, using the older
     * APIs if it is not available.
     */
    void startForegroundCompat(int _downloadID, Notification notification) {
        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Integer.valueOf(_downloadID);
            mStartForegroundArgs[1] = notification;
            try {
				// Reflection failures are only logged, and the method still returns without using
				// the fallback.
				mStartForeground.invoke(this, mStartForegroundArgs);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
            return;
        }

        // Fall back on the old API.
        nm.notify(_downloadID, notification);
        setForeground(true);
    }

    /**
     * This is a wrapper around the new stopForeground method, using the older
     * APIs if it is not available.
     */
    void stopForegroundCompat(int _downloadID) {
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) {
            // Passing true also removes the notification; the explicit cancel and
            // setForeground(false) follow on top of that.
            mStopForegroundArgs[0] = Boolean.TRUE;
            try {
				mStopForeground.invoke(this, mStopForegroundArgs);
				nm.cancel(_downloadID);
				setForeground(false);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
            return;
        }

        // Fall back on the old API.
        nm.cancel(_downloadID);
        setForeground(false);
    }

	/**
	 * Reconciles stored records with storage: moves /sdcard paths onto the current external
	 * storage path, drops records whose file is gone, sets status and current size from file
	 * lengths, then adds unlisted files from the download folder.
	 */
	public void updateVideoListStatus() {
		String b_path = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String defValue = b_path+"/TubeX";
		String path = prefs.getString("pref_folder", defValue);

		if (mVideoList.size() > 0) {
			for(int j=0; j<mVideoList.size(); j++){
				DownloadData d = mVideoList.get(j);
				
				if(!d.path.startsWith(b_path)){
					// Only paths outside the storage root are rewritten; a path without /sdcard
					// stays as it is but is still saved.
					d.path = d.path.replace("/sdcard", b_path);
					try {
						mDataHelper.updatePath(d);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				File file = new File(d.path);
				if(file==null || !file.exists() || !file.isFile()){
					if(mDownloadDataAdapter!=null)
						mDownloadDataAdapter.remove(d);
					else
						mVideoList.remove(j--);
					if(mDownloadChangeListener!=null)
						mDownloadChangeListener.onDownloadChanged(1, d);
					try {
						mDataHelper.delete(d.path);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else if(file.length()==d.totalSize){
					d.status = DownloadData.STATUS_COMPLETE;
					d.currSize = d.totalSize;
				}else {
					d.status = DownloadData.STATUS_PAUSED;
					d.currSize = file.length();
					// With several connections the other chunks sit in separate .tbx files
					// numbered 1 to count minus one, whose lengths are added; with 4 connections,
					// files 1, 2 and 3 are checked.
					int chunkTotal = getConnectionNumCount();
					if(chunkTotal>1){
						String prefix = HttpClient.getBreakpointFilePrefix(file, chunkTotal);
						for(int i=1; i<chunkTotal; i++){
							File breakFile = new File(prefix+i+".tbx");
							if(breakFile.exists())
								d.currSize += breakFile.length(); 
						}
					}
				}
			}
		}
		
		// add files in the download folder that are not listed yet.
		File rootFile = new File(path);
		if(rootFile!=null && rootFile.exists()){
			File[] files = rootFile.listFiles();
			// The folder is scanned only when it holds more than three entries beyond the list
			// size: 14 entries against 10 records triggers it, 13 does not.
			if(files!=null && files.length>mVideoList.size()+3){
				for(int j=0; j<files.length; j++){
					if(!files[j].isFile())
						continue;
					DownloadData d = new DownloadData(files[j].getAbsolutePath());
					
					if(!mVideoList.contains(d)){
						// New local entries get the highest stored ID plus one and are marked
						// complete with vid local.
						d.downloadID = mDataHelper.getLastID()+1;
						d.currSize = files[j].length();
						d.totalSize = files[j].length();
						d.filename = files[j].getName();
						d.status = DownloadData.STATUS_COMPLETE;
						d.vid = "local";
						d.fmt = 0;
						if(mDownloadDataAdapter!=null)
							mDownloadDataAdapter.insert(d, 0);
						else
							mVideoList.add(d);
						mDataHelper.insert(d);
						mDataHelper.updateTotalSize(d.downloadID, d.totalSize);
						Thread.yield();
					}
				}
			}
		}
	}
	
	/**
	 * Reads the connection count from preferences: 1 when fast download is off, otherwise the
	 * Wi-Fi or mobile setting, defaulting to 4 and 2; a non-numeric setting makes parseInt throw
	 * NumberFormatException.
	 */
	public int getConnectionNumCount(){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean fastDownload = pref.getBoolean("pref_fast_download", true);
		int cnt=1;
		if(fastDownload)
			if(Util.isConnectedWiFi(getApplicationContext()))
				cnt = Integer.parseInt(pref.getString("pref_num_conn_wifi", "4"));
			else
				cnt = Integer.parseInt(pref.getString("pref_num_conn_mobile", "2"));
		return cnt;
	}
}
