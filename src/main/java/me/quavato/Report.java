/*
 * Holds static report settings and turns report calls into a query URL built from the stored base,
 * the app version, the device model and Util.getVersion(). Initialize must run first; until then
 * every report call returns at once.
 */
package me.quavato;

import android.os.Build;
import android.webkit.WebView;

import me.quavato.common.Util;

public class Report {
	private static boolean isInitialized = false;
	private static WebView mWebView;
	private static String reportUrl;
	private static String version;
	
	public static void Initialize(WebView webView, String url, String ver) {
		mWebView = webView;
		reportUrl = url;
		version = ver;
		isInitialized = true;
	}
	
	public static boolean isInitialized() {
		return isInitialized;
	}
	
	public static void report(String query) {
		// Before Initialize there is no reportUrl, so nothing is built.
		if(!isInitialized)
			return;
		try {
			// Builds the report URL; it is not sent anywhere
			StringBuilder url = new StringBuilder(reportUrl);
			// For base B, ver 2 and query code=1&msg=x the text becomes
			// B?tube_ver=2&model=M&version=V&code=1&msg=x.
			url.append("?tube_ver=").append(version).append("&model=");
			url.append(Build.MODEL).append("&version=");
			url.append(Util.getVersion()).append("&");
			url.append(query);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void report(String code, String msg) {
		report("code=" + code + "&msg=" + msg);
	}
	
	public static void report(String code, String msg, String moreData) {
		// moreData must already be key=value pairs; all parts are joined as given, with no
		// encoding.
		report("code=" + code + "&msg=" + msg + "&" + moreData);
	}
}
