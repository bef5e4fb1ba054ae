/*
 * Small platform queries: the OS release as a number, network state through the connectivity
 * service, whether any activity handles an intent, and a language tag taken from a browser user
 * agent.
 */
package me.quavato.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class Util {
	/**
	 * The platform release as major.minor, e.g. "2.2.1" gives 2.2; 0 when it can't be read.
	 */
	public static double getVersion() {
		// "4" has no minor part and gives 4.0; a release such as "Q" fails parsing and gives 0.
		String[] parts = Build.VERSION.RELEASE.split("\\.");
		try {
			return Double.parseDouble(parts[0] + "." + (parts.length > 1 ? parts[1] : "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean isConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	public static boolean isConnectedWiFi(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service counts as no network, so both connection checks return
		// false.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isIntentAvailable(Context context, Intent intent) {
		return !context.getPackageManager()
				.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/**
	 * The language token inside the agent's parentheses, e.g. "en-us" in
	 * "Mozilla/5.0 (Linux; U; Android 2.2; en-us; Droid Build/FRG22D)". Without one, the
	 * HttpClient language is returned.
	 */
	public static String getLangFromUserAgentString(String userAgent) {
		if (userAgent != null) {
			int start = userAgent.indexOf('(');
			int end = userAgent.indexOf(')', start + 1);
			if (start != -1 && end != -1) {
				for (String token : userAgent.substring(start + 1, end).split(";")) {
					token = token.trim();
					// In the example, "Linux", "U" and "Android 2.2" fail this pattern and "en-us"
					// is the first match; "pt_BR" would match too.
					if (token.matches("[a-zA-Z]{2}([-_][a-zA-Z]{2})?"))
						return token;
				}
			}
		}
		return HttpClient.getLanguage();
	}
}
