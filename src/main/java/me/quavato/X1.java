/*
 * Hosts the mobile YouTube site in a WebView on one tab and a list of downloaded files on the
 * other, and turns the video being watched into links that can be played or downloaded. Page
 * events from the web client, menu choices and worker threads post command codes through
 * sendMessage to one Handler, and handleMessage runs them on the UI thread. A video id taken from
 * the page URL goes to FetchVideoThread, which fills fmt_url_list with format-number-to-URL
 * entries and records the id in fmt_vid. The action dialog and the context menus then read that
 * table to play a stream or hand a file to the bound DownloadService. A background config check
 * stores server key-value pairs in shared preferences, and those values drive the version, product
 * and notice dialogs.
 */
package me.quavato;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SearchRecentSuggestionsProvider;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import me.quavato.api.FileUtil;
import me.quavato.api.VideoInfo;
import me.quavato.api.XAPI;
import me.quavato.common.AsyncImageLoader;
import me.quavato.common.HttpClient;
import me.quavato.common.ImageDownloader;
import me.quavato.common.Util;
import me.quavato.download.DownloadData;
import me.quavato.download.DownloadDialog;
import me.quavato.download.DownloadService;

public class X1 extends TabActivity implements DownloadService.DownloadChangeListener,
	DialogInterface.OnDismissListener {
	class TubeXWebViewClient extends WebViewClient {
		private static final int STATE_ERROR = -1;
		private static final int STATE_FINISHED = 0;
		private static final int STATE_STARTED = 1;

		String mHtml;
		int mPageStatus;
		
		
		int mPageType;

		/**
		 * Load state of this client, one of the STATE_ constants. It starts at 0, which is
		 * STATE_FINISHED, so the first onPageStarted shows the loading indicator. Inside this
		 * class it shadows the activity's own status field, which holds the visible tab instead.
		 */
		int status;
		String url;

		/**
		 * Watches every resource request. A watch-page request counts toward mPageCount and starts
		 * a config check while no ad channel has been read yet. Playlist-management and playback
		 * requests (a playback action, the stats host or an rtsp stream) ask the handler to fetch
		 * links for the current mVid. When mAndroidVersion is 2.2 or more, a playback request also
		 * reloads the page through refresh, which clears fmt_vid as well. Only the playback branch
		 * passes the call on to the superclass.
		 */
		@Override
		public void onLoadResource(WebView view, String url) {
			if (url.contains("/watch?")) {
				mPageCount++;
				if (adChannel == null) {
					checkConfig();
				}
				
			} else if (url.contains("/manage_playlist?")) {
				sendMessage(H_FETCH_VIDEO, mVid);
			} else if (url.contains("?action=playback") || url.startsWith("http://s.youtube.com/s?") || url.startsWith("rtsp")) {
				sendMessage(H_FETCH_VIDEO, mVid);
				if(mAndroidVersion >= 2.2){
					refresh();
				}
				super.onLoadResource(view, url);
			}
		}

		/**
		 * Runs once per finished page: it applies the country-fix redirects, updates mVid and the
		 * overlay download button, hides the loading indicator and may start the first config
		 * check.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			// selectCountryFlag is set by the FIX_SEARCH action. When that flow lands on the CA
			// site selector, the flag is cleared and the mobile home is loaded. A page on the US
			// selector is sent to the CA selector with a toast. Failures in this block are ignored
			// so that the rest of the method still runs.
			try { // check country
				if (selectCountryFlag
						&& url.equals("http://m.youtube.com/#/select_site?gl=CA")) {
					selectCountryFlag = false;
					mWebView.loadUrl("http://m.youtube.com/#/home");
				}
			
			
				if(url.contains("select_site?gl=US")){
					toastMessage(getResources().getString(R.string.toast_autochange_country));
					mWebView.loadUrl("http://m.youtube.com/select_site?gl=CA");
				}
			} catch (Exception e) {
			}
			
			// mVid follows every finished page. It is null for pages without a v= parameter, and
			// in that case the overlay download button is hidden and the download and share menu
			// items are disabled.
			mVid = getVid(url);
			if (isOverlayMenu){
				
				if (mVid == null) {
					mDownloadButton.setVisibility(View.GONE);
				} else {
					mDownloadButton.setVisibility(View.VISIBLE);
				}
			}
			
			try {
				CookieSyncManager.getInstance().sync();
				

				// The indicator is hidden only when a load was in progress, which pairs with
				// onPageStarted. An errored load already hid the dialog in onReceivedError and set
				// the state to STATE_ERROR.
				if (status == STATE_STARTED) {
					if (!customTitleSupported) {
						sendMessage(H_HIDE_WAIT_DIALOG);
					} else {
						titleProgressBar.setVisibility(View.INVISIBLE);
					}
				}

				status = STATE_FINISHED;

				// On a watch page mLastQuery is cleared, so doSearch loads the same query again if
				// the user searches for it once more.
				if (url.contains("watch?")) {
					mLastQuery = "";
					if (mAltBrowserMode) {
						String msg = getString(R.string.toast_click_image);
						toastMessage(msg);
					}

				}

				// When no finished page and no watch resource has been counted yet (mPageCount is
				// 0), one H_CHECK_CONFIG is posted from a short-lived thread. The handler then
				// runs checkConfig and shows the ad view. Later pages only raise the counter.
				if (mPageCount == 0) {
					class CheckConfigThread extends Thread {
						@Override
						public void run() {
							sendMessage(H_CHECK_CONFIG);
						}
					}

					new CheckConfigThread().start();

				}

				mPageCount++;
			} catch (Exception e) {
				e.printStackTrace();

				if (status == STATE_STARTED) {
					if (!customTitleSupported) {
						sendMessage(H_HIDE_WAIT_DIALOG);
					} else {
						titleProgressBar.setVisibility(View.INVISIBLE);
					}
				}
			}

		}

		/**
		 * Shows the loading indicator only on the move away from a finished load. Redirects during
		 * one load, which are already STARTED, and a load after an error do not stack wait
		 * dialogs. Without the custom title the indicator is a ProgressDialog posted through the
		 * handler; with it, the indicator is the spinner in the title bar.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (status == STATE_FINISHED) {
				if (!customTitleSupported) {
					String msg = getString(R.string.toast_loading);
					sendMessage(H_SHOW_WAIT_DIALOG, msg);
				} else {
					titleProgressBar.setVisibility(View.VISIBLE);
				}
			}
			status = STATE_STARTED;
			mLastQuery = "";
		}

		/**
		 * Hides the wait dialog of the running load and posts H_ERROR_LOAD_WEB. That command opens
		 * OnLoadWebViewError, which offers a reload through refresh or a fall back to the bundled
		 * home page.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			if (status == STATE_STARTED) {
				sendMessage(H_HIDE_WAIT_DIALOG);
			}
			status = STATE_ERROR;
			sendMessage(H_ERROR_LOAD_WEB);
		}

		/**
		 * Always returns true, so the WebView never follows a link by itself. Links starting with
		 * http, which include https, are loaded into the same view by hand. The tubex pseudo-host
		 * links open the download list, go home or open Setting. Links with vnd.youtube or rtsp
		 * schemes are never opened, but they start a link fetch when they carry &v=. Any other
		 * scheme is dropped.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("http")) {
				// Before a sign-in page loads, the cookie store is synced so that the session
				// cookies this WebView holds are written out.
				if (url.contains("/ServiceLogin?")) {
					CookieSyncManager.getInstance().sync();
					view.loadUrl(url);
				}else if (url.equals("http://tubex/downloads")) { 
					changeView(STATUS_LISTVIEW);
				} else if (url.equals("http://tubex/home")) {
					home();
				} else if (url.equals("http://tubex/preferences")) {
					Context context = getApplicationContext();
					Intent settingsActivity = new Intent(context,
							Setting.class);
					startActivity(settingsActivity);
				} 
				
				else {
					view.loadUrl(url);
				}
			} else if (url.startsWith("vnd.youtube:") || url.startsWith("rtsp")) {
				if (url.contains("&v=")) {
					sendMessage(H_FETCH_VIDEO, mVid);
				}

				if (mAltBrowserMode) {
					String msg = getString(R.string.toast_click_title);
					toastMessage(msg);
				}

			}

			return true;
		}
	}

	
	/**
	 * Ids for the managed dialogs built in onCreateDialog and refreshed in onPrepareDialog.
	 */
	private static final int DIALOG_ACTION = 11;
	private static final int DIALOG_LOCALE = 10;

	/**
	 * Values of the activity's status field, which records whether the web tab or the
	 * download-list tab is showing.
	 */
	private static final int STATUS_WEBVIEW = 0;
	private static final int STATUS_LISTVIEW = 1;
	/**
	 * Options-menu ids read by onOptionsItemSelected. They are kept apart from context-menu item
	 * ids, which are either format numbers or the MENU_LIST_ values below.
	 */
	private static final int MENU_SEARCH = 9;
	private static final int MENU_DOWNLOAD = 0;
	private static final int MENU_HOME = 1;
	private static final int MENU_LIST = 2;
	private static final int MENU_WEB = 3;
	private static final int MENU_PREF = 4;
	private static final int MENU_EXIT = 6;
	private static final int MENU_HELP = 7;
	private static final int MENU_SHARE = 8;
	private static final int MENU_LOCALE = 10;
	/**
	 * Context-menu ids for rows of the download list. They start at 1000, and MENU_LIST_SAVE_MP3
	 * is 2000, so none of them clash with the format numbers used as item ids in the web view's
	 * context menu, which go no higher than 180.
	 */
	private static final int MENU_LIST_PLAY_VIDEO = 1000;
	private static final int MENU_LIST_PLAY_AUDIO = MENU_LIST_PLAY_VIDEO + 1;
	private static final int MENU_LIST_PLAY_DELETE = MENU_LIST_PLAY_VIDEO + 2;
	private static final int MENU_LIST_RESUME_DOWNLOAD = MENU_LIST_PLAY_VIDEO + 3;
	protected static final int MENU_LIST_STOP_DOWNLOAD = MENU_LIST_PLAY_VIDEO + 4;
	
	/**
	 * Index of the row picked in the action dialog built from R.array.video_action. The which
	 * value is stored in currAction unchanged, so these numbers must follow the order of that
	 * array.
	 */
	private static final int ACTION_PLAY = 0;
	private static final int ACTION_DOWNLOAD = 1;
	private static final int ACTION_SHARE = 2;	

	/**
	 * Play-queue type that makePlayQueue writes first into a queue file; onDismiss picks it from
	 * the radio group.
	 */
	private static final int PLAYQ_TYPE_VIDEO = 0;
	private static final int PLAYQ_TYPE_AUDIO = 1;

	public final static String PREFS_NAME = "YoTubePref";

	public final static String DEFAULT_THUMBNAIL_DIR = "/thumb";
	public final static String DEFAULT_DOWNLOAD_DIR = "/TubeX";
	public final static String DEFAULT_MP3_DOWNLOAD_DIR = "/TubeX/mp3";
	public final static String TAG = "TubeX";
	/**
	 * Largest number of attempts FetchVideoThread makes at the watch page. Each failed attempt is
	 * followed by a three-second pause.
	 */
	public final static int fetchRetry = 5;

	private final static String SAVED_DIALOG_IDS_KEY = "android:savedDialogIds";
	
	/**
	 * Asks whether to sign in. The login button only opens the account warning dialog, and that
	 * dialog is the one that loads lastUrl.
	 */
	private void OnChooseDownLogin(){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.dialog_text_choose_login).setCancelable(true);
		builder.setPositiveButton(R.string.button_login,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {		
						sendMessage(H_WARNING_YOUTUBE_ACCOUNT);
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
						dialog.dismiss();
					}
				});

		builder.show();
	}

	/**
	 * Set while the download-or-stream question is on screen, so that a second
	 * H_CHOOSE_DOWN_STREAM does not open another copy. Every way out of the dialog, whether cancel
	 * or either button, clears it.
	 */
	boolean isAsking = false;

	/**
	 * The download button posts H_FETCH_VIDEO again for mVid. The stream button hands the id to
	 * whatever app handles the vnd.youtube scheme, and if starting that app throws, for example
	 * because none is installed, it opens the plain watch URL instead.
	 */
	private void OnChooseDownStream() {
		try {
			if (!isAsking) {

				isAsking = true;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.dialog_text_choose)
						.setCancelable(true)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								isAsking = false;
							}
						})
						.setPositiveButton(R.string.button_download,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
										isAsking = false;
										sendMessage(H_FETCH_VIDEO, mVid);

									}
								})
						.setNegativeButton(R.string.button_stream,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
										isAsking = false;
										try {
											Intent i = new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("vnd.youtube:"
															+ mVid));
											i.addCategory(Intent.CATEGORY_BROWSABLE);
											i.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());  
											startActivity(i);
										} catch (Exception e) {
											e.printStackTrace();
											Intent i = new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("http://www.youtube.com/watch?v="
															+ mVid));
											startActivity(i);
										}

									}
								});

				builder.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The dialog cannot be cancelled, so the user must choose. Yes reloads the failed page and no
	 * loads the bundled asset home page.
	 */
	private void OnLoadWebViewError() {
		try{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.dialog_web_error).setCancelable(false);
		builder.setPositiveButton(R.string.button_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						refresh();
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(R.string.button_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mWebView.loadUrl(WEBSITE_HOME);
						dialog.dismiss();
					}
				});

		builder.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The login button reloads lastUrl, which is only ever set from restored instance state.
	 */
	private void OnWarningYouTubeAccount() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.warning_youtube_account).setCancelable(true);
		builder.setPositiveButton(R.string.button_login,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mWebView.loadUrl(lastUrl);
						dialog.dismiss();
					}
				});
		
		builder.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		builder.show();
	}

	/**
	 * Command codes carried in the "cmd" extra of each handler message; handleMessage switches on
	 * them. The values only need to be unique among the H_ codes. H_NEW_VERSION is 0x0f (15),
	 * H_CHECK_CONFIG is 0x10 (16) and H_CHECK_OLD_VERSION is 0x16 (22), and none of these collides
	 * with the decimal codes.
	 */
	protected static final int H_HIDE_WAIT_DIALOG = 0;
	protected static final int H_SHOW_WAIT_DIALOG = 1;
	public static final int H_SHOW_EXTERNAL_URL = 2;
	protected static final int H_SHOW_CONTEXT_MENU = 3;
	protected static final int H_TOAST_MESSAGE = 4;
	public static final int H_REFRESH_AD = 5;
	public static final int H_ERROR_LOAD_WEB = 6;
	public static final int H_RELOAD_WEB = 7;
	public static final int H_EXIT_APP = 8;
	public static final int H_CHOOSE_DOWN_STREAM = 9;
	public static final int H_CHOOSE_DOWN_LOGIN = 10;
	protected static final int H_FETCH_VIDEO = 11;
	protected static final int H_PLAY_VIDEO = 12;
	protected static final int H_PLAY_AUDIO = 13;
	protected static final int H_MAKE_PLAYLIST = 101;
	private static final int H_DELETE_FILE = 14;
	protected static final int H_LIST_CLICK = 100;
	public static final int H_SHOW_WATCH_DIRECTION = 500;
	protected static final int H_WARN_FAST_DOWN = 600;
	private static final int H_RESUME_DOWNLOAD = 17;

	private static final int H_LIST_CHANGED = 18;
	private static final int H_STOP_DOWNLOAD = 19;

	private static final int H_RESUME_DOWNLOAD2 = 20;
	protected static final int H_NEW_PRODUCT = 23;
	protected static final int H_FIX_SEARCH = 25;
	protected static final int PROGRESS_DIALOG = 0;

	protected static final int H_WARNING_YOUTUBE_ACCOUNT = 21;
	protected static final int H_SHOW_DIALOG_ACTION = 30;
	protected static final int H_CHECK_FAKE_VERSION = 24;
	private static final int H_SAVE_MP3 = 200;

	/**
	 * Paths picked in pick mode, each followed by a colon, for example "/a.mp4:/b.mp4:". A row is
	 * unpicked by removing its "path:" piece, and makePlayQueue later splits the string on the
	 * colons again.
	 */
	protected String mPlaylistPickedItems;

	protected int mClickedItemIdx;

	protected String mClickedItemPath;

	public final static int H_NEW_VERSION = 0x0f;

	private final static int H_CHECK_CONFIG = 0x10;

	protected static final int MENU_LIST_SAVE_MP3 = 2000;

	protected static final int H_CHECK_OLD_VERSION = 0x16;


	/**
	 * Set by the exit dialog just before finish. onPause then stores an empty lastUrl, so the next
	 * start goes home instead of reopening the last page.
	 */
	protected boolean mExit;
	
	/**
	 * Pick string handed from makePlaylist to makePlayQueue across PlaylistDialog, whose dismissal
	 * calls onDismiss.
	 */
	private String mPlaylistData;
	/**
	 * Holds either "list" or "pick". In list mode a row tap opens the row's context menu; in pick
	 * mode a tap toggles the row in mPlaylistPickedItems.
	 */
	private String mPlaylistMode;
	private Button mButtonPlaylist;
	private Button mButtonPlaylistCancel;



	private AdView mAdMobView;
	private ProgressBar titleProgressBar;
	/**
	 * Platform version as a number from Util.getVersion. It is compared with 2.1 for the FLV
	 * formats and with 2.2 for the reload after playback.
	 */
	public double mAndroidVersion;
	private WebView mStatWebView;
	/**
	 * Counts finished pages and watch-page resource loads since onCreate. While it is zero, no
	 * config check has yet been started by page traffic.
	 */
	public int mPageCount;
	protected String dlUrl;
	/**
	 * Null until checkConfig reads the adChannel preference. onLoadResource and changeView start a
	 * check while it is still null.
	 */
	private String adChannel;
	// true while a config download runs, so that no second one starts beside it
	private volatile boolean mConfigChecking;

	public boolean mWatchStatus;
	/**
	 * Index into downloader.getVideoList() of the row that the list's context menu and the play,
	 * delete, resume, stop and save-MP3 commands act on. Row taps, long presses and H_LIST_CLICK
	 * set it.
	 */
	private int curr_idx;

	private String upgradeUrl;
	/**
	 * Display size, read once in onCreate. onCreateContextMenu uses it to pick the recommended
	 * format.
	 */
	private int screenWidth;
	private int screenHeight;

	/**
	 * When on, the web view uses a fixed desktop user agent, and the watch-page toasts tell the
	 * user to tap the image or the title.
	 */
	private boolean mAltBrowserMode;
	private ImageButton mSearchButton;
	private ImageButton mDownloadButton;
	private ImageButton mHomeButton;
	private ImageButton mRefreshButton;

	private SharedPreferences pref;
	/**
	 * Language tag that takes the place of the default one in the user agent. getLocaleParam uses
	 * its part after '-' as a last country fallback.
	 */
	public String locale;


	protected DownloadDataAdapter mArrayAdapter;
	private ListView mListView;

	/**
	 * Set when bindService is called, so that unbindService only unbinds a bound connection.
	 */
	private boolean isBound = false;
	/**
	 * Null until the service connects and null again after it disconnects. Code that reaches it
	 * from the list or the handler expects the connection to be up already.
	 */
	private DownloadService downloader;
	private WebView mWebView;
	/**
	 * User agent the web view had before the first switch to desktop mode. It is restored when the
	 * mode is turned off.
	 */
	private String mOriginalUA;
	private RelativeLayout mWebViewLayout;
	private RelativeLayout mListLayout;
	private String currVersion;
	private boolean customTitleSupported;
	protected HttpClient mYouTubeClient = null;
	/**
	 * The two HttpClient instances used in this class, built in onCreate with different agent
	 * types. mHttpClient reads the desktop watch page, and its cookies go with every download.
	 * mChromeClient reads the mobile watch page and the config server.
	 */
	private HttpClient mHttpClient = null;

	private HttpClient mChromeClient = null;
	/**
	 * Created on the UI thread by _showWaitDialog. FetchVideoThread keeps retrying only while this
	 * dialog is showing, so dismissing or cancelling it abandons the fetch.
	 */
	ProgressDialog waitDialog;
	private TabHost tabHost;
	private String TAB_YOUTUBE;
	private String TAB_DOWNLOAD;
	/**
	 * Restored from instance state; the account warning dialog reloads it.
	 */
	private String lastUrl;
	/**
	 * Marker that precedes each stream URL in the mobile watch data read by parseContentURL. Its
	 * length is cached so the parser can skip past it.
	 */
	final String STREAMURL_PREFIX = "stream_url\": \"";

	final int STREAMURL_PREFIX_LEN = STREAMURL_PREFIX.length();

	/**
	 * Video id of the page on screen, taken from its URL by getVid and also restored from saved
	 * state.
	 */
	public String mVid;

	/**
	 * Id whose links are now in fmt_url_list. It is set only after a fetch yields at least one
	 * link. refresh, home and the start of every network fetch clear it, and FetchVideoThread
	 * skips the network when it matches the requested id.
	 */
	public String fmt_vid;

	/**
	 * Extension and format number of the last context-menu choice. fmt holds the raw item id, so
	 * it also takes the list-menu ids.
	 */
	String ext = ".mp4";
	int fmt = 0;
	String fmt_list = null;
	/**
	 * Makes onCreate do nothing once it has run on this instance; onDestroy clears it.
	 */
	boolean isCreated = false;

	/**
	 * STATUS_WEBVIEW or STATUS_LISTVIEW. It is kept in step with the tabs by changeView and by the
	 * tab listener, and the back key reads it.
	 */
	private int status = STATUS_WEBVIEW;
	boolean onContextMenu = false;

	private boolean hasNewVersion = false;

	/**
	 * Base URL of the report endpoint. It is replaced by the reportUrl config value and passed to
	 * Report.Initialize.
	 */
	private String reportUrl = "";

	/**
	 * Whether the floating search, refresh, home and download buttons are shown. It is read from
	 * pref_overlay_menu in onCreate and again on a CHANGE_CONFIG intent.
	 */
	private boolean isOverlayMenu;

	/**
	 * Bundled home page, loaded when offline, after a load error when the user declines a retry,
	 * and when pref_offline_home is on.
	 */
	private final String WEBSITE_HOME = "file:///android_asset/index.html";

	/**
	 * fmt_url_list and mLastQuery are declared near the end of the class without initializers, so
	 * the values set here stay. Field initializers run before this body.
	 */
	public X1() {
		mPlaylistMode = "list";
		fmt_url_list = new Properties();
		mLastQuery = "";
	}
		
	/**
	 * When the service binds, the connection keeps the service instance and builds the list
	 * adapter through updateList. Everything that reads downloader depends on this callback having
	 * run.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service;
			downloader = binder.getService();
			updateList();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			downloader = null;
		}
	};

	/**
	 * The isBound guard makes a second call, or a call before bindService, do nothing.
	 */
	void unbindService() {
		if (isBound) {
			unbindService(mConnection);
			isBound = false;
		}
	}

	
	
	/**
	 * Runs off the UI thread to turn a video id into fmt_url_list entries. It then posts
	 * afterWork, usually H_SHOW_DIALOG_ACTION or H_RESUME_DOWNLOAD2, when at least one link was
	 * found, or a failure toast when none was. The links come from three sources in turn: the
	 * desktop watch page's encoded stream map, one link parsed from the mobile page, and XAPI. A
	 * later source replaces an earlier entry with the same key.
	 */
	private class FetchVideoThread extends Thread {
		final int afterWork;

		final String vid;

		public FetchVideoThread(String vid, int afterWork) {
			this.afterWork = afterWork;
			this.vid = vid;
		}

		@Override
		public void run() {

			if (fmt_vid != null && fmt_vid.equals(vid)) {
				// links for this video are already fetched
				if (waitDialog != null && waitDialog.isShowing()) {
					sendMessage(H_HIDE_WAIT_DIALOG);
				}
				sendMessage(afterWork);
			} else {

				// The three prefix and postfix pairs pick out fmt_list, the page title and the
				// stream map, in that index order. The parsing below reads params[0], params[1]
				// and params[2] by those positions.
				String url = "http://www.youtube.com/watch?v=" + vid + "&has_verified=1";
				String[] prefixArray = { "fmt_list=", "title\" content=", "url_encoded_fmt_stream_map=" };
				String[] postfixArray = { "&", "\">", "&" };
				
				String errorMessage = "";
				// Cookies are taken from the web view's mobile site first, then from a fresh
				// request for the watch page, and last from a fixed cookie string. code_pos
				// records how far the fetch got for the error report: 1 for web view cookies, 2
				// for fetched ones, 4 once they are set, 5 after a page read and 9 before the
				// mobile page.
				String cookies = CookieManager.getInstance().getCookie("http://m.youtube.com");
				int code_pos = 1;
				try {
					if(cookies == null || cookies.length() == 0){
						cookies = X1.this.mHttpClient.getCookiesFromUrl(url);
						code_pos = 2;
					}
					if(cookies == null || cookies.length() == 0){
						cookies = "VISITOR_INFO1_LIVE=YmckAQtdQGk; PREF=f1=50000000&fvdm=1&ftuc=200&uvdm=1&hl=en&plsf=name&msdv=2&gl=US&fms2=10000&plso=0&fms1=10000;";
						cookies = cookies.replace("PREF=f1", "PREF=f3=800&f1");						
					}
					
					if(cookies != null){
						mHttpClient.setCookies(cookies);
						
						code_pos = 4;

						boolean isSleep = false;

						String[] params = null;

						// Cleared before the first attempt so that links from the previous video never
						// mix with this one, even when the fetch is abandoned, and no longer marked as
						// fetched. Anything added later by the mobile page or by XAPI is added on top
						// of this fresh list.
						fmt_url_list.clear();
						fmt_vid = null;

						// Makes up to fetchRetry attempts. An attempt fails when the request
						// throws or any of the three values is null or empty, and it is then
						// followed by a three-second sleep. A complete result ends the loop, and
						// so does a null result without an exception. If the wait dialog is no
						// longer showing, the thrown exception abandons the whole fetch and goes
						// straight to the outer catch.
						for (int i = 0; i < fetchRetry; i++) {
							if (waitDialog != null && waitDialog.isShowing()) {
								params = null;
								try {
									params = mHttpClient.getParamFromUrl(url, prefixArray, postfixArray);
									code_pos = 5;
								} catch (Exception e) {
									e.printStackTrace();
									isSleep = true;
								}

								if (params != null) {
									for (int j = 0; j < params.length; j++) {
										if (params[j] == null
												|| params[j].length() == 0) {
											isSleep = true;
											break;
										}
									}

								}

								if (isSleep) {
									isSleep = false;
									Thread.sleep((3 * 1000));
								} else {
									break;
								}

							} else {
								throw new Exception(
										"waitDialog is null!");
							}
						}

						// The stream map is URL-decoded once and split on commas, one entry per
						// format. From each entry a leading "url=" is cut off, and the key is all
						// the text after "itag=", so an entry ending "...&itag=18" is stored under
						// "18". The entry is then decoded again and cut at "; codecs=", and for
						// keys 5, 34 and 35 also at "&quality=". A broken entry is skipped and the
						// others are kept.
						if (params != null && params.length > 0) {
							try {
								X1.this.fmt_list = URLDecoder.decode(params[0]);
								// The title goes through adjustTitle because playOrDownloadVideo
								// uses it as a file name.
								title = adjustTitle(params[1]);
								String downloadUrls = URLDecoder.decode(params[2]);
								if (downloadUrls != null && downloadUrls.length() > 0) {
									
									StringTokenizer tokens = new StringTokenizer(downloadUrls,",");
									while (tokens.hasMoreElements()) {
										String link = tokens.nextToken();
										if (link.startsWith("url=")) {
											link = link.substring(4);
										}
	
										int pos = link.indexOf("itag=");
										if (pos != -1) {
											try {
												String key = link.substring(pos + 5);
												link = URLDecoder.decode(link);
	
												pos = link.indexOf("; codecs=");
												if (pos != -1) {
													link = link.substring(0, pos);
												}
	
												if (key.equals("5") || key.equals("34") || key.equals("35")) {
													pos = link.indexOf("&quality=");
													if (pos != -1) {
														link = link.substring(0, pos);
													}
												}
												fmt_url_list.setProperty(key, link);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
	
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
						
						// Second source of links: the ajax form of the mobile watch page, read
						// through mChromeClient with the same cookies. parseContentURL adds at
						// most one link. A failure here leaves the links from the desktop page in
						// place.
						code_pos = 9;
						
						try{
						String tmpUrl = "http://m.youtube.com/watch?v=" + vid + "&xl=xl_blazer&ajax=1&tsp=1&tspv=v2&xl=xl_blazer";
						mChromeClient.setCookies(cookies);
						String data = mChromeClient.getDataFromUrl(tmpUrl);
						parseContentURL(data);
						}catch(Exception e){
							e.printStackTrace();
						}
						
						// Third source of links: XAPI's 3GP link is stored under 52 and its MP4
						// link under 53. The menus offer these two when 17 or 18 are missing.
						try{
						VideoInfo info = XAPI.getVideoInfo(vid);
						if(info!=null){
							if(info.uri3gp != null){
								fmt_url_list.setProperty("52", info.uri3gp);
							}
							if(info.uriMp4 != null){
								fmt_url_list.setProperty("53", info.uriMp4);
							}
						}
						}catch(Exception e){
							e.printStackTrace();
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
					if (Report.isInitialized()) {
						String code = "00" + code_pos + ":" + e.toString() + errorMessage;
						String msg = " vid=" + vid;
						Report.report(code, msg);
					}
				}

				// The dialog is closed and the result decided whether or not the fetch threw.
				if (waitDialog != null && waitDialog.isShowing()) {
					sendMessage(H_HIDE_WAIT_DIALOG);
				}

				// Any link from any source counts as success. fmt_vid is set only in that case, so
				// a failed fetch is repeated in full the next time.
				if (fmt_url_list.size() > 0) {
					fmt_vid = vid;
					sendMessage(afterWork);
				} else {
					String msg = getString(R.string.toast_fail_to_fetch);
					sendMessage(H_TOAST_MESSAGE, msg);
				}
			}
		}
	}

	/**
	 * Strips the opening quote left by the `title" content=` prefix and maps HTML entities and
	 * characters that are unsafe in file names to safe ones. For example, `"Tom &amp; Jerry: 1/2`
	 * becomes `Tom  Jerry- 1-2`. The title must have at least one character.
	 */
	protected String adjustTitle(String title) {
		if (title.charAt(0) == '"') {
			title = title.substring(1);
		}
		return title.replace("&amp;", "").replace("amp;", "").replace("quot;", "\'")
				.replace("#39;", "\'").replace("\"", "\'").replace(":", "-")
				.replace("/", "-").replace("\\", "").replace("?", "-")
				.replace("*", "-").replace("<", "[").replace(">", "]")
				.replace("|", "_").replace("#","");
	}

	/**
	 * Reads pref_alt_browser_mode, switches the web view to a fixed desktop agent or back to
	 * mOriginalUA, and reloads the page. The original agent is captured only on the first switch,
	 * so repeated toggles restore the agent from before any change. onCreate swaps in the chosen
	 * language before calling this, so the saved agent already carries that language.
	 */
	protected void changeBrowserMode() {
		mAltBrowserMode = pref.getBoolean("pref_alt_browser_mode", false);
		WebSettings webSettings = mWebView.getSettings();

		if (mAltBrowserMode) {
			if (mOriginalUA == null)
				mOriginalUA = webSettings.getUserAgentString();

			String UA = "Mozilla/5.0 (Windows; U; Windows NT 6.1; ko; rv:1.9.2.12) Gecko/20101026 Firefox/3.6.12";
			mWebView.getSettings().setUserAgentString(UA);
		} else {
			if (mOriginalUA != null)
				webSettings.setUserAgentString(mOriginalUA);
		}

		refresh();
	}

	private void changeDownloadTab(int downloadingNum, int finishNum) {
	}

	private void checkConfig(){		
		// mConfigChecking allows one check at a time. It is set here on the calling thread and
		// cleared at the end of the worker, after the last post.
		if (mConfigChecking)
			return;
		mConfigChecking = true;
		new Thread() {                                   
			public void run() {
				try {
					SharedPreferences.Editor editor = pref.edit();
					String checkUrl = pref.getString("checkUrl",
							"http://www.app-site.example/check.php");
					checkUrl = checkUrl + "?ver=" + currVersion;
					String result = mChromeClient.getDataFromUrl(checkUrl);
					StringTokenizer tokens = new StringTokenizer(result, "|");

					while (tokens.hasMoreElements()) {
						try {
							String token = tokens.nextToken();
							StringTokenizer tokens2 = new StringTokenizer(token, "=");
							String key = tokens2.nextToken();
							String value = tokens2.nextToken();
							editor.putString(key, value.replace('^', '='));							
							if (key.equals("adsense.freq")) {	
								int freq = Integer.parseInt(value);
								editor.putInt(key, freq);								
							}	else if (key.equals("versionName")) {									
									hasNewVersion = checkVersion(value);									
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				
					editor.commit();

					// These fields are read back from the committed preferences, so values stored
					// by an earlier run still apply when this response lacks them. Once this line
					// has run, adChannel is non-null (the default is "admob"), and page loads stop
					// starting new checks.
					upgradeUrl = pref.getString("upgradeUrl", "");
					adChannel = pref.getString("adChannel", "admob");
					reportUrl = pref.getString("reportUrl", reportUrl);
					Report.Initialize(mStatWebView, reportUrl, currVersion);
										
					// The fast-download notice is posted on every check until the user ticks its
					// "no again" box.
					if (!pref.getBoolean("no_again_fast_down_inform", false)) {
						sendMessage(H_WARN_FAST_DOWN);						
					}			

					// An na.name value longer than three characters announces a product through
					// showNewProduct.
					if (pref.getString("na.name","").length() > 3){
						sendMessage(H_NEW_PRODUCT);
					}

					// A newer server versionName shows the upgrade dialog when
					// pref.check.newversion is on. When that preference is off, or the version is
					// not newer, the old-package check runs instead.
					if (hasNewVersion){
						if(pref.getBoolean("pref.check.newversion", true)){
							sendMessage(H_NEW_VERSION);
						}else{
							sendMessage(H_CHECK_OLD_VERSION);
						}
					}else{
						sendMessage(H_CHECK_OLD_VERSION);
					}
		
					String dlstatHost = pref.getString("stat.downloadUrl", "http://www.app-site.example/stat/dlstat.jsp"); 

					dlstatUrl = dlstatHost + "?ver=" + currVersion;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Posted even when the fetch or parsing failed, so the fake-package check runs on
				// every config check.
				sendMessage(H_CHECK_FAKE_VERSION);
				mConfigChecking = false;
			}
		}.start();

	}
	
	/**
	 * Compares dot-separated numeric parts from left to right. The first part that differs
	 * decides: true when the current number is smaller there, so "1.2" against "1.3" is true and
	 * "1.0" against "0.9" is false. A part that one side lacks counts as 0, so "1.0" against
	 * "1.0.1" is true. Parts that fail to parse are skipped by the catch. A null on either side
	 * returns false.
	 */
	private boolean checkVersion(String newVersion) {
		if (currVersion == null || newVersion == null) {
			return false;
		} else {
			StringTokenizer tokens1 = new StringTokenizer(currVersion, ".");
			StringTokenizer tokens2 = new StringTokenizer(newVersion, ".");
			while (tokens1.hasMoreTokens() || tokens2.hasMoreTokens()) {
				String part1 = tokens1.hasMoreTokens() ? tokens1.nextToken() : "0";
				String part2 = tokens2.hasMoreTokens() ? tokens2.nextToken() : "0";
				try {
					int curr = Integer.parseInt(part1);
					int update = Integer.parseInt(part2);
					if (curr != update) {
						return curr < update;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return false;
		}

	}

	/**
	 * Deletes every file under dir and recurses into subfolders, starting at the app cache
	 * directory when passed null. The folders themselves are left in place.
	 */
	private void clearApplicationCache(File dir) {
		if (dir == null)
			dir = getCacheDir();
		if (dir == null)
			return;
		File[] children = dir.listFiles();
		for (int i = 0; i < children.length; i++){
			if (children[i].isDirectory())
				clearApplicationCache(children[i]);
			else
				try{
				children[i].delete();
				}catch(Exception e){
					e.printStackTrace();
				}
		}
	}

	/**
	 * Wipes the app cache, the web view's cache, form data and history, and all cookies, then
	 * reloads. Both the overlay refresh button and the CLEAR_CACHE intent come here, so after
	 * either one FetchVideoThread has to fetch cookies again.
	 */
	private void clearCache() {
		try {
			clearApplicationCache(null);
			mWebView.clearCache(true);
			mWebView.clearFormData();
			mWebView.clearHistory();
		CookieManager.getInstance().removeAllCookie();
		}catch(Exception e){
			e.printStackTrace();
		}

		refresh();
	}

	/**
	 * Asks for confirmation before an MP3 download. On yes it calls playOrDownloadVideo with
	 * format 180, which _downloadVideo treats as an MP3 request.
	 */
	private void downloadMP3(final int tmp_fmt, final String tmp_ext,
			final String tmp_postfix) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.warning_mp3).setCancelable(true);
		builder.setPositiveButton(R.string.button_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						playOrDownloadVideo(180, tmp_ext, tmp_postfix);
					}
				});

		builder.setNegativeButton(R.string.button_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		builder.show();
	}

	/**
	 * Returns the MP3 folder with a leading and a trailing slash. A stored folder that does not
	 * start with the storage path plus '/' is reset to <storage>/TubeX/mp3 with a toast. For
	 * example, with storage /mnt/sdcard and a stored /data/x, the result is
	 * /mnt/sdcard/TubeX/mp3/.
	 */
	private String getDefaultMp3Folder() {
		String storagePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();

		if (!storagePath.startsWith("/")) {
			storagePath = "/" + storagePath;
		}

		String sdcardPath = storagePath + "/";

		String folder = pref.getString("pref_mp3_folder", storagePath
				+ DEFAULT_MP3_DOWNLOAD_DIR);

		if (!folder.startsWith(sdcardPath)) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("pref_mp3_folder", storagePath
					+ DEFAULT_MP3_DOWNLOAD_DIR);
			editor.commit();
			folder = pref.getString("pref_mp3_folder", "");
			Toast.makeText(this, "MP3 folder is changed to " + folder, Toast.LENGTH_LONG).show();
			Log.i(TAG, "MP3 folder Changed to " + folder);
		}
		if (!folder.startsWith("/")) {
			folder = "/" + folder;
		}

		if (!folder.endsWith("/")) {
			folder = folder.trim() + "/";
		}
		return folder;
	}

	/**
	 * Applies the same checks as getDefaultMp3Folder to pref_folder, falling back to
	 * <storage>/TubeX. For example, a stored /mnt/sdcard/Videos becomes /mnt/sdcard/Videos/.
	 */
	private String getDefaultFolder() {
		String storagePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();

		if (!storagePath.startsWith("/")) {
			storagePath = "/" + storagePath;
		}

		String sdcardPath = storagePath + "/";

		String folder = pref.getString("pref_folder", storagePath
				+ DEFAULT_DOWNLOAD_DIR);

		if (!folder.startsWith(sdcardPath)) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("pref_folder", storagePath + DEFAULT_DOWNLOAD_DIR);
			editor.commit();
			folder = pref.getString("pref_folder", "");
			Toast.makeText(this, "Video folder is changed to " + folder, Toast.LENGTH_LONG).show();
			Log.i(TAG, "Video folder Changed to " + folder);
		}
		if (!folder.startsWith("/")) {
			folder = "/" + folder;
		}

		if (!folder.endsWith("/")) {
			folder = folder.trim() + "/";
		}
		return folder;
	}

	/**
	 * Wires up the download list. In list mode a tap remembers the row and opens its context menu.
	 * In pick mode a tap flips the row's selected flag and adds or removes its path in
	 * mPlaylistPickedItems. A long press only records the row and returns false, so the system
	 * still opens the context menu.
	 */
	private void initListView() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mPlaylistMode.equals("list")) {
					curr_idx = position;
					mListView.showContextMenu();
				} else {
					String path = downloader.getVideoList().get(position).path;

					if (mPlaylistPickedItems.contains(path)) {
						downloader.getVideoList().get(position).selected = false;
						runOnUiThread(new Runnable() {
							public void run() {
								mArrayAdapter.notifyDataSetChanged();
							}
						});

						mPlaylistPickedItems = mPlaylistPickedItems.replace(
								path + ":", "");
					} else {
						downloader.getVideoList().get(position).selected = true;
						runOnUiThread(new Runnable() {
							public void run() {
								mArrayAdapter.notifyDataSetChanged();
							}
						});
						mPlaylistPickedItems += downloader.getVideoList()
								.get(position).path + ":";
					}
				}
			}
		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				curr_idx = position;

				return false;
			}
		});

		// Builds the row menu for curr_idx. Paths ending in mp3 get audio play only; other paths
		// get video play, plus audio play unless they end in flv. File names not ending in mp3
		// also get stop while downloading, or otherwise resume, which is disabled when the
		// download is complete or the vid is "mp3". They also get save-as-MP3, disabled for names
		// ending in HD.mp4 or flv. Delete is added last; if an earlier step throws, the menu keeps
		// only the items added so far.
		mListView
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {
						try {
							List<DownloadData> downloadData = downloader
									.getVideoList();
							DownloadData data = downloadData.get(curr_idx);

							if (!data.path.endsWith("mp3")) {
								menu.add(0, MENU_LIST_PLAY_VIDEO, 0,
										R.string.button_playVideo);
								if (!data.path.endsWith("flv")) {
								menu.add(0, MENU_LIST_PLAY_AUDIO, 0,
										R.string.button_playMP3);
								}
							} else {
								menu.add(0, MENU_LIST_PLAY_AUDIO, 0,
								R.string.button_playMP3);
							}

							final String filename = data.filename;

							if (!filename.endsWith("mp3")) {
								MenuItem resumeItem = null;
								if(data.status == DownloadData.STATUS_ON_DOWNLOAD){
									menu.add(0, MENU_LIST_STOP_DOWNLOAD, 0, R.string.menu_stop_download);									
								}else{
									resumeItem = menu.add(0,
										MENU_LIST_RESUME_DOWNLOAD, 0,
										R.string.menu_resume);
									if (data.status == DownloadData.STATUS_COMPLETE
											|| data.vid.equals("mp3")) {
										resumeItem.setEnabled(false);
									}
								}


								MenuItem  mp3Item = menu.add(0,
										MENU_LIST_SAVE_MP3, 0,
										R.string.button_saveMP3);
								
								if(filename.endsWith("HD.mp4") || filename.endsWith("flv")){
									mp3Item.setEnabled(false);
								}
							}
							menu.add(0, MENU_LIST_PLAY_DELETE, 0,
									R.string.menu_delete_file);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	// show playlist dialog
	protected void makePlaylist(String playQueueData) {

		if (playQueueData.length() <= 1) {
			String msg = getString(R.string.toast_playlist_empty);
			toastMessage(msg);
		} else {
			String player = pref.getString("player.package", "org.iii.romulus.meridian");
			String startupActivity = pref.getString("player.activity", "StartupActivity");
			String playerName = pref.getString("player.name", "Meridian Player");
			Intent intent = new Intent();
			String activity = player + "." + startupActivity;
			intent.setClassName(player, activity);

			if (Util.isIntentAvailable(this, intent)) {
				mPlaylistData = playQueueData;
				PlaylistDialog dialog = new PlaylistDialog(this);
				dialog.setOnDismissListener(this);
				dialog.show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				String msg = getString(R.string.dialog_text_player_install).replace("pname", playerName);
				builder.setMessage(msg).setCancelable(true);
				builder.setPositiveButton(R.string.button_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								Uri uri = Uri.parse("market://details?id="
										+ player);
								Intent playerIntent = new Intent(
										Intent.ACTION_VIEW, uri);
								startActivity(playerIntent);

							}
						});

				builder.setNegativeButton(R.string.button_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});

				builder.show();

			}
		}

	}

	/**
	 * Item ids are format numbers from onCreateContextMenu or list-menu ids. Each format sets ext
	 * and a file-name suffix, then plays or downloads according to currAction. For example, 22
	 * gives ".mp4" with "_HD", so the download of a video titled "Clip" goes to
	 * <folder>Clip_HD.mp4. Format 180 asks first through downloadMP3, and an unknown id is treated
	 * as an MP4 with the suffix "_<id>". List ids post a handler command and return true; format
	 * choices return the superclass result.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		fmt = item.getItemId();
		onContextMenu = false;

		switch (fmt) {
		case 22:
			ext = ".mp4";
			playOrDownloadVideo(fmt, ext, "_HD");
			break;
		case 35:
			ext = ".flv";
			playOrDownloadVideo(fmt, ext, "_H");
			break;
		case 34:
			ext = ".flv";
			playOrDownloadVideo(fmt, ext, "_M");
			break;
		case 5:
			ext = ".flv";
			playOrDownloadVideo(fmt, ext, "_S");
			break;
		case 36:
			ext = ".mp4";
			playOrDownloadVideo(fmt, ext, "_low");
			break;
		case 17:
			ext = ".3gp";
			playOrDownloadVideo(fmt, ext, "");
			break;			
		case 18:
			ext = ".mp4";			
			playOrDownloadVideo(fmt, ext, "");
			break;
		case 37:
			ext = ".mp4";
			playOrDownloadVideo(fmt, ext, "_Full_HD");
			break;
			
		case 52:
			ext = ".3gp";			
			playOrDownloadVideo(fmt, ext, "_X");
			break;
		case 53:
			ext = ".mp4";			
			playOrDownloadVideo(fmt, ext, "_X");
			break;
		case 180:
			ext = ".mp3";
			downloadMP3(180, ext, "");
			break;

		case MENU_LIST_PLAY_VIDEO:
			sendMessage(H_PLAY_VIDEO);
			return true;
		case MENU_LIST_PLAY_AUDIO:
			sendMessage(H_PLAY_AUDIO);
			return true;
		case MENU_LIST_PLAY_DELETE:
			sendMessage(H_DELETE_FILE);
			return true;
		case MENU_LIST_RESUME_DOWNLOAD:
			sendMessage(H_RESUME_DOWNLOAD);
			return true;
		case MENU_LIST_STOP_DOWNLOAD:
			sendMessage(H_STOP_DOWNLOAD);			
			return true;
		case MENU_LIST_SAVE_MP3:
			sendMessage(H_SAVE_MP3);			
			return true;
		default:
			ext = ".mp4";
			playOrDownloadVideo(fmt, ext, "_" + fmt);
		    break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Offers the market page of the package named in player.flv.package.
	 */
	private void installFlvPlayer(String msg, String player) {
		try{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.dialog_flv_player).setCancelable(false);
		builder.setPositiveButton(R.string.button_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SharedPreferences pref = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						String flvPlayer = pref.getString("player.flv.package", "me.abitno.vplayer");
						Uri uri = Uri.parse("market://details?id="
								+ flvPlayer);
						Intent playerIntent = new Intent(Intent.ACTION_VIEW,
								uri);
						startActivity(playerIntent);
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(R.string.button_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		
		builder.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void makePlayQueue(int playListType, String fileName) {
		String sdcardDir = Environment.getExternalStorageDirectory().getAbsolutePath();

		BufferedWriter writer = null;
		
		try {
			FileWriter out = new FileWriter(sdcardDir
					+ "/PlayQueues/" + fileName + ".mpq");
			writer = new BufferedWriter(out);

			// Save type first, default = 0, ie video
			writer.write(playListType);
			writer.newLine();

			StringTokenizer tokens = new StringTokenizer(mPlaylistData, ":");

			while (tokens.hasMoreTokens()) {
				String path = tokens.nextToken();

				String data = "LocalVideo<>" + "file://"
						+ path.replace("&apos;", "'");
				writer.write(data);
				writer.newLine();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		Intent queueIntent =  new Intent();
	      queueIntent.setAction(Intent.ACTION_VIEW);
	      queueIntent.setType("org.iii.romulus.meridian/playq");
	      queueIntent.setClassName("org.iii.romulus.meridian", "org.iii.romulus.meridian.BrowserActivity");
	      queueIntent.putExtra("playq", fileName);
	      startActivity(queueIntent);
			
	}

	/**
	 * Deletes the files in the tmp subfolder of the stored video folder, using <storage>/TubeX
	 * when none is stored. Subfolders there are not recursed into.
	 */
	private void removeTempFile() {
		String storagePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		String folder = pref.getString("pref_folder", storagePath
				+ DEFAULT_DOWNLOAD_DIR);

		File dir = new File(folder + "/tmp");

		try {

			if (dir != null && dir.exists()) {
				File[] files = dir.listFiles();
				for (int i = 0; i < files.length; i++) {
					files[i].delete();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only fetches the links again. The resume itself runs when the fetch posts
	 * H_RESUME_DOWNLOAD2, which reads the row at curr_idx again.
	 */
	private void resumeDownload(final int fmt, final String vid, final String path) {
		fetchVideoInfo(vid, H_RESUME_DOWNLOAD2);
	}


	/**
	 * Restarts the download on a new thread with the fresh links: the thumbnail first when it is
	 * missing, then _downloadVideo with the row's format and path.
	 */
	private void resumeDownload2(final int fmt, final String vid, final String path) {
		if(vid != null){
			Thread t = new Thread() {
				public void run() {
					_downloadThumbnail(vid);
					_downloadVideo(fmt, vid, path, null);
				}
			};
			t.start();
		}		
	}



	private void setDownloadChangeListener(DownloadService downloader) {
		downloader.setDownloadChangeListener(this);
	}


	private void showAdView(){
		mAdMobView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The message joins the new-version text, the versionName value and releaseNote, with each
	 * literal \n in the note turned into a line break. Yes opens upgradeUrl, or upgradeUrl2 when
	 * upgradeUrl is blank, and then finishes the activity even when no app can open the link.
	 */
	private void showNewVersion() {

		try{
		String middleMsg = pref.getString("releaseNote", "").replace("\\n", "\n");
		String msg = getString(R.string.dialog_new_version)
				+ "\n\nVersion: "
				+ pref.getString("versionName", "")
				+ "\n" + middleMsg;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg).setCancelable(false);
		builder.setPositiveButton(R.string.button_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Uri uri;

						if (upgradeUrl != null && upgradeUrl.trim().length() > 0) {
							uri = Uri.parse(upgradeUrl);
						} else {
							String	upgradeUrl2 = pref.getString("upgradeUrl2",
									"http://www.app-site.example/download.html");
							uri = Uri.parse(upgradeUrl2);
						}

						Intent i = new Intent(Intent.ACTION_VIEW, uri);
						if (Util.isIntentAvailable(getApplicationContext(),	i)) {
							startActivity(i);
						}
						finish();
					}
				});

		builder.setNegativeButton(R.string.button_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ticking the box before OK stores no_again_fast_down_inform, which stops checkConfig from
	 * posting this notice again.
	 */
	protected void showWarnFastDownload() {
		try {
			Dialog dlg = new Dialog(this);
			dlg.setContentView(R.layout.dlg_inform);
			dlg.setTitle(getString(R.string.dlg_inform_title));

			TextView text = (TextView) dlg.findViewById(R.id.tv_infrom);
			text.setText(R.string.dlg_inform_warn_fast_down2);
			Button button = (Button) dlg.findViewById(R.id.btn_infrom_ok);

			button.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CheckBox checkbox = (CheckBox) dlg
							.findViewById(R.id.cb_no_again);
					if (checkbox.isChecked()) {
						SharedPreferences.Editor editor = pref.edit();
						editor.putBoolean("no_again_fast_down_inform", true);
						editor.commit();
					}

					dlg.dismiss();

				}
			});
			dlg.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each listed package whose named activity resolves, asks the launcher to remove that
	 * package's shortcut bearing this app's label, and offers to uninstall the package. Several
	 * matches open several dialogs.
	 */
	protected void checkFakeVersion() {
		String[] FakePackages = new String[] { "devian1.tubemate",
				"devian2.mate", "d.evian.tbe.mte", "devian.tubemate15" };
		Map<String, String> ops = new HashMap<String, String>();
		ops.put(FakePackages[0], ".TubeMate");
		ops.put(FakePackages[1], ".TubeMate");
		ops.put(FakePackages[2], ".TM");
		ops.put(FakePackages[3], ".MM");

		for (int i = 0; i < FakePackages.length; i++) {
			Intent intent = new Intent();
			String packageName = FakePackages[i];
			intent.setClassName(packageName, packageName + ops.get(packageName));
			if (Util.isIntentAvailable(this, intent)) {
				delShortcut(packageName);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				String msg = getString(R.string.dialog_fake_tubex).replace(
						"[PKG]", packageName);
				builder.setMessage(msg);
				builder.setPositiveButton(R.string.button_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Uri packageURI = Uri.fromParts("package",
										packageName, null);
								Intent intent = new Intent(
										Intent.ACTION_DELETE, packageURI);
								startActivity(intent);
							}
						});

				builder.setNegativeButton(R.string.button_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});

				try {
					builder.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}
	
	
	/**
	 * Follows the same pattern for older package names. Each class name maps to its package in
	 * ops, and a package that resolves gets its shortcut removed and an uninstall offer.
	 */
	protected void checkOldVersion() {
		String[] OldPackages = new String[] { "me.tubex.X", "me.tuexb.X",
				"me.tudex.X", "me.utbex.X", "me.uetbx.X", "me.uetbx.X1",
				"me.teubx.X1", "me.utexb.X1", "me.ebuxt.X1", "me.exbut.X1",
				"me.exubt.X1", "me.exutb.X1", "me.extbu.X1", "me.buguu.X1",
				"me.xubtek.X1" };

		Map<String, String> ops = new HashMap<String, String>();
		ops.put(OldPackages[0], "me.tubex");
		ops.put(OldPackages[1], "me.tuexb");
		ops.put(OldPackages[2], "me.tudex");
		ops.put(OldPackages[3], "me.utbex");
		ops.put(OldPackages[4], "me.uetbx");
		ops.put(OldPackages[5], "me.uetbx");
		ops.put(OldPackages[6], "me.teubx");
		ops.put(OldPackages[7], "me.utexb");
		ops.put(OldPackages[8], "me.ebuxt");
		ops.put(OldPackages[9], "me.exbut");
		ops.put(OldPackages[10], "me.exubt");
		ops.put(OldPackages[11], "me.exutb");
		ops.put(OldPackages[12], "me.extbu");
		ops.put(OldPackages[13], "me.buguu");
		ops.put(OldPackages[14], "me.xubtek");

		for (int i = 0; i < OldPackages.length; i++) {
			Intent intent = new Intent();
			String className = OldPackages[i];
			String packageName = ops.get(className);
			intent.setClassName(packageName, className);
			if (Util.isIntentAvailable(this, intent)) {
				delShortcut(packageName);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				String msg = getString(R.string.dialog_oldversion_msg)
						.replace("[PKG]", packageName);
				builder.setMessage(msg);
				builder.setPositiveButton(R.string.button_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Uri packageURI = Uri.fromParts("package",
										packageName, null);
								Intent intent = new Intent(
										Intent.ACTION_DELETE, packageURI);
								startActivity(intent);
							}
						});

				builder.setNegativeButton(R.string.button_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});

				try {
					builder.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}
	
	/**
	 * Treats na.activity as a full class name whose package is the part before the last dot, so
	 * "a.b.Main" gives the package "a.b". The dialog appears only when that activity is not
	 * installed and its no_again_ key is unset, and its second button opens na.url. An na.activity
	 * without a dot makes substring throw, and the catch absorbs that.
	 */
	private void showNewProduct() {
		try {
			final String activity = pref.getString("na.activity", "");
			String key = "no_again_" + activity;
			if (!pref.getBoolean(key, false)) {
				Intent intent = new Intent();
				int pos = activity.lastIndexOf('.');
				String packageName = activity.substring(0, pos);
				intent.setClassName(packageName, activity);
				if (!Util.isIntentAvailable(this, intent)) {

					final String productUrl = pref.getString("na.url", "");
					String naname = pref.getString("na.name", "");
					String nadesc = pref.getString("na.desc", "");

					String msg = getString(R.string.dialog_new_product).replace(
							"[PNAME]", naname);
					msg = msg.replace("[DESC]", nadesc);

					final Dialog dlg = new Dialog(this);
					dlg.setContentView(R.layout.dlg_inform);
					dlg.setTitle(getString(R.string.dlg_np_title));

					TextView text = (TextView) dlg.findViewById(R.id.tv_infrom);
					text.setText(msg);
					Button button = (Button) dlg.findViewById(R.id.btn_infrom_ok);
					button.setOnClickListener(new android.view.View.OnClickListener() {

						public void onClick(View v) {
							CheckBox checkbox = (CheckBox) dlg
									.findViewById(R.id.cb_no_again);
							if (checkbox.isChecked()) {
								SharedPreferences.Editor editor = pref.edit();
								editor.putBoolean("no_again_" + activity, true);
								editor.commit();
							}

							dlg.dismiss();

						}
					});
					button = (Button) dlg.findViewById(R.id.btn_infrom_more);
					button.setVisibility(View.VISIBLE);
					button.setText(R.string.btn_go_market);
					button.setOnClickListener(new android.view.View.OnClickListener() {

						public void onClick(View v) {

							Uri uri = Uri.parse(productUrl);

							Intent i = new Intent(Intent.ACTION_VIEW, uri);
							if (Util.isIntentAvailable(
									getApplicationContext(), i)) {
								startActivity(i);
							}
							dlg.dismiss();

						}
					});

					dlg.show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String getDefaultThumbnail(String vid){		
		StringBuilder sb = new StringBuilder();
		sb.append("http://i1.ytimg.com/vi/").append(vid).append("/default.jpg");
		return sb.toString();
	}
	/**
	 * Always returns <storage>/TubeX/thumb/, whatever video folder is chosen. Thumbnails are
	 * stored there under the bare video id.
	 */
	private String getThumbnailPath() {
		String storagePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		String folder = storagePath + DEFAULT_DOWNLOAD_DIR
				+ DEFAULT_THUMBNAIL_DIR;

		if (!folder.endsWith("/")) {
			folder = folder.trim() + "/";
		}

		return folder;
	}

	/**
	 * Creates the thumbnail folder when needed and fetches the default thumbnail only when no file
	 * for the id exists yet.
	 */
	private void _downloadThumbnail(final String vid) {
		final String folder = getThumbnailPath();
		FileUtil.tryCheckOrCreatePath(folder);
		File file = new File(folder + vid);
		if (!file.exists()) {
			ImageDownloader.loadWebImage(getDefaultThumbnail(vid), folder + vid);
		}
	}

	/**
	 * Requires the list adapter, which is set only after the service has connected. It picks the
	 * link for fmt, falling back to format 18, and counts running download threads against a
	 * limit: pref_max_down (default 4) with fast download on, or 10 with it off. Format 180 opens
	 * DownloadDialog to make an MP3. Any other format starts DownloadService.download on a new
	 * thread with mHttpClient's cookies.
	 */
	private void _downloadVideo(final int fmt, final String vid, String path, String postfix) {
		if (mListView.getAdapter() == null) {
			String msg = getString(R.string.toast_wait_initList);
			toastMessage(msg);
		} else {
			final String filename = path;

			String url = fmt_url_list.getProperty(String.valueOf(fmt));

			if (url == null) {
				url = fmt_url_list.getProperty("18");
			}

			if (downloader != null) {
				int numOfThread = 0;
				int maxThread = Integer.MAX_VALUE;

				if (pref.getBoolean("pref_fast_download", true)) {
					maxThread = Integer.parseInt(pref.getString(
									"pref_max_down", "4"));
				} else {
					maxThread = 10;
				}

				for (int i = 0; i < downloader.mThreadArray.size(); i++) {
					if (downloader.mThreadArray.get(i).isRun) {
						numOfThread++;
					}
				}
				// At the limit the request is refused with a toast. For example, with
				// pref_max_down "2" and two threads running, nothing is started.
				if (numOfThread < maxThread) {
					if (fmt == 180) {
						Intent intent = new Intent(this, DownloadDialog.class);
						intent.setAction("me.quavato.DownloadDialog.DOWNLOAD_MP3");
						intent.putExtra("path", filename);
						intent.putExtra("vid", vid);

						// The MP3 source is the first format present in the order 17, 52, 36, 18,
						// 53; 18 is the default when none of them is present.
						int tmp_fmt = 18;

						if (fmt_url_list.containsKey("17")) {
							tmp_fmt = 17;
						} else if (fmt_url_list.containsKey("52")) {
							tmp_fmt = 52;
						} else if (fmt_url_list.containsKey("36")) {
							tmp_fmt = 36;
						} else if (fmt_url_list.getProperty("18") != null) {
							tmp_fmt = 18;
						} else if (fmt_url_list.getProperty("53") != null) {
							tmp_fmt = 53;
						}

						intent.putExtra("fmt", tmp_fmt);

						String tmpUrl = fmt_url_list.getProperty(String.valueOf(tmp_fmt));

						intent.putExtra("url", tmpUrl);
						intent.putExtra("cookies", mHttpClient.cookies);
						startActivity(intent);
					} else {
						final String downloadUrl = url;
						Thread t = new Thread() {
							public void run() {
								downloader.download(downloadUrl, filename, vid, fmt, mHttpClient.cookies, HttpClient.TYPE_FIREFOX);
							}
						};
						t.start();
					}
				} else {
					String msg = getString(R.string.toast_too_many_download);
					toastMessage(msg);
				}
			}

		}
	}	
		
	/**
	 * Opens the web view's context menu, which onCreateContextMenu fills from fmt_url_list.
	 */
	protected void _showContextMenu() {		
		try{
		mWebView.showContextMenu();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the creation of the dialog to the UI thread, or runs it at once when already there, so
	 * that any thread can call this. The new dialog replaces waitDialog.
	 */
	private void _showWaitDialog(final String msg, final boolean isCancelable) {
		try{
		runOnUiThread(new Runnable() {
			public void run() {
				waitDialog = ProgressDialog.show(X1.this, "", msg, true,
						isCancelable);				
			}
		});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * BIND_AUTO_CREATE starts the service when needed, and mConnection fills downloader later.
	 */
	private void bindService() {
		Intent intent = new Intent(this, DownloadService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		isBound = true;
	}

	/**
	 * Switches both the visible layout and the selected tab, then stores the new status. It also
	 * starts a config check while adChannel is still null.
	 */
	private void changeView(int status) {
		if (adChannel == null){
			checkConfig();
		}
		switch (status) {
		case STATUS_LISTVIEW:
			mWebViewLayout.setVisibility(View.GONE);
			mListLayout.setVisibility(View.VISIBLE);
			tabHost.setCurrentTabByTag(TAB_DOWNLOAD);
			break;
		case STATUS_WEBVIEW:
			mWebViewLayout.setVisibility(View.VISIBLE);
			mListLayout.setVisibility(View.GONE);
			tabHost.setCurrentTabByTag(TAB_YOUTUBE);
			break;
		default:
			break;
		}

		this.status = status;
	}

	/**
	 * Broadcasts the launcher's install-shortcut intent for this activity, with duplicate set to
	 * false. onCreate sends it once, guarded by a preference flag.
	 */
	private void createShortCut() {
		Intent shortCuticon = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

		shortCuticon.putExtra(
				"android.intent.extra.shortcut.NAME", getString(R.string.app_name));
		shortCuticon.putExtra("duplicate", false);

		Intent shortCuticonIntent = new Intent(
				"android.intent.action.MAIN");
		shortCuticonIntent
				.setComponent(new ComponentName(
						getPackageName(),
						X1.class.getName()));

		shortCuticon.putExtra(
				"android.intent.extra.shortcut.INTENT", shortCuticonIntent);

		shortCuticon.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(this,
						R.drawable.tubex));

		sendBroadcast(shortCuticon);
	}

	/**
	 * Broadcasts an uninstall-shortcut request that names this app's label and a class named X1
	 * inside the given package.
	 */
	private void delShortcut(String packageName) {
		try {

			Intent shortCuticon = new Intent(
					"com.android.launcher.action.UNINSTALL_SHORTCUT");

			shortCuticon.putExtra(
					"android.intent.extra.shortcut.NAME", getString(R.string.app_name));

			Intent shortCuticonIntent = new Intent(
					"android.intent.action.MAIN");
			shortCuticonIntent.setComponent(new ComponentName(packageName,
					X1.class.getName()));

			shortCuticon
					.putExtra(
							"android.intent.extra.shortcut.INTENT",
							shortCuticonIntent);

			sendBroadcast(shortCuticon);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the cancelable wait dialog before starting the thread, because the thread keeps
	 * retrying only while that dialog is showing.
	 */
	private void fetchVideoInfo(String vid, int workNo) {
		_showWaitDialog(getString(R.string.toast_fetch_video), true);
		FetchVideoThread t = new FetchVideoThread(vid, workNo);
		t.start();

	}

	/**
	 * Builds the query string for language and country. The language is the device language, with
	 * zh turned into zh-TW. The country is pref_location, or else the device country in upper
	 * case, or else the part of locale after '-', and "US" if that throws. For example, a device
	 * set to en/GB with no stored location gives
	 * "client=mv-google&xl=xl_tsp&hl=en&persist_hl=1&gl=GB&persist_gl=1".
	 */
	private String getLocaleParam() {
		
		String locale = pref.getString("pref_location", "");
		String lang = Locale.getDefault().getLanguage();
		if(lang.equals("zh")){
			lang = "zh-TW";
		}
		try{
		if(TextUtils.isEmpty(locale)){
			String country = getResources().getConfiguration().locale.getCountry().toUpperCase();
			if(!TextUtils.isEmpty(country)){
				locale = country;
			}else{
				int pos = this.locale.indexOf('-') + 1;
				locale = this.locale.substring(pos).toUpperCase();
			}			
		}
		}catch(Exception e){
			e.printStackTrace();
			locale = "US";
		}
		
		StringBuilder params = new StringBuilder();
		params.append("client=mv-google").append("&xl=xl_tsp").append("&hl=").append(lang).append("&persist_hl=1").append("&gl=").append(locale).append("&persist_gl=1");
		return params.toString();
	}

	/**
	 * Takes the value after "&v=", or after "?v=" when there is no "&v=", up to the next '&'. For
	 * example, ".../watch?gl=CA&v=abc&feature=x" gives "abc", and a URL with neither marker gives
	 * null.
	 */
	private String getVid(String url){
		String vid = null;
		try{
		int pos = url.indexOf("&v=");
		if (pos == -1){ // try handset mode
			pos = url.indexOf("?v=");
		}
		
		if(pos != -1){
			vid =  url.substring(pos + 3);
			pos = vid.indexOf('&');
			if(pos != -1){
				vid = vid.substring(0, pos);
			}
		}
		}catch(Exception e){
			e.printStackTrace();
			vid = null;
		}
		return vid;
	}


	/**
	 * Does nothing while mVid is null. For ACTION_DOWNLOAD the file name is folder + title +
	 * postfix + ext, using the MP3 folder for 180, and the thumbnail is fetched first. For
	 * ACTION_PLAY the link for fmt is streamed in VideoPlayer, falling back to 18 and then 53.
	 * With ACTION_SHARE neither branch runs.
	 */
	private void playOrDownloadVideo(final int fmt, final String ext, final String postfix) {
		if (mVid != null) {
			if (ACTION_DOWNLOAD == currAction) {				
				StringBuilder name = new StringBuilder();
				if(fmt== 180){
					name.append(getDefaultMp3Folder());
				}else{
					name.append(getDefaultFolder());
				}
								

				_downloadThumbnail(mVid);
				final String filename = name.append(title).append(postfix).append(ext).toString();
				_downloadVideo(fmt, mVid, filename, null);
			} else if (currAction == ACTION_PLAY){
				String url = fmt_url_list.getProperty(String.valueOf(fmt));
				if (url == null) {
					url = fmt_url_list.getProperty("18");
					if (url == null){
						url = fmt_url_list.getProperty("53");
	 				}
				}
				Intent playerIntent = new Intent(this, VideoPlayer.class);
				playerIntent.putExtra("media", url);
				startActivity(playerIntent);
			}
		}

	}

	/**
	 * Clearing fmt_vid makes the next fetch for any id load its links again.
	 */
	public void refresh(){
		fmt_vid = null;
		mWebView.reload();
	}
	
	/**
	 * Clearing fmt_vid makes the next fetch load fresh links; the web tab is shown before the
	 * localised mobile home loads.
	 */
	public void home(){
		fmt_vid = null;
		if(status != STATUS_WEBVIEW){
			changeView(STATUS_WEBVIEW);
			status = STATUS_WEBVIEW;			
		}
		mWebView.loadUrl("http://m.youtube.com/index?"+ getLocaleParam());
	}
	
	@Override
	public boolean onSearchRequested() {
		startSearch(null, false, null, false);		
		return true;
	}
	
	public void doSearch(String query){
		if (pref.getBoolean("pref_save_search_history", true)) {
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, "me.quavato.keywords",	SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
			suggestions.saveRecentQuery(query, null);
		}
		
		String url = "http://m.youtube.com/#/results?q=" + URLEncoder.encode(query);
			
		if(!url.equals(mLastQuery) || mWebView.getUrl() == null || !mWebView.getUrl().equals(url) ){
			mWebView.loadUrl(url);
			mLastQuery = url;
		}
	}

	/**
	 * Stores the row index in curr_idx, then lets the user play that row as video or as audio
	 * through the handler.
	 */
	protected void onPlayList(final int contextItemID) {

		this.curr_idx = contextItemID;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.dialog_text_video_audio).setCancelable(true);

		builder.setPositiveButton(R.string.button_video,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
						dialog.dismiss();
						sendMessage(H_PLAY_VIDEO);
					}
				});

		builder.setNegativeButton(R.string.button_audio,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
						dialog.dismiss();
						sendMessage(H_PLAY_AUDIO);
					}
				});

		builder.show();

	}

	/**
	 * Finds the index of pref_location, or of the device country when none is stored, in
	 * locationValues, for the check mark in the locale dialog. It returns 0 when there is no
	 * match.
	 */
	private int getCurrLocationPosition(){
		String currLocation = pref.getString("pref_location", "");
		if(TextUtils.isEmpty(currLocation)){
			currLocation = getResources().getConfiguration().locale.getCountry().toUpperCase();
		}
		for(int i=0;i<locationValues.length;i++){
			if(locationValues[i].equals(currLocation)){
				return i;
			}
		}	
		
		return 0;

	}

	/**
	 * Parallel arrays filled from resources in onCreate. Row i of locations is the label for row i
	 * of locationValues, so the two must keep the same order.
	 */
	private String[] locations = new String[] {};
	private String[] locationValues = new String[] {};
	/**
	 * Choice made in the action dialog. It decides whether the format menu offers play or download
	 * formats, and what picking one of them does.
	 */
	private int currAction = ACTION_PLAY;
	
	
	/**
	 * Each dialog is built once per id by the activity's managed dialogs, and onPrepareDialog
	 * updates it before each show. Picking a locale stores pref_location and sends a CHANGE_CONFIG
	 * intent to this activity, which onResume handles by going home. In the action dialog, share
	 * opens the share chooser and the other rows open the format menu.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_LOCALE:							
				LayoutInflater inflater = LayoutInflater.from(this);
				View layout = inflater.inflate(R.layout.locale, null);
				ListView listView = (ListView)layout.findViewById(R.id.locale_list);

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, locations);
				listView.setAdapter(adapter);
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					

				listView.setItemChecked(getCurrLocationPosition(), true);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){					
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						String locationValue = locationValues[position];
						SharedPreferences.Editor editor = pref.edit();
						editor.putString("pref_location", locationValue);					
						editor.commit();
						Intent intent = new Intent(X1.this, X1.class);
						intent.setAction("me.quavato.CHANGE_CONFIG");
						intent.putExtra("key", "pref_location"); 
						startActivity(intent);						
						dismissDialog(DIALOG_LOCALE);						
					}});
				
				
				dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_dialog_menu_generic)
				.setTitle(R.string.select_locale)
											
				.setView(layout)							

				.create(); 								
				break;
			case DIALOG_ACTION:				
				
				Drawable ico;
				// The title falls back to "YouTube". The thumbnail is loaded on the calling
				// thread, and the generic video icon is used when that throws.
				if(title == null){
					title = "YouTube";
				}
				
				try{				
					ico = AsyncImageLoader.loadImageFromUrl(getDefaultThumbnail(mVid));
				}catch(Exception e){
					e.printStackTrace();
					ico = getResources().getDrawable(R.drawable.video);					
				}	
				
				dialog = new AlertDialog.Builder(this)
				.setIcon(ico)
				.setTitle(title)
				.setItems(R.array.video_action, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						X1.this.currAction = which;
						if(ACTION_SHARE == which){
							share();
						}else{
							_showContextMenu();							
						}
						dismissDialog(DIALOG_ACTION);						
					}}				
				)			
				.create();				
	      break;			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}	

	protected void parseContentURL(String content) {
		String url;
		String fmtNo;

		while (true) {
			int pos = content.indexOf(STREAMURL_PREFIX);

			if (pos == -1) {
				return;
			}
			pos = pos + STREAMURL_PREFIX_LEN;

			content = content.substring(pos);
			pos = content.indexOf('\"');
			String tmp = content.substring(0, pos).replace("\\u0026", "&");
			url = tmp;

			pos = tmp.indexOf("itag=") + 5;

			tmp = tmp.substring(pos);
			pos = tmp.indexOf('&');
			if (pos == -1) {
				continue;
			}
			fmtNo = tmp.substring(0, pos);
			if (url.startsWith("http") && (fmtNo.equals("17") || fmtNo.equals("36"))) {
				break;
			}
		}
		fmt_url_list.setProperty(fmtNo, url.replace("\\", ""));
	}

	/**
	 * Opens a local file. A path ending in .flv goes to any app for application/flv and is retried
	 * as video/mp4 when that fails to start. The type audio/mp3 goes to any app for that type, and
	 * everything else plays in VideoPlayer. The extension is checked before the type.
	 */
	protected void play(String url, String type) {
		try{
		if (url.endsWith(".flv")) {
			String flvType = "application/flv";
			Intent myIntent = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.parse("file://" + url);
			myIntent.setDataAndType(uri, flvType);
			try {				
				startActivity(myIntent);
			} catch (Exception e) {
				e.printStackTrace();
				myIntent.setDataAndType(uri, "video/mp4");				
				startActivity(myIntent);
			}

		} else if (type.equals("audio/mp3")) {
			Intent myIntent = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.parse("file://" + url);
			myIntent.setDataAndType(uri, type);
			startActivity(myIntent);

		} else {
			Intent playerIntent = new Intent(this, VideoPlayer.class);
			playerIntent
					.putExtra("media", url);
			startActivity(playerIntent);
		}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	public void report(String msg, String vid) {
		msg = "code=001" + "&tube_ver=" + currVersion + "&model="
				+ Build.MODEL + "&version=" + mAndroidVersion + "&msg=" + msg
				+ "&vid=" + vid;

		String url = reportUrl + "?" + msg;
	}

	/**
	 * filePath carries curr_idx from the handler, and DownloadDialog receives it as item_index.
	 */
	protected void saveMP3(final int filePath) {
		final Intent intent = new Intent(this, DownloadDialog.class);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String msg = getString(R.string.warning_mp3);
		builder.setMessage(msg).setCancelable(true);
		builder.setPositiveButton(R.string.button_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						intent.setAction("me.quavato.DownloadDialog.SAVE_MP3_FROM_LIST");
						intent.putExtra("item_index", filePath);
						startActivity(intent);
					}
				});

		builder.setNegativeButton(R.string.button_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		builder.show();
	}

	/**
	 * Every command goes through the one Handler, which is created with the activity on the UI
	 * thread, so the command runs there whichever thread posts it. The command code goes in "cmd"
	 * and an optional string in "msg".
	 */
	public void sendMessage(int what) {
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("cmd", what);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	public void sendMessage(int what, String vid) {
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("cmd", what);
		b.putString("msg", vid);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	public void sendMessage(int what, String vid, String fmt, String path) {
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("cmd", what);
		b.putString("vid", vid);
		b.putString("fmt", fmt);
		b.putString("path", path);
		msg.setData(b);
		handler.sendMessage(msg);
	}


	/**
	 * Runs only with the custom title feature: the two strings go into the left and right title
	 * texts, and the title progress bar is found here and hidden. Without the feature,
	 * titleProgressBar stays null and the web client uses the wait dialog instead.
	 */
	public void setTitle(String version1, String version2) {
		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
			TextView titleTvLeft = (TextView) findViewById(R.id.titleTvLeft);
			TextView titleTvRight = (TextView) findViewById(R.id.titleTvRight);
			titleTvLeft.setText(version1);
			titleTvRight.setText(version2);

			titleProgressBar = (ProgressBar) findViewById(R.id.leadProgressBar);
			titleProgressBar.setVisibility(View.INVISIBLE);
		}

	}

	protected void share() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialog_share_title));
		builder.setItems(R.array.share, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String shareTextLabel = getResources().getStringArray(R.array.share)[which];
				String subject = getResources().getStringArray(R.array.share_subject)[which];
				String shareText = getResources().getStringArray(R.array.share_text)[which];
				
				if(which == 0){
					if (mVid == null){
						toastMessage(getString(R.string.toast_vid_invalid));
						return;
					}else{
						String url = "http://youtu.be/" + mVid;
						shareText = shareText.replace("[URL]", url);
					}					
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(Intent.createChooser(intent, shareTextLabel));
			}
		}).show();		
	}

	
	/**
	 * Shown from onCreate on US devices until no_again_fix_location is set. Both buttons honour
	 * the checkbox, and the second one also opens Setting.
	 */
	private void	showFixSearch() {		
		try{			
			if (!pref.getBoolean("no_again_fix_location",false)) {
				final Dialog dlg = new Dialog(this);
				dlg.setContentView(R.layout.dlg_inform2);
				dlg.setTitle(getString(R.string.pref_fix_search_title));
				TextView text = (TextView) dlg.findViewById(R.id.tv_infrom);
				text.setText(R.string.dialog_fix_search_summary);

				Button button = (Button) dlg.findViewById(R.id.btn_infrom_ok);
				button.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						CheckBox checkbox = (CheckBox) dlg.findViewById(R.id.cb_no_again);
						if (checkbox.isChecked()) {
							SharedPreferences.Editor editor = pref.edit();
							editor.putBoolean("no_again_fix_location", true);
							editor.commit();
						}
						dlg.dismiss();
					}
				});
				button = (Button) dlg.findViewById(R.id.btn_infrom_more);
				button.setOnClickListener(new android.view.View.OnClickListener() {
						public void onClick(View v) {
							CheckBox checkbox = (CheckBox) dlg
									.findViewById(R.id.cb_no_again);
							if (checkbox.isChecked()) {
								SharedPreferences.Editor editor = pref.edit();
								editor.putBoolean("no_again_fix_location", true);
								editor.commit();
							}
							Intent intent = new Intent(X1.this, Setting.class);
							startActivity(intent);
							dlg.dismiss();
						}
					});
				
				dlg.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The toast is posted to the UI thread, so this can be called from any thread.
	 */
	public void toastMessage(String msg) {
		final Context context = getApplicationContext();
		final String message = msg;
		runOnUiThread(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

	
	/**
	 * Refreshes the statuses and builds the adapter off the UI thread, registers the adapter and
	 * this activity with the service, then sets the adapter on the list on the UI thread. The
	 * adapter holds the service's own list, so changes made by the service appear after
	 * notifyDataSetChanged.
	 */
	public void updateList() {
		Thread t = new Thread() {
			public void run() {
				downloader.updateVideoListStatus();

				Context context = getApplicationContext();
				ArrayList<DownloadData> downloadData = (ArrayList<DownloadData>) downloader.getVideoList();

				mArrayAdapter = new DownloadDataAdapter(context, R.layout.list_row, downloadData);
				downloader.setArrayAdapter(mArrayAdapter);
				setDownloadChangeListener(downloader);

				runOnUiThread(new Runnable() {
					public void run() {
						mListView.setAdapter(mArrayAdapter);
					}
				});
			}
		};
		t.start();
	}

	/**
	 * Builds the format menu from fmt_url_list, and adds nothing before links are loaded. Play
	 * mode offers only the small 3GP and the mid MP4. Download mode lists formats from largest to
	 * smallest, with 52 and 53 in place of 17 and 18 when those are missing, and the FLV formats
	 * only above version 2.1. The MP3 item always comes last.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {		
		if (fmt_url_list == null || fmt_url_list.size() == 0) {
			// video links are not loaded yet
		}else{
			List<FormatType> fmtList = new ArrayList<FormatType>();

			if(currAction == ACTION_PLAY){
				if (fmt_url_list.containsKey("17")) {
					fmtList.add(new FormatType(17, "3GP Low Quality(174x144)", 174, 144));
				} else {
					if (fmt_url_list.containsKey("52")) {
						fmtList.add(new FormatType(52, "3GP Low Quality(174x144)", 174, 144));
					} 
				}
				
				
				if (fmt_url_list.containsKey("18")) {
					fmtList.add(new FormatType(18, "MP4 Mid Quality(640x360)", 640,360));
				} else {
					if (fmt_url_list.containsKey("53")) {
						fmtList.add(new FormatType(53,"MP4 Mid Quality(640x360)", 640,360));
					}
				}		
				
				
			}else if (ACTION_DOWNLOAD == currAction) {
				// 1080P
				if (fmt_url_list.containsKey("37")) {
					fmtList.add(new FormatType(37, "MP4 Full Quality(1920x1080)",1920, 1080));
				}
				
				// 720P
				if (fmt_url_list.containsKey("22")) {
					fmtList.add(new FormatType(22, "MP4 High Quality(1280x720)",1280, 720));
				}

				if (fmt_url_list.containsKey("18")) {
					fmtList.add(new FormatType(18, "MP4 Mid Quality(640x360)", 640,360));
				} else {
					if (fmt_url_list.containsKey("53")) {
						fmtList.add(new FormatType(53,"MP4 Mid Quality(640x360)", 640,360));
					}
				}

				if (fmt_url_list.containsKey("36")) {
					fmtList.add(new FormatType(36, "MP4 Low Quality(320x240)", 320,240));
				}

				if (fmt_url_list.containsKey("17")) {
					fmtList.add(new FormatType(17, "3GP Low Quality(174x144)", 174, 144));
				} else {
					if (fmt_url_list.containsKey("52")) {
						fmtList.add(new FormatType(52, "3GP Low Quality(174x144)", 174, 144));
					} 
				}
				
				if (mAndroidVersion > 2.1) {
					if (fmt_url_list.containsKey("35")) {
						fmtList.add(new FormatType(35, "FLV Mid Quality 1(864x480)", 864, 480));
					}
					
					if (fmt_url_list.containsKey("34")) {
						fmtList.add(new FormatType(34, "FLV Mid Quality 2(640x360)", 640, 360));
					}

					if (fmt_url_list.containsKey("5")) {
						fmtList.add(new FormatType(5, "FLV Low Quality(400x240)", 400, 240));
					}
				}
			}
			

			fmtList.add(new FormatType(180, getString(R.string.menu_download_mp3), 10000, 10000));

			for (FormatType format : fmtList) {
				// check receives screenHeight as the width and screenWidth as the height. On a
				// 480x800 portrait screen it gets 800 and 480, so format 18 at 640x360 fits but 22
				// at 1280x720 does not. The first fitting entry is added once more on top as
				// "Recommended", and the MP3 entry's 10000x10000 keeps it from being recommended.
				if (format.check(screenHeight, screenWidth)) {
					menu.add(0, format._fmt, 0,"Recommended (" + format._width + "x"+ format._height + ")");
					break;
				}
			}
			for (FormatType format : fmtList) {
				menu.add(0, format._fmt, 0, format._title);
			}
			super.onCreateContextMenu(menu, v, menuInfo);
		}

	}

	
	
	@Override
	protected void onDestroy() {
		try{
			unbindService();			
		}catch(Exception e){
			e.printStackTrace();
		}
		isCreated = false;		
		super.onDestroy(); 
	}

	/**
	 * Only PlaylistDialog sets this activity as its dismiss listener, so the cast holds. The
	 * entered name and the audio or video radio button decide the play-queue file.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		PlaylistDialog playlistdialog = (PlaylistDialog) dialog;
		String name = playlistdialog.getFileName();
		RadioGroup group = (RadioGroup) playlistdialog
				.findViewById(R.id.rgPlaylistType);
		
		int playListType = PLAYQ_TYPE_VIDEO;
		if(group.getCheckedRadioButtonId() == R.id.playlist_radio_audio){
			playListType = PLAYQ_TYPE_AUDIO;
		}
		makePlayQueue(playListType, name);
	}

	/**
	 * Called by the service. The list refresh is posted through the handler.
	 */
	@Override
	public void onDownloadChanged(int status, DownloadData data) {
		sendMessage(H_LIST_CHANGED, data.vid);		
	}

	/**
	 * Back goes back in web history when it can, and from the list it returns to the web tab. With
	 * no history left and download threads present, the task moves to the background and the key
	 * still reaches the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			if(status == STATUS_WEBVIEW){
				if(mWebView.canGoBack()){
					mWebView.goBack(); 	
					return true;
				}else if(downloader != null){
					if(downloader.mThreadArray.size() != 0)
					{       
						moveTaskToBack(true);
					}	
				}
							
			}else{
				changeView(STATUS_WEBVIEW);				
				return true;
			}
			
			
		}
		return super.onKeyDown(keyCode, event);
	}
	
    /**
     * Replaces the stored intent so that onResume, which reads getIntent, handles the new action.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        super.onNewIntent(intent);
    }


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DOWNLOAD: {			
			if (mVid != null) {
				sendMessage(H_FETCH_VIDEO, mVid);
			}
			return true;
		}
		case MENU_HOME: {
			if (pref.getBoolean("pref_offline_home", false)) {
				mWebView.loadUrl(WEBSITE_HOME);
				changeView(STATUS_WEBVIEW);
			} else {
				home();
			}

			return true;
		}
		
		case MENU_LOCALE:{
			showDialog(DIALOG_LOCALE);					
			changeView(STATUS_WEBVIEW);
			return true;
		}
		
		case MENU_LIST: {
			if (mListView.getAdapter() == null) {
				String msg = getString(R.string.toast_wait_initList);
				toastMessage(msg);
			} else {
				changeView(STATUS_LISTVIEW);
			}
			return true;
		}
		case MENU_PREF: {
			Intent intent = new Intent(this, Setting.class);
			startActivity(intent);
			return true;

		}
		case MENU_SHARE: {
			share();
			break;
		}
		case MENU_WEB: {
			changeView(STATUS_WEBVIEW);
			return true;
		}
		case MENU_EXIT: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dialog_exit).setCancelable(true);
			builder.setPositiveButton(R.string.button_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {							
							dialog.dismiss();
							mExit = true;
							finish();							
						}
					});

			builder.setNegativeButton(R.string.button_no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							
							dialog.dismiss();
						}
					});

			builder.show();
			return true;
		}
		case MENU_HELP: {
			String helpUrl = pref.getString("helpUrl", "http://www.app-site.example/get_started.html");
			mWebView.loadUrl(helpUrl);
			changeView(STATUS_WEBVIEW);
			return true;
		}
		case MENU_SEARCH: {			
			onSearchRequested();
			changeView(STATUS_WEBVIEW);
			return true;
		}
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the current URL as lastUrl so that the next cold start reopens it. An exit through
	 * the menu stores an empty string instead, so that start goes home.
	 */
	@Override
	protected void onPause() {
		
		SharedPreferences.Editor editor = pref.edit();
		if (mExit)
		{	
			editor.putString("lastUrl", "");
		}else{
			editor.putString("lastUrl", mWebView.getUrl());
		}
		editor.commit();
		
		super.onPause();
	}

	/**
	 * Rebuilt on each open. Download and share are disabled while no video id is known.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		menu.add(1, MENU_SEARCH, 0, R.string.menu_search).setIcon(R.drawable.ic_menu_search);
		MenuItem downloadMenu = menu.add(1, MENU_DOWNLOAD, 0, R.string.menu_download).setIcon(R.drawable.ic_menu_download);
		if(mVid==null){
			downloadMenu.setEnabled(false);
		}
		menu.add(2, MENU_HOME, 0, R.string.menu_home).setIcon(R.drawable.ic_menu_home);
		menu.add(2, MENU_LOCALE, 0, getString(R.string.menu_locale)).setIcon(R.drawable.ic_menu_locale);
		MenuItem shareItem = menu.add(2, MENU_SHARE, 0, getString(R.string.menu_share)).setIcon(R.drawable.ic_menu_share);
		shareItem.setEnabled(mVid!=null);
		menu.add(2, MENU_PREF, 0, getString(R.string.menu_preferences)).setIcon(R.drawable.ic_menu_setting);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if(dialog != null){
			switch(id){
			case DIALOG_ACTION:
				final AlertDialog alert = (AlertDialog)dialog;
				final String thumbnail = getDefaultThumbnail(mVid);
				// The thumbnail is fetched off the UI thread; the placeholder shows until it arrives.
				alert.setIcon(R.drawable.video);
				new Thread() {
					public void run() {
						final Drawable icon = AsyncImageLoader.loadImageFromUrl(thumbnail);
						runOnUiThread(new Runnable() {
							public void run() {
								alert.setIcon(icon);
							}
						});
					}
				}.start();
				alert.setTitle(title);				
				break;
				
			case DIALOG_LOCALE:
				// The check mark is moved to the current location each time the dialog is shown,
				// since pref_location may have changed since it was built.
				ListView listView = (ListView) dialog.findViewById(R.id.locale_list);	
				listView.setItemChecked(getCurrLocationPosition(), true);
				break;
			default:
				break;
			}
			super.onPrepareDialog(id, dialog);
		}
		
	}
	
	/**
	 * Restores only values that are still empty, so values set since creation win. Format links
	 * come back from the nested bundle written by onSaveInstanceState and replace the table only
	 * when it is empty.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		Object objVid = savedInstanceState.get("me.quavato.vid");
		if(objVid != null && this.mVid == null){ 
			mVid = (String)objVid;
		}
		
		Object objTitle = savedInstanceState.get("me.quavato.title");
		if(objTitle != null && this.title == null){ 
			title = (String)objTitle;
		}
		
		Object objFmtList = savedInstanceState.get("me.quavato.fmtlist");
		if (objFmtList != null && (fmt_url_list == null || fmt_url_list.size()==0)  ) {			
			fmt_url_list = new Properties();			
			Bundle bb = (Bundle)objFmtList;
			Set<String> keys = bb.keySet();			
			for (String key : keys){
				fmt_url_list.put(key, bb.get(key));
			}
		}

		Object objLastUrl = savedInstanceState.get("me.quavato.lasturl");
		if(objLastUrl != null && this.lastUrl == null){ 
			lastUrl = (String)objLastUrl;
		}
	}


	@Override
	protected void onResume() {
		Intent intent = getIntent();
		String action = intent.getAction();
		
		if (action != null && !action.equals(Intent.ACTION_MAIN)) {
			if (action.equals(Intent.ACTION_SEND)) {
				String returnUri = intent.toUri(0);
				String url = "http://m.youtube.com/";
				
				returnUri = URLDecoder.decode(returnUri);

				int pos = returnUri.indexOf("v=");
				
				if (pos != -1) {
					returnUri = returnUri.substring(pos + 2);
					pos = returnUri.indexOf("&");
					if (pos != -1) {
						final String vid = returnUri.substring(0, pos);
						fetchVideoInfo(vid, H_SHOW_DIALOG_ACTION);
						StringBuilder sb = new StringBuilder(url);
						sb.append("#/watch?v=").append(vid).append("&");
						sb.append(getLocaleParam());
						url = sb.toString();
					}else{
						StringBuilder sb = new StringBuilder(url);						
						sb.append("?").append(getLocaleParam());
						url = sb.toString();
					}
					

				}
				intent.setAction(null);
				mWebView.loadUrl(url);
			} else if (action.equals("me.quavato.SHOW_LIST")) {
				changeView(STATUS_LISTVIEW);
			} else if (action.equals("me.quavato.PlayVideo")) {								
				changeView(STATUS_LISTVIEW);
				Intent videoIntent = new Intent(this, VideoPlayer.class);

				Bundle bb = this.getIntent().getExtras();
				if (bb != null) {
					String media = bb.getString("media");
					videoIntent.putExtra("media", media);
					startActivity(videoIntent);
				}
			}else if(action.equals("me.quavato.CHANGE_CONFIG")){
				// key names the preference that Setting changed. Browser mode reapplies the user
				// agent, the overlay menu shows or hides the buttons, language or location reloads
				// home, and any other key reloads the page.
				String key = intent.getStringExtra("key");
				
				if(key != null){
					if(key.equals("pref_alt_browser_mode")){
						changeBrowserMode();
					}else if(key.equals("pref_overlay_menu")){						
						isOverlayMenu = pref.getBoolean("pref_overlay_menu", true);														
						if(isOverlayMenu){
							mSearchButton.setVisibility(View.VISIBLE);
							mRefreshButton.setVisibility(View.VISIBLE);
							mHomeButton.setVisibility(View.VISIBLE);							
							if(mVid != null){
								mDownloadButton.setVisibility(View.VISIBLE);
							}								
						}else{
							mSearchButton.setVisibility(View.GONE);
							mRefreshButton.setVisibility(View.GONE);
							mHomeButton.setVisibility(View.GONE);
							mDownloadButton.setVisibility(View.GONE);
							
						}	
					}else if (key.equals("pref_language") || key.equals("pref_location")){
						home();
					}else {
						refresh();
					}
				}				
			}else if (action.equals("me.quavato.CLEAR_CACHE")){
				clearCache();
				String msg = getString(R.string.toast_clear_cache);
				toastMessage(msg);				
			}else if (action.equals("me.quavato.FIX_SEARCH")){
				// Loads the CA site selector with selectCountryFlag set, so that onPageFinished
				// goes home after it, and stores CA as the location.
				selectCountryFlag = true;
				mWebView.loadUrl("http://m.youtube.com/select_site?gl=CA");
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("no_again_fix_location", true);
				editor.putString("pref_location", "CA");	
				editor.commit();
			}else if (action.equals("me.quavato.TOAST_MESSAGE")) {
						toastMessage(intent.getStringExtra("msg"));
			}else if (action.equals("me.quavato.SET_LIST_ADAPTER")) {
				mListView.setAdapter(mArrayAdapter);
			}else if (action.equals("android.intent.action.SEARCH")){
				doSearch(getIntent().getStringExtra("query"));
			}else {
				// Any other action, such as a VIEW intent, triggers a config check and loads the
				// intent's data when it is an http or https URL.
				sendMessage(H_CHECK_CONFIG);
				String dataUrl = intent.getDataString();
				if (isWebUrl(dataUrl)) {
					mWebView.loadUrl(dataUrl);
				}

				if (status != STATUS_WEBVIEW) {
					changeView(STATUS_WEBVIEW);
				}
			}
		}
		
		intent.setAction(null);
		super.onResume();
	}
	
	/**
	 * True only for a non-null URL whose scheme is http or https in any letter case.
	 */
	private static boolean isWebUrl(String url) {
		if (url == null) {
			return false;
		}
		String scheme = Uri.parse(url).getScheme();
		return scheme != null
				&& (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
	}

	/**
	 * The link table is copied key by key into a nested bundle, and onRestoreInstanceState reads
	 * it back from there.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mVid != null){
			outState.putString("me.quavato.vid", mVid);
		}
		if(title != null){
			outState.putString("me.quavato.title", title);
		}
		
		if(fmt_url_list != null){
			Bundle bb = new Bundle();			
			Enumeration<?> keys = fmt_url_list.propertyNames();
			while(keys.hasMoreElements()){ 
				String key = (String)keys.nextElement();
				String value = fmt_url_list.getProperty(key);
				bb.putString(key, value);
			}			
			outState.putBundle("me.quavato.fmtlist", bb);
		}

		
		if(lastUrl != null){
			outState.putString("me.quavato.lasturl", lastUrl);
						
		}
	}
	

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * One row of the format menu: the item id, its label and the frame size the format needs.
	 * check is true when the given size is at least as large in both directions.
	 */
	public class FormatType {
		int _fmt;
		String _title;
		int _width;
		int _height;

		public FormatType(int fmt, String title, int width, int height) {
			this._fmt = fmt;
			this._title = title;
			this._width = width;
			this._height = height;
		}

		public boolean check(int width, int height) {
			return (width >= _width && height >= _height);
		}
	}

	/**
	 * The whole body runs only while isCreated is false. The order matters. The window feature is
	 * requested before getTabHost inflates any content. pref is loaded before the user agent and
	 * overlay settings read it. The list listeners are set before the service can deliver an
	 * adapter. The first page loads only after the web client is installed, so that its start is
	 * tracked.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (!isCreated) {
		
			super.onCreate(savedInstanceState);

			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();

			try {
				PackageManager packageManager = getPackageManager();
				currVersion = packageManager.getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				currVersion = "1.0";
			}

			// customTitleSupported decides for the whole session whether loading shows in the
			// title bar or as a dialog.
			customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);			
						
			if (!customTitleSupported) {
				setTitle(getString(R.string.app_name) +" ver." + currVersion);
			}
			
			try{				
				if (!CookieManager.getInstance().acceptCookie()){
					Log.i(TAG, "WARNING: Change to acceptCookie");
					CookieManager.getInstance().setAcceptCookie(true);
				}
					
			}catch(Exception e){
				e.printStackTrace();
			}

			mAndroidVersion = Util.getVersion();
			pref = PreferenceManager.getDefaultSharedPreferences(this);
			mAltBrowserMode = pref.getBoolean("pref_alt_browser_mode", false);
			
			locations = getResources().getStringArray(R.array.location);
			locationValues = getResources().getStringArray(R.array.location_values);
			
			// add shortcut
			if (!pref.getBoolean("com.tube6x.shortcut.create", false)) {
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("com.tube6x.shortcut.create", true);
				editor.commit();
				createShortCut();				
			}
		
			// fix search problem
			String country = getResources().getConfiguration().locale.getCountry().toLowerCase();
			
			// Devices set to the US get the country-fix notice until the user opts out.
			if (!pref.getBoolean("no_again_fix_location", false)
					&& country.equals("us")) {
					sendMessage(H_FIX_SEARCH);
			} 
			
			TAB_DOWNLOAD = getString(R.string.tab_download);
			TAB_YOUTUBE = getString(R.string.tab_youtube);
			// The two tabs hold the web layout and the list layout from R.layout.x. Switching tabs
			// by hand updates status through the listener.
			if (tabHost == null) {
				tabHost = getTabHost();
				LayoutInflater.from(this).inflate(R.layout.x,
						tabHost.getTabContentView(), true);

				tabHost.addTab(tabHost.newTabSpec(TAB_YOUTUBE)
						.setIndicator(TAB_YOUTUBE,
								getResources().getDrawable(R.drawable.t_youtube))
						.setContent(R.id.webview_layout));
				tabHost.addTab(tabHost.newTabSpec(TAB_DOWNLOAD)
						.setIndicator(TAB_DOWNLOAD,
								getResources().getDrawable(R.drawable.t_download))
						.setContent(R.id.list_layout));

				tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
					@Override
					public void onTabChanged(String tabId) {
						if (tabId.equals(TAB_YOUTUBE)) {
							status = STATUS_WEBVIEW;
						} else {
							status = STATUS_LISTVIEW;
						}

					}
				});
			}

			
			try{
				setTitle(getString(R.string.app_name), currVersion);
			}catch(Exception e){
				e.printStackTrace();
			}

			mWebView = (WebView) findViewById(R.id.webview);
			mWebViewLayout = (RelativeLayout) findViewById(R.id.webview_layout);

			mListView = (ListView) findViewById(R.id.listview);

			mListLayout = (RelativeLayout) findViewById(R.id.list_layout);
			
			mAdMobView = (AdView) findViewById(R.id.ad);
			
			mSearchButton = (ImageButton) findViewById(R.id.button_overlay_search);	
			mSearchButton.setAlpha(180);
			mDownloadButton = (ImageButton) findViewById(R.id.button_overlay_download);
			mDownloadButton.setAlpha(180);
			mHomeButton = (ImageButton) findViewById(R.id.button_overlay_home);
			mHomeButton.setAlpha(180);
			mRefreshButton = (ImageButton) findViewById(R.id.button_overlay_refresh);
			mRefreshButton.setAlpha(180);
			
			// Posts H_FETCH_VIDEO with no id, and the handler uses mVid.
			mDownloadButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					sendMessage(H_FETCH_VIDEO);
					
				}});			
			
			// The refresh button clears every cache and all cookies before reloading, not just the
			// page.
			mRefreshButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					clearCache();
				}}
			);
			
			mHomeButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					home();
				}});
			
			
			mSearchButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					onSearchRequested();					
				}}
			);
						
			isOverlayMenu = pref.getBoolean("pref_overlay_menu", true);
			if(isOverlayMenu){
				mSearchButton.setVisibility(View.VISIBLE);
				mRefreshButton.setVisibility(View.VISIBLE);
				mHomeButton.setVisibility(View.VISIBLE);
				
				if(mVid != null){
					mDownloadButton.setVisibility(View.VISIBLE);
				}
				
			}
			
			
			mStatWebView = (WebView) findViewById(R.id.statwebview);
			mStatWebView.setVisibility(View.GONE);

			WebSettings webSettings = mStatWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);

			String defaultUA = mWebView.getSettings().getUserAgentString();
			String defaultLang = Util.getLangFromUserAgentString(defaultUA);

			locale = pref.getString("pref_language", defaultLang);

			// A pref_language other than "default" is written into the WebView user agent in place
			// of the language that the default agent carries.
			if (locale.equals("default")) {
				locale = defaultLang;
			} else {
				defaultUA = defaultUA.replace(defaultLang, locale);
				mWebView.getSettings().setUserAgentString(defaultUA);
			}

			// With pref_alt_browser_mode on, the first page already loads with the desktop agent.
			if (mAltBrowserMode) {
				changeBrowserMode();
			}

			initListView();

			// The playlist button starts picking rows in the list; pressed again it makes the
			// playlist from the picked paths. Cancel drops the picks.
			mButtonPlaylist = (Button) findViewById(R.id.button_playlist);
			mButtonPlaylistCancel = (Button) findViewById(R.id.button_playlist_cancel);
			mButtonPlaylist.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (mPlaylistMode.equals("list")) {
						mPlaylistMode = "pick";
						mPlaylistPickedItems = "";
						mButtonPlaylistCancel.setVisibility(View.VISIBLE);
						mButtonPlaylist.setText(R.string.button_playlist_picker);
					} else {
						sendMessage(H_MAKE_PLAYLIST, mPlaylistPickedItems);
						mButtonPlaylistCancel.performClick();
					}
				}});
			mButtonPlaylistCancel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					mPlaylistMode = "list";
					mPlaylistPickedItems = "";
					for (DownloadData data : downloader.getVideoList()) {
						data.selected = false;
					}
					mArrayAdapter.notifyDataSetChanged();
					mButtonPlaylistCancel.setVisibility(View.GONE);
					mButtonPlaylist.setText(R.string.button_playlist);
				}});
			
			if (mHttpClient == null) {
				mHttpClient = HttpClient.getClient(HttpClient.TYPE_FIREFOX, null);
			}

			if (mChromeClient == null) {
				mChromeClient = HttpClient.getClient(HttpClient.TYPE_WEBKIT_ANDROID, null);
			}


			if (mYouTubeClient == null) {
				mYouTubeClient = HttpClient.getClient(HttpClient.TYPE_YOUTUBE, null);
			}



			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setPluginsEnabled(true);
			mWebView.setWebViewClient(new TubeXWebViewClient());

			
			// Only a launcher start picks the first page: the offline home when pref_offline_home
			// is on or there is no network, otherwise lastUrl, otherwise home(). A search start
			// runs the query, and other actions are handled in onResume.
			String action = getIntent().getAction();
			if(action == null || action.equals(Intent.ACTION_MAIN) ){
				
				if(pref.getBoolean("pref_offline_home", false)){
					mWebView.loadUrl(WEBSITE_HOME);
					changeView(STATUS_WEBVIEW);				
				}else{
					try{
						if(!Util.isConnected(this)){
							mWebView.loadUrl(WEBSITE_HOME); 
						}else{
							String lastUrl = pref.getString("lastUrl", "");
							if (lastUrl.length() != 0){
								mWebView.loadUrl(lastUrl);			
							}else{							
								home();
							}		
						}
					}catch(Exception e){
						e.printStackTrace();
						mWebView.loadUrl(WEBSITE_HOME);
					}
				}
			}else if ("android.intent.action.SEARCH".equals(action) ){
				doSearch(getIntent().getStringExtra("query"));
			}

			// The web view's context menu is the format menu. mPageCount starts at 0 so that the
			// first finished page posts a config check.
			registerForContextMenu(mWebView);

			bindService();
			isCreated = true;
			mPageCount = 0;
			mExit = false;
		}
	}
	
	protected String preloadUrl;
	/**
	 * Set by checkConfig from stat.downloadUrl plus "?ver=<currVersion>".
	 */
	private String dlstatUrl;
	/**
	 * Set by the FIX_SEARCH action and cleared by onPageFinished once the CA selector has loaded.
	 */
	private boolean selectCountryFlag;
	/**
	 * List adapter over the service's DownloadData list, shared by reference. Automatic notify is
	 * off, so callers refresh the list with notifyDataSetChanged. add, insert and remove log
	 * failures instead of throwing them.
	 */
	public class DownloadDataAdapter extends ArrayAdapter<DownloadData> {
		private ArrayList<DownloadData> items;
		final int COLOR_DOWNLOADING = Color.YELLOW;
		final int COLOR_PAUSE = Color.GRAY;
		final int COLOR_COMPLETE = Color.WHITE;

		public DownloadDataAdapter(Context context, int textViewResourceId,
			ArrayList<DownloadData> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			setNotifyOnChange(false);

		}
		
		public ArrayList<DownloadData> getItems(){
			return items;
		}
		
		@Override
		public void add(DownloadData object) {
			// Notify is turned off again on each add, because ArrayAdapter turns it back on
			// whenever notifyDataSetChanged is called.
			setNotifyOnChange(false);				
			try {
				super.add(object);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_row, null);

			}
			DownloadData data = items.get(position);
			updateViewContent(data, v);
			return v;
		}


		/**
		 * Colours and labels a row by its status. Complete shows the finished label and the size,
		 * downloading shows the downloading label, and paused shows "<done>/<total> (<pct>%)". The
		 * percentage is currSize*100/totalSize, or 0 when the total is 0, so 3 MB of 12 MB gives
		 * 25%.
		 */
		public void updateViewContent(DownloadData data, final View view) {
			if (data != null) {
				int statusColor;
				String statusText;
				int percent = 0;
				if (data.totalSize != 0) {
					percent = (int) (data.currSize * 100 / data.totalSize);
				}

				switch (data.status) {
				case DownloadData.STATUS_COMPLETE:
					statusColor = COLOR_COMPLETE;
					statusText = getString(R.string.status_finish) + " "	+ DownloadService.getSizeString(data.currSize);
					break;
				case DownloadData.STATUS_ON_DOWNLOAD:
					statusColor = COLOR_DOWNLOADING;
					statusText = getString(R.string.status_downloading);
					break;
				case DownloadData.STATUS_PAUSED:
					statusColor = COLOR_PAUSE;
					statusText = DownloadService.getSizeString(data.currSize) + "/"
							+ DownloadService.getSizeString(data.totalSize) + " ("
							+ percent + "%)";
					break;
				default:
					statusColor = COLOR_COMPLETE;
					statusText = getString(R.string.status_finish);
					break;
				}

				TextView t = (TextView) view.findViewById(R.id.filename);
				if (t != null) {
					t.setTextColor(statusColor);
					t.setText(data.path);
				}

				t = (TextView) view.findViewById(R.id.desc);
				if (t != null) {
					t.setTextColor(statusColor);
					t.setText(statusText);
				}
				
				// Picked rows get a frame, and 0 clears the background so that a reused view loses
				// it.
				view.setBackgroundResource(data.selected ? R.drawable.frame_gallery_thumb_selected : 0);

				final ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
				// mp3 rows get the music icon. Other rows load <thumb folder><vid> when that file
				// exists, and the generic video icon otherwise.
				if(data.path.endsWith(".mp3")){
					thumbnail.setImageDrawable(getResources().getDrawable(R.drawable.music));
				} else {
					final String thumbFile = getThumbnailPath() + data.vid;
					runOnUiThread(new Runnable() {
						public void run() {
							File file = new File(thumbFile);
							if (file!=null && file.exists()) {
								Drawable d = Drawable.createFromPath(thumbFile);
								thumbnail.setImageDrawable(d);
							} else {
								thumbnail.setImageDrawable(getResources().getDrawable(R.drawable.video));
							}
						}
					});					
				}
			}
		}

		@Override
		public void insert(DownloadData object, int index) {
			try {
				super.insert(object, index);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void remove(DownloadData object) {
			try {
				super.remove(object);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Runs every command posted by sendMessage on the UI thread. Commands that act on a list row
	 * read curr_idx when they run, not when they were posted.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bd = msg.getData();
			String vid;

			switch (bd.getInt("cmd")) {
			case H_SHOW_WAIT_DIALOG:
				_showWaitDialog(bd.getString("msg"), true);
				break;
			case H_HIDE_WAIT_DIALOG:
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				break;
			case H_CHECK_FAKE_VERSION:
				checkFakeVersion();
				break;
			case H_CHECK_OLD_VERSION:
				checkOldVersion();
				break;
			case H_SHOW_CONTEXT_MENU:
				_showContextMenu();
				break;
			case H_TOAST_MESSAGE:
				toastMessage(bd.getString("msg"));
				break;
			case H_CHOOSE_DOWN_STREAM:
				OnChooseDownStream();
				break;
			case H_WARNING_YOUTUBE_ACCOUNT:
				OnWarningYouTubeAccount();
				break;
			case H_CHOOSE_DOWN_LOGIN:
				OnChooseDownLogin();
				break;
			case H_ERROR_LOAD_WEB:
				OnLoadWebViewError();				
				break;
			case H_FETCH_VIDEO:
				// The current page's id wins over the id carried in the message.
				String vid2 = mVid;
				
				if(vid2 == null){
					vid2 = bd.getString("msg");
				}
				if(vid2 != null){
					fetchVideoInfo(vid2, H_SHOW_DIALOG_ACTION);
				} else {
					toastMessage(getString(R.string.toast_vid_fail));
				}
				break;
			case H_PLAY_VIDEO:
				try {
					String path = downloader.getVideoList().get(curr_idx).path;
					if(path.endsWith(".flv")){
						play(path, "video/x-flv");
					}else{
						play(path, "video/*");
					}				
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case H_PLAY_AUDIO:
				try {
					String path = downloader.getVideoList().get(curr_idx).path;
					play(path, "audio/mp3");
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case H_DELETE_FILE:
				// Deletes the file through the service and stops and forgets its thread if it is
				// running. It then removes the block files numbered 1 to connectionNum-1, named
				// <prefix><n>.tbx, and the thumbnail of a non-MP3 row. With 4 connections,
				// <prefix>1.tbx to <prefix>3.tbx are removed. The prefix is computed before the
				// file is deleted.
				try {
					DownloadData data = downloader.getVideoList().get(curr_idx);
					File file = new File(data.path);

					int connectionNum = downloader.getConnectionNumCount();

					String tmpFile = HttpClient.getBreakpointFilePrefix(file, connectionNum);

					downloader.deleteFile(data.path);

					try {
						DownloadService.DownloadThread thread = downloader.getDownloadThread(data.downloadID);
						if (thread != null && thread.isRun) {
							thread.isRun = false;
							downloader.deleteDownload(data.downloadID);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// remove the partial block files
					for (int i = 1; i < connectionNum; i++) {
						try {
							String filename = tmpFile + i + ".tbx";
							File file2 = new File(filename);
							if (file2.exists()) {
								file2.delete();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if (!data.path.endsWith(".mp3")) {
						File thumbfile = new File(getThumbnailPath() + data.vid);

						if (thumbfile.exists()) {
							thumbfile.delete();
						}
					}

					runOnUiThread(new Runnable() {
						public void run() {
							mArrayAdapter.notifyDataSetChanged();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case H_NEW_VERSION:
				showNewVersion();
				break;
			case H_CHECK_CONFIG:
				checkConfig();
				showAdView();
				break;
			case H_FIX_SEARCH:
				showFixSearch();				
				break;
			case H_MAKE_PLAYLIST:
				String playQueueData = bd.getString("msg");
				makePlaylist(playQueueData);
				break;
			case H_RESUME_DOWNLOAD:
				try{					
					DownloadData data = downloader.getVideoList().get(
							curr_idx);
					resumeDownload(data.fmt, data.vid, data.path);
				}catch(Exception e){
					e.printStackTrace();					
				}
				break;
							
			case H_LIST_CHANGED:
				runOnUiThread(new Runnable() {
					public void run() {
						mArrayAdapter.notifyDataSetChanged();
					}
				});
				break;						
			// Finds the row for an id with "&apos;" turned back into a quote. indexOf relies on
			// DownloadData equality and gives -1 when there is no match.
			case H_LIST_CLICK:
				vid = bd.getString("msg");
				vid = vid.replace("&apos;", "'");
				DownloadData data1 = new DownloadData(vid);
				curr_idx = downloader.getVideoList().indexOf(data1);
				break;
			// Clearing isRun asks the download thread to stop, and the row stays in the list.
			case H_STOP_DOWNLOAD:
				try{
					DownloadData data = downloader.getVideoList().get(
							curr_idx);
					DownloadService.DownloadThread thread = downloader.getDownloadThread(data.downloadID);					
					if(thread != null){
						thread.isRun = false;
					}
				}catch(Exception e){
					e.printStackTrace();					
				}
				break;		
			case H_RESUME_DOWNLOAD2:				
				try{
					DownloadData data = downloader.getVideoList().get(
							curr_idx);
					resumeDownload2(data.fmt, data.vid, data.path);
				}catch(Exception e){
					e.printStackTrace();					
				}
				break;		
			case H_NEW_PRODUCT:
				showNewProduct();
				break;
			case H_SHOW_DIALOG_ACTION:
				showDialog(DIALOG_ACTION);
				break;
			case H_WARN_FAST_DOWN:
				showWarnFastDownload();		
				break;
			case H_SHOW_WATCH_DIRECTION:
				// Shows the tap-the-image hint one second later, sleeping on a new thread instead
				// of the UI thread.
				Thread t = new Thread() {
					public void run() {
						try {
							SystemClock.sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						}
						String msg = getString(R.string.toast_click_image);
						toastMessage(msg);
					}
				};
				t.start();

				break;
			case H_SAVE_MP3:
				saveMP3(curr_idx);
				break;
			default:
				break;
			}
		}
	};		

	/**
	 * URL of the last search loaded by doSearch. It is cleared on every page start and on watch
	 * pages.
	 */
	private String mLastQuery;

	/**
	 * Format number, as a string, mapped to a stream URL for the video in fmt_vid.
	 * FetchVideoThread fills it, and it is also restored from saved state.
	 */
	private Properties fmt_url_list;

	/**
	 * Title of the fetched video after adjustTitle, used in download file names and as the action
	 * dialog's title.
	 */
	protected String title;
	
}
