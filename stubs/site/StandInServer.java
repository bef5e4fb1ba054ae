/*
 * Stand-in for the video site (www.youtube.com, m.youtube.com, gdata.youtube.com, i1.ytimg.com)
 * and the app's own site (www.app-site.example), which can't be reached here. The app reaches it
 * through the JVM's standard HTTP proxy properties, so its URLs stay as they are; it answers from a
 * folder of files:
 *   <folder>/config            the app site's config text, key=value|key=value
 *   <folder>/<vid>/title       a video's title
 *   <folder>/<vid>/<itag>      its media file for that itag (17, 18, 22, 36 ...; 52 and 53,
 *                              the 3gp and mp4 files, only through the data API)
 *   <folder>/<vid>/thumbnail   its thumbnail, optional
 * Start: java -cp target/classes site.StandInServer <folder> <port>
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class StandInServer {
	private final File root;
	private final HttpServer server;

	public StandInServer(File root, int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (IOException e) {
				// the client closed the connection early, as a part download does
			} finally {
				exchange.close();
			}
		});
	}

	public int start() {
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = new StandInServer(new File(args[0]), Integer.parseInt(args[1])).start();
		System.out.println("Stand-in sites on 127.0.0.1:" + port + "; use -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port);
	}

	private void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
		String path = uri.getPath();
		String vid = param(uri, "v");
		if ("www.app-site.example".equals(host) && path.equals("/check.php")) {
			sendFile(ex, new File(root, "config"), "text/plain");
		} else if ("i1.ytimg.com".equals(host) && path.startsWith("/vi/")) {
			sendFile(ex, new File(new File(root, path.split("/")[2]), "thumbnail"), "image/jpeg");
		} else if ("gdata.youtube.com".equals(host) && path.startsWith("/feeds/api/videos/")) {
			feed(ex, path.substring("/feeds/api/videos/".length()));
		} else if (path.equals("/videoplayback")) {
			media(ex, new File(new File(root, param(uri, "id")), param(uri, "itag")));
		} else if ("www.youtube.com".equals(host) && path.equals("/watch") && video(vid)) {
			watchPage(ex, vid);
		} else if ("m.youtube.com".equals(host) && path.equals("/watch") && video(vid)) {
			mobileData(ex, vid);
		} else {
			send(ex, 404, "text/plain", "not found".getBytes());
		}
	}

	private boolean video(String vid) {
		return vid != null && new File(new File(root, vid), "title").isFile();
	}

	private String title(String vid) throws IOException {
		return new String(Files.readAllBytes(new File(new File(root, vid), "title").toPath()), StandardCharsets.UTF_8).trim();
	}

	/** The itags whose media files the video's folder holds. */
	private List<String> itags(String vid) {
		List<String> itags = new ArrayList<>();
		for (String name : new File(root, vid).list())
			if (name.matches("\\d+"))
				itags.add(name);
		return itags;
	}

	private static String mediaUrl(String vid, String itag) {
		return "http://www.youtube.com/videoplayback?id=" + vid + "&itag=" + itag;
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** The watch page: fmt_list, the title's meta tag and the stream map, each on its own line. */
	private void watchPage(HttpExchange ex, String vid) throws IOException {
		List<String> fmts = new ArrayList<>(), entries = new ArrayList<>();
		for (String itag : itags(vid)) {
			if (itag.equals("52") || itag.equals("53"))
				continue; // the data API's formats
			fmts.add(itag + "/640x360");
			entries.add("url=" + enc(mediaUrl(vid, itag)) + "&quality=medium&itag=" + itag);
		}
		String page = "<html><head>\n<meta name=\"title\" content=\"" + title(vid).replace("&", "&amp;") + "\">\n</head><body>\n"
				+ "<script>var swf = \"fmt_list=" + enc(String.join(",", fmts)) + "&amp;\";</script>\n"
				+ "<script>var map = \"url_encoded_fmt_stream_map=" + enc(String.join(",", entries)) + "&amp;\";</script>\n"
				+ "</body></html>\n";
		send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	/** The mobile site's data: a stream_url entry for each of the itags 17 and 36 present. */
	private void mobileData(HttpExchange ex, String vid) throws IOException {
		StringBuilder sb = new StringBuilder("{\"content\": {\"video\": {\"fmt_stream_map\": [");
		for (String itag : itags(vid)) {
			if (itag.equals("17") || itag.equals("36")) {
				String url = mediaUrl(vid, itag).replace("/", "\\/").replace("&", "\\u0026") + "\\u0026source=m";
				sb.append("{\"itag\": \"").append(itag).append("\", \"stream_url\": \"").append(url).append("\"}, ");
			}
		}
		sb.append("{}]}}}");
		send(ex, 200, "application/json", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The data API's Atom entry: the title, and the 3gp (itag 52) and mp4 (itag 53) links. */
	private void feed(HttpExchange ex, String vid) throws IOException {
		if (!video(vid)) {
			send(ex, 404, "text/plain", "not found".getBytes());
			return;
		}
		StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>"
				+ "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:media='http://search.yahoo.com/mrss/'>");
		sb.append("<title>").append(title(vid).replace("&", "&amp;").replace("<", "&lt;")).append("</title><media:group>");
		for (String itag : itags(vid)) {
			String type = itag.equals("52") ? "video/3gpp" : itag.equals("53") ? "video/mp4" : null;
			if (type != null)
				sb.append("<media:content url='").append(mediaUrl(vid, itag).replace("&", "&amp;")).append("' type='").append(type).append("'/>");
		}
		sb.append("</media:group></entry>");
		send(ex, 200, "application/atom+xml", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A media file, from the start or from a "Range: bytes=N-" offset. */
	private void media(HttpExchange ex, File file) throws IOException {
		if (!file.isFile()) {
			send(ex, 404, "text/plain", "not found".getBytes());
			return;
		}
		long length = file.length(), start = 0;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.matches("bytes=\\d+-")) {
			start = Long.parseLong(range.substring(6, range.length() - 1));
			if (start >= length) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
		}
		ex.getResponseHeaders().set("Content-Type", "video/mp4");
		ex.sendResponseHeaders(start > 0 ? 206 : 200, length - start);
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
			in.seek(start);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		}
	}

	private void sendFile(HttpExchange ex, File file, String type) throws IOException {
		if (file.isFile())
			send(ex, 200, type, Files.readAllBytes(file.toPath()));
		else
			send(ex, 404, "text/plain", "not found".getBytes());
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static String param(URI uri, String name) {
		String query = uri.getRawQuery();
		if (query == null)
			return null;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name))
				return java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
		}
		return null;
	}
}
