/*
 * Fetches a video's feed entry over HttpClient and, in a single pass with a namespace-aware pull
 * parser, copies its title and media links into a VideoInfo. Tags before the first entry are
 * skipped.
 */
package me.quavato.api;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

import me.quavato.common.HttpClient;

/**
 * The video site's data API.
 */
public class XAPI {
	private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";

	/**
	 * Reads the Atom entry of a video: its title and its 3gp and mp4 links. Null when the request
	 * fails or the reply holds no entry.
	 */
	public static VideoInfo getVideoInfo(String vid) {
		try {
			HttpClient client = HttpClient.getClient(HttpClient.TYPE_YOUTUBE, null);
			String data = client.getDataFromUrl("http://gdata.youtube.com/feeds/api/videos/" + vid);
			if (data == null)
				return null;
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new StringReader(data));
			VideoInfo info = null;
			// Each later entry start replaces info, so with several entries the last one is
			// returned.
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				if (e != XmlPullParser.START_TAG)
					continue;
				String name = parser.getName();
				if (name.equals("entry")) {
					info = new VideoInfo();
					info.id = vid;
				} else if (info == null) {
					continue;
				} else if (name.equals("title") && info.title == null) {
					// Only the first title inside the entry is kept; nextText also moves the
					// parser past the title's end tag.
					info.title = parser.nextText();
				} else if (name.equals("content") && MEDIA_NS.equals(parser.getNamespace())) {
					String type = parser.getAttributeValue(null, "type");
					String url = parser.getAttributeValue(null, "url");
					if ("video/3gpp".equals(type))
						info.uri3gp = url;
					else if ("video/mp4".equals(type))
						info.uriMp4 = url;
				}
			}
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
