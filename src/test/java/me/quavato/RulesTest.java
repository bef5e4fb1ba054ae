/*
 * Exercises the app's screenless code under Robolectric, checking each utility's output against
 * worked values. The helper field is the only state shared between tests: close() runs after every
 * test and releases whatever database a test opened. The site-based test starts the local HTTP
 * server through TestApp and stops it in a finally block, so the proxy port is reset even when an
 * assertion fails. The byte-range test reaches into HttpClient by reflection, since calculateRange
 * and the fields it reads and writes are private.
 */
package me.quavato;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Environment;

import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import me.quavato.api.AES;
import me.quavato.api.FileUtil;
import me.quavato.api.FileCommon;
import me.quavato.api.VideoInfo;
import me.quavato.common.HttpClient;
import me.quavato.download.DownloadData;
import me.quavato.download.DownloadDataHelper;
import me.quavato.download.DownloadService;

/** The public calls that need no screen. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * Stays null in tests that open no database; a field rather than a local so close() can still
	 * release it after a failed assertion.
	 */
	private DownloadDataHelper helper;

	@After
	public void close() {
		if (helper != null)
			helper.close();
	}

	/**
	 * Gives two lowercase hex digits per byte; for a Byte argument %x adds 256 to negative values,
	 * so (byte) -1 becomes "ff" rather than a signed number.
	 */
	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	@Test
	public void aesDecryptsWhatJavaxCryptoEncrypts() throws Exception {
		// 16 ASCII bytes make an AES-128 key, passed on as 32 hex digits.
		byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
		// 22 bytes, which PKCS5 padding fills out to two 16-byte blocks, so rijndaelDecrypt
		// receives 64 hex digits.
		byte[] plain = "a secret of twenty-one".getBytes(StandardCharsets.US_ASCII);
		// ECB takes no IV, and doFinal leaves the cipher initialised with the same key, so each of
		// the three doFinal calls below yields the same ciphertext.
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		String out = AES.rijndaelDecrypt(hex(c.doFinal(plain)), hex(key), "ECB");
		// Expected is the plaintext's hex with the padding already stripped; lowercasing lets
		// rijndaelDecrypt answer in either case.
		assertEquals(hex(plain), out.toLowerCase());
		// a key of another size is refused
		assertNull(AES.rijndaelDecrypt(hex(c.doFinal(plain)), "0011", "ECB"));
		// so is the wrong key of the right size, whose padding does not check
		assertNull(AES.rijndaelDecrypt(hex(c.doFinal(plain)), hex("fedcba9876543210".getBytes(StandardCharsets.US_ASCII)), "ECB"));
	}

	@Test
	public void copyGivesItsResultCodes() throws Exception {
		// A fresh temporary folder, so neither a nor b exists when the first copy runs.
		File dir = Files.createTempDirectory("f").toFile();
		String src = dir + "/a", dst = dir + "/b";
		assertEquals(FileUtil.COPY_SOURCE_NOTFOUND, FileUtil.copy(src, dst, true));
		Files.write(new File(src).toPath(), "new".getBytes());
		// The target starts longer than the source, so the final read shows copy replaces the
		// whole file rather than writing over its first bytes.
		Files.write(new File(dst).toPath(), "old and longer".getBytes());
		// The third argument allows overwriting: false with an existing target gives
		// COPY_TARGET_FOUND, true gives COPY_SUCCESS.
		assertEquals(FileUtil.COPY_TARGET_FOUND, FileUtil.copy(src, dst, false));
		assertEquals(FileUtil.COPY_SUCCESS, FileUtil.copy(src, dst, true));
		assertEquals("new", new String(Files.readAllBytes(new File(dst).toPath())));
	}

	@Test
	public void replaceFilenameAndSizeTexts() {
		// Each ':' and '?' becomes '_' while letters and the dot stay; null gives an empty name
		// rather than an exception.
		assertEquals("a_b_.mp4", FileUtil.replaceFilename("a:b?.mp4"));
		assertEquals("", FileUtil.replaceFilename(null));
		// formatSize divides by 1024 per unit and prints two decimals above bytes: 1536 / 1024 =
		// 1.5 gives "1.50KB". A negative size gives a bare "0" with no unit.
		assertEquals("512B", FileCommon.formatSize(512));
		assertEquals("1.50KB", FileCommon.formatSize(1536));
		assertEquals("5.00MB", FileCommon.formatSize(5 * 1024 * 1024));
		assertEquals("0", FileCommon.formatSize(-1));
		// getSizeString prints no fixed decimals: 51200 / 1024 = 50KB, 5242880 / 1048576 = 5MB,
		// and 536870912 / 1073741824 = 0.5GB.
		assertEquals("50KB", DownloadService.getSizeString(51200));
		assertEquals("5MB", DownloadService.getSizeString(5242880));
		assertEquals("0.5GB", DownloadService.getSizeString(536870912));
		// 1536 bytes is 1.5 KB, yet "1KB" is expected, so the fraction is dropped. 2097152 / 1024
		// = 2048 comes back grouped with a comma.
		assertEquals("1KB", DownloadService.getKBString(1536));
		assertEquals("2,048KB", DownloadService.getKBString(2097152));
		// The prefix is the file's folder plus tmp/, then its name, the given number and an
		// underscore. Part files thus sit apart from finished videos, as
		// updateVideoListStatusFollowsTheFolder relies on.
		assertEquals("/sdcard/a/tmp/v.mp4_3_",
				HttpClient.getBreakpointFilePrefix(new File("/sdcard/a/v.mp4"), 3));
	}

	@Test
	public void downloadRecordsAreStored() {
		Context context = RuntimeEnvironment.getApplication();
		helper = new DownloadDataHelper(context);
		// With no rows yet, the last ID is expected to be 135000; the IDs used here continue from
		// it.
		assertEquals(135000, helper.getLastID());
		// Both insert overloads, by fields and by DownloadData, are exercised; the last ID then
		// follows the highest stored, 135002.
		helper.insert(135001, "a.mp4", "/s/a.mp4", "va", 18);
		helper.insert(new DownloadData(135002, "b.mp4", "/s/b.mp4", "vb", 22));
		assertEquals(135002, helper.getLastID());
		// updateTotalSize is keyed by ID while query is keyed by path. The record read back keeps
		// its vid, and props starts at AD_NOT_CLICK.
		helper.updateTotalSize(135001, 777);
		DownloadData a = helper.query("/s/a.mp4");
		assertEquals(777, a.totalSize);
		assertEquals("va", a.vid);
		assertEquals(DownloadDataHelper.AD_NOT_CLICK, a.props);
		assertNull(helper.query("/s/none"));
		// selectAll returns the later record first: b (135002) ahead of a (135001).
		List<DownloadData> all = helper.selectAll();
		assertEquals("/s/b.mp4", all.get(0).path);
		assertEquals("/s/a.mp4", all.get(1).path);
		helper.updateAdClickStatus(135001);
		assertEquals(DownloadDataHelper.AD_CLICKED, helper.query("/s/a.mp4").props);
		// Deleting by ID and deleting by path each remove one row, leaving the table empty.
		helper.delete(135001);
		helper.delete("/s/b.mp4");
		assertTrue(helper.selectAll().isEmpty());
	}

	@Test
	public void parseDataFindsTextBetweenMarkers() throws Exception {
		// Serves video vid1 with a single 10-byte media file for itag 18 and the title Clip.
		TestApp.startSite(new int[] { 18 }, new int[] { 10 });
		try {
			String url = "http://www.youtube.com/watch?v=vid1";
			// The watch page holds <meta name="title" content="Clip">. The start marker ends at
			// the equals sign, so the text up to "> is "Clip, opening quote included.
			assertEquals("\"Clip", HttpClient.getClient(1, null).getParamFromUrl(url, "title\" content=", "\">"));
			// A start marker that never occurs gives null in the single-marker form.
			assertNull(HttpClient.getClient(1, null).getParamFromUrl(url, "no such marker", "&"));
			// Starts and ends are paired by index. fmt_list= finds 18%2F640x360, the URL-encoded
			// 18/640x360 ending before &amp;, and the absent marker leaves null in its slot.
			String[] found = HttpClient.getClient(1, null).getParamFromUrl(url,
					new String[] { "fmt_list=", "missing=" }, new String[] { "&", "&" });
			assertEquals("18%2F640x360", found[0]);
			assertNull(found[1]);
			// For vid none the server finds no title file and answers 404; the array form then
			// returns an empty array, not one null per marker.
			assertEquals(0, HttpClient.getClient(1, null).getParamFromUrl(
					"http://www.youtube.com/watch?v=none", new String[] { "fmt_list=" }, new String[] { "&" }).length);
		} finally {
			TestApp.stopSite();
		}
	}

	/**
	 * Reads and writes HttpClient's private start_byte, content_length and range and calls
	 * calculateRange, all by name. Renaming or retyping any of them fails only at run time. Each
	 * row of the returned array is start byte, end byte and length.
	 */
	private static long[][] ranges(long startByte, int contentLength, int parts) throws Exception {
		HttpClient http = HttpClient.getClient(1, null);
		Field start = HttpClient.class.getDeclaredField("start_byte");
		Field length = HttpClient.class.getDeclaredField("content_length");
		Field range = HttpClient.class.getDeclaredField("range");
		Method calculate = HttpClient.class.getDeclaredMethod("calculateRange", int.class);
		for (AccessibleObject o : new AccessibleObject[] { start, length, range, calculate })
			o.setAccessible(true);
		// Field.set unboxes the Long and Integer given. content_length is what is left to fetch,
		// so start plus length is the file size: 100 + 900 = 1000 below.
		start.set(http, startByte);
		length.set(http, contentLength);
		calculate.invoke(http, parts);
		return (long[][]) range.get(http);
	}

	@Test
	public void calculateRangeSplitsFreshAndResumedFiles() throws Exception {
		// A fresh 1000-byte file in three parts: 1000 / 3 = 333 per part, and the last part takes
		// the remainder, 666 to 1000, which is 334 bytes.
		assertArrayEquals(new long[][] { { 0, 333, 333 }, { 333, 666, 333 }, { 666, 1000, 334 } }, ranges(0, 1000, 3));
		// Resumed at 100 with 900 left, the boundaries stay at 333 and 666 of the whole file; only
		// the first part shrinks, to 233.
		assertArrayEquals(new long[][] { { 100, 333, 233 }, { 333, 666, 333 }, { 666, 1000, 334 } }, ranges(100, 900, 3));
		// Resumed at 600, past the 500 middle of a two-part split, the remaining 400 bytes are
		// expected to be halved from 600 instead.
		assertArrayEquals(new long[][] { { 600, 800, 200 }, { 800, 1000, 200 } }, ranges(600, 400, 2));
		// Zero parts and one part both give a single range over all that is left.
		assertArrayEquals(new long[][] { { 0, 1000, 1000 } }, ranges(0, 1000, 0));
		assertArrayEquals(new long[][] { { 100, 1000, 900 } }, ranges(100, 900, 1));
	}

	@Test
	public void updateVideoListStatusFollowsTheFolder() throws Exception {
		// DownloadService is expected to scan TubeX under external storage. This test fills it: a
		// is complete at 1000 bytes, b is partly done with a 200-byte part file under tmp, and d
		// has no record.
		File folder = new File(Environment.getExternalStorageDirectory(), "TubeX");
		new File(folder, "tmp").mkdirs();
		Files.write(new File(folder, "a.mp4").toPath(), new byte[1000]);
		Files.write(new File(folder, "b.mp4").toPath(), new byte[300]);
		Files.write(new File(folder, "tmp/b.mp4_2_1.tbx").toPath(), new byte[200]);
		Files.write(new File(folder, "d.mp4").toPath(), new byte[40]);
		helper = new DownloadDataHelper(RuntimeEnvironment.getApplication());
		String[] names = { "a.mp4", "b.mp4", "c.mp4" };
		for (int i = 0; i < names.length; i++) {
			// Records a, b and c with a total of 1000 each; c.mp4 is never written, so its file is
			// missing.
			helper.insert(135001 + i, names[i], folder + "/" + names[i], "v" + i, 18);
			helper.updateTotalSize(135001 + i, 1000);
		}
		// Built directly, since nothing in this test needs to bind it.
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		service.updateVideoListStatus();
		// This reference is checked again after later scans, so getVideoList must hand back the
		// list that updateVideoListStatus changes, not a copy.
		List<DownloadData> list = service.getVideoList();
		assertEquals(2, list.size()); // c.mp4 is gone, d.mp4 not yet adopted
		assertNull(helper.query(folder + "/c.mp4"));
		// indexOf with a DownloadData made from a path alone relies on DownloadData.equals
		// matching by path.
		DownloadData a = list.get(list.indexOf(new DownloadData(folder + "/a.mp4")));
		assertEquals(DownloadData.STATUS_COMPLETE, a.status);
		DownloadData b = list.get(list.indexOf(new DownloadData(folder + "/b.mp4")));
		assertEquals(DownloadData.STATUS_PAUSED, b.status);
		// 500 is b's 300 bytes in the folder plus the 200 in its tmp part file. That is short of
		// the 1000 total, hence paused.
		assertEquals(500, b.currSize);

		Files.write(new File(folder, "e.mp4").toPath(), new byte[50]); // now 3 entries beyond the list
		// After e.mp4 the folder holds five entries (a, b, d, e and tmp) against a list of two,
		// and no file is adopted.
		service.updateVideoListStatus();
		assertEquals(2, list.size());
		Files.write(new File(folder, "f.mp4").toPath(), new byte[60]);
		// With f.mp4 it holds six, and d, e and f are all added, bringing the list to five.
		service.updateVideoListStatus();
		assertEquals(5, list.size());
		DownloadData d = list.get(list.indexOf(new DownloadData(folder + "/d.mp4")));
		// An adopted file gets vid local and its file size, 40 bytes, as its total, and it is also
		// written to the database.
		assertEquals("local", d.vid);
		assertEquals(40, d.totalSize);
		assertEquals(40, helper.query(folder + "/d.mp4").totalSize);
	}

	@Test
	public void videoInfoText() {
		// Only title and rating are set. The text uses CRLF line ends and four-space indents,
		// prints the unset author as null, and leaves id and description out entirely.
		VideoInfo info = new VideoInfo();
		info.title = "T";
		info.rating = 4.5f;
		String s = info.toString();
		assertTrue(s.startsWith("<video>\r\n    <author>null</author>\r\n"));
		assertTrue(s.contains("    <title>T</title>\r\n"));
		assertTrue(s.contains("<rating>4.5</rating>"));
		assertFalse(s.contains("<id>") || s.contains("<description>"));
	}
}
