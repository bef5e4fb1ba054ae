/*
 * Runs the settings screen, keeping each preference's summary text in step with its stored value
 * and checking folder paths as the user edits them. onCreate fills in the summaries and binds to
 * DownloadService. Changes arrive in onSharedPreferenceChanged, which is registered only between
 * onResume and onPause. That handler rewrites or resets out-of-range folder paths and reports the
 * result through X1. It also clears temp files when connection counts change and forwards some
 * keys to X1 as config changes. The service connection is released in onDestroy.
 */
package me.quavato;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;

import java.io.File;

import me.quavato.download.DownloadService;

public class Setting extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Default shared preferences, fetched before super.onCreate so every later read in this
     * activity uses the same store.
     */
    private SharedPreferences pref;
    private DownloadService downloader;
    /**
     * Set to true as soon as binding is requested, whatever bindService returns, so that
     * unbindService knows a connection may need releasing.
     */
    public boolean isBound = false;
    /**
     * External storage root, used as the base that both download folders must stay under and as
     * the replacement for a leading "/sdcard".
     */
    private String prefix;
    /**
     * Folder value from before the latest edit, kept so the change toast can show both the old and
     * the new path.
     */
    public String prevFolder = "";
    public String prevMp3Folder;
    
    public static final String PREF_KEY_FOLDER = "pref_folder";
    public static final String PREF_KEY_MP3_FOLDER = "pref_mp3_folder";
    public static final String PREF_KEY_IMGLIST = "pref_imglist";
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref);
				
		prefix = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (!prefix.startsWith("/")) prefix = prefix + "/";
		
		// Show a current download folder
		prevFolder = pref.getString(PREF_KEY_FOLDER, prefix + "/TubeX");
		// The summary is built from a string resource by swapping its [DIR] placeholder for the
		// stored path; the listener rebuilds it the same way after each edit.
		Preference folder = findPreference(PREF_KEY_FOLDER);
		String summary = getString(R.string.pref_path_summary).replace("[DIR]", prevFolder);
		folder.setSummary(summary);

		// Show a current MP3 download folder
		prevMp3Folder = pref.getString(PREF_KEY_MP3_FOLDER, prefix + "/TubeX/mp3");
		folder = findPreference(PREF_KEY_MP3_FOLDER);
		summary = getString(R.string.pref_mp3_path_summary).replace("[DIR]", prevMp3Folder);
		folder.setSummary(summary);
		
		// Show total number of connection for downloading
		Preference numConn = findPreference("pref_num_conn_wifi");
		// The connection counts are stored as strings, so the summary shows the stored text as it
		// is, or "4" if nothing is stored yet.
		String val = pref.getString("pref_num_conn_wifi", "4");
		summary = getString(R.string.pref_num_conn_wifi_summary).replace("[NUM]", val);
		numConn.setSummary(summary);

		numConn = findPreference("pref_num_conn_mobile");
		val = pref.getString("pref_num_conn_mobile", "2");
		summary = getString(R.string.pref_num_conn_mobile_summary).replace("[NUM]", val);
		numConn.setSummary(summary);
		
		// Enable/disable fast download tweak
		boolean b = pref.getBoolean("pref_fast_download", true);
		// The tweak can be edited only while fast download is on; the listener repeats this check
		// whenever pref_fast_download changes.
		Preference tweak = findPreference("pref_fast_download_tweak");
		tweak.setEnabled(b);
		
        // Binding here and unbinding in onDestroy keeps the service reference alive for the whole
        // life of the activity, not just while it is visible.
        bindService();
	}
    
    @Override
	protected void onDestroy() {
    	unbindService();
    	super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
        // While the screen is paused, no change callbacks run, so summaries and paths are only
        // checked for edits made while it is in front.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// A folder value takes one of three paths: a leading "/sdcard/" is rewritten to the real
		// root; anything else outside the root is reset to the default with a toast; a path
		// already under the root is kept and the user gets a toast showing the old and new paths.
		if (key.equals(PREF_KEY_FOLDER)) {
			String value = prefs.getString(key, "");
			SharedPreferences.Editor editor = prefs.edit();
			
			// With prefix "/mnt/sdcard", the value "/sdcard/Movies" becomes "/mnt/sdcard/Movies";
			// replace swaps every "/sdcard" in the string, not only the first.
			if (value.startsWith("/sdcard/")) {
				value = value.replace("/sdcard", prefix);
				editor.putString(key, value);
				// Committing would otherwise call this listener again for its own write, so it is
				// taken off during the commit and put back afterwards.
				prefs.unregisterOnSharedPreferenceChangeListener(this);

				editor.commit(); 
				prefs.registerOnSharedPreferenceChangeListener(this);
			} else if (!value.startsWith(prefix + "/")) {
	    		// Move to home dir
	    		value = prefix + "/TubeX";
	    		editor.putString(key, value);
				prefs.unregisterOnSharedPreferenceChangeListener(this);

				editor.commit(); 
				prefs.registerOnSharedPreferenceChangeListener(this);

		    	// The toast is shown by starting X1 with the TOAST_MESSAGE action and the text in
		    	// the "msg" extra, since this screen does not show it itself.
		    	Intent i = new Intent(this, X1.class);
		    	i.setAction("me.quavato.TOAST_MESSAGE");
		    	i.putExtra("msg", getString(R.string.toast_set_default_folder));
		    	startActivity(i);
	    	} else {
	    		String msg = getString(R.string.toast_change_folder);
	    		Intent i = new Intent(this, X1.class);
		    	i.setAction("me.quavato.TOAST_MESSAGE");
		    	msg = msg.replace("[PREV]", prevFolder).replace("[CURR]", value);
		    	i.putExtra("msg", msg);
		    	startActivity(i);
	    	}
			// Read back after any commit, so the next toast's [PREV] shows the path as stored,
			// including a rewrite or reset.
			prevFolder = prefs.getString(key, "");

			Preference folder = findPreference(PREF_KEY_FOLDER);
			folder.setSummary(getString(R.string.pref_path_summary).replace("[DIR]", value));
		} else if (key.equals(PREF_KEY_MP3_FOLDER)) {
			String value = prefs.getString(key, "");
			SharedPreferences.Editor editor = prefs.edit();
			
			if (value.startsWith("/sdcard/")) {
				value = value.replace("/sdcard", prefix);
				editor.putString(key, value);
				prefs.unregisterOnSharedPreferenceChangeListener(this);

				editor.commit(); 
				prefs.registerOnSharedPreferenceChangeListener(this);
			} else if (!value.startsWith(prefix + "/")) {
	    		// Move to home dir
	    		value = prefix + "/TubeX/mp3";
	    		editor.putString(key, value);
				prefs.unregisterOnSharedPreferenceChangeListener(this);

				editor.commit(); 
				prefs.registerOnSharedPreferenceChangeListener(this);

		    	Intent i = new Intent(this, X1.class);
		    	i.setAction("me.quavato.TOAST_MESSAGE");
		    	i.putExtra("msg", getString(R.string.toast_set_default_folder));
		    	startActivity(i);
	    	} else {
	    		String msg = getString(R.string.toast_change_folder);
	    		Intent i = new Intent(this, X1.class);
		    	i.setAction("me.quavato.TOAST_MESSAGE");
		    	msg = msg.replace("[PREV]", prevMp3Folder).replace("[CURR]", value);
		    	i.putExtra("msg", msg);
		    	startActivity(i);
	    	}
			prevMp3Folder = prefs.getString(key, "");

			Preference mp3Folder = findPreference(PREF_KEY_MP3_FOLDER);
			mp3Folder.setSummary(getString(R.string.pref_mp3_path_summary).replace("[DIR]", value));
		} else if (key.equals("pref_fast_download")) {
			boolean b = prefs.getBoolean("pref_fast_download", true);
			Preference tweak = findPreference("pref_fast_download_tweak");
			tweak.setEnabled(b);
		} else if (key.equals("pref_num_conn_wifi")) {
			// Reads through the pref field rather than the prefs argument; both are the default
			// shared preferences.
			Preference numConn = findPreference(key);
			String val = pref.getString(key, "4");
			String summary = getString(R.string.pref_num_conn_wifi_summary).replace("[NUM]", val);
			numConn.setSummary(summary);
			// A new connection count discards the files in the temp folder, then asks the service,
			// when it is connected, to refresh the status of its list.
			removeTempFile();
			if (downloader != null)
				downloader.updateVideoListStatus();
		} else if (key.equals("pref_num_conn_mobile")) {
			Preference numConn = findPreference(key);
			String val = pref.getString(key, "4");
			String summary = getString(R.string.pref_num_conn_mobile_summary).replace("[NUM]", val);
			numConn.setSummary(summary);
			removeTempFile();
			if (downloader != null)
				downloader.updateVideoListStatus();
		} else if (key.equals("pref_alt_browser_mode") || key.equals("pref_language") || 
				key.equals("pref_location") || key.equals("pref_overlay_menu")) {
			// These keys are not handled here; X1 is started with the CHANGE_CONFIG action and the
			// changed key, and applies the change.
			Intent i = new Intent(this, X1.class);
	    	i.setAction("me.quavato.CHANGE_CONFIG");
	    	i.putExtra("key", key);
	    	startActivity(i);
		} else if (key.equals("pref_save_search_history")) {
			// Only turning history off does anything: it wipes the recent-query suggestions stored
			// under the "me.quavato.keywords" authority. Turning it back on leaves them empty.
			boolean b = prefs.getBoolean("pref_save_search_history", true);
			if (!b) {
				SearchRecentSuggestions mySuggestions = new SearchRecentSuggestions(Setting.this,
		                "me.quavato.keywords", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
		        mySuggestions.clearHistory();
			}
		}

	}
	
	/**
	 * Deletes the entries directly inside the tmp subfolder of the current download folder.
	 * Subfolders are not entered, so a non-empty one stays in place.
	 */
	private void removeTempFile() {
		String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
		String folder = pref.getString(PREF_KEY_FOLDER, sdcard + "/TubeX");
		File dir = new File(folder + "/tmp");
		try {
			if (dir != null && dir.exists()) {
				File[] tmpFiles = dir.listFiles();
				for (int i = 0; i < tmpFiles.length; i++) {
					tmpFiles[i].delete();
				}
			}
		} catch (Exception e) {
			// Any failure while listing or deleting is printed and dropped, so a preference change
			// never fails because of temp cleanup.
			e.printStackTrace();
		}
	}
    
    /**
     * Binding finishes asynchronously, so downloader stays null until onServiceConnected runs and
     * after a disconnect; callers must check for null.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Works only when DownloadService runs in this process and returns its DownloadBinder
            // from onBind.
            DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service;
            downloader = binder.getService();
            
        }

        public void onServiceDisconnected(ComponentName className) {
        	downloader = null;
        }
    };
    
    /**
     * BIND_AUTO_CREATE starts the service if it is not yet running, so this screen can reach it
     * even when no download is active.
     */
    private void bindService() { 
		Intent intent = new Intent(this, DownloadService.class);
        bindService(intent, mConnection, BIND_AUTO_CREATE);
        isBound = true;
	}
	
    /**
     * Calling it twice is harmless: the flag is cleared after the first call, so a second call
     * does nothing.
     */
    void unbindService() {
        if (isBound) {
            // Detach our existing connection.
        	try {
        		// Errors from the framework unbind, such as a connection that was never
        		// registered, are printed and ignored so that onDestroy can still finish.
        		unbindService(mConnection);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
            isBound = false;
        }
    }
}
