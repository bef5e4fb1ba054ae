package me.quavato;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import me.quavato.api.AES;
import me.quavato.api.F;
import me.quavato.api.FileCommon;
import me.quavato.api.VideoInfo;
import me.quavato.common.HttpClient;
import me.quavato.download.DownloadData;
import me.quavato.download.DownloadDataHelper;
import me.quavato.download.DownloadService;

/** The public calls that need no screen. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private DownloadDataHelper helper;

	@After
	public void close() {
		if (helper != null)
			helper.close();
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	@Test
	public void aesDecryptsWhatJavaxCryptoEncrypts() throws Exception {
		byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
		byte[] plain = "a secret of twenty-one".getBytes(StandardCharsets.US_ASCII);
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		String out = AES.rijndaelDecrypt(hex(c.doFinal(plain)), hex(key), "ECB");
		assertEquals(hex(plain), out.toLowerCase());
		// a key of another size is refused
		assertNull(AES.rijndaelDecrypt(hex(c.doFinal(plain)), "0011", "ECB"));
	}

	@Test
	public void copyGivesItsResultCodes() throws Exception {
		File dir = Files.createTempDirectory("f").toFile();
		String src = dir + "/a", dst = dir + "/b";
		assertEquals(F.COPY_SOURCE_NOTFOUND, F.copy(src, dst, true));
		Files.write(new File(src).toPath(), "new".getBytes());
		Files.write(new File(dst).toPath(), "old and longer".getBytes());
		assertEquals(F.COPY_TARGET_FOUND, F.copy(src, dst, false));
		assertEquals(F.COPY_SUCCESS, F.copy(src, dst, true));
		assertEquals("new", new String(Files.readAllBytes(new File(dst).toPath())));
	}

	@Test
	public void replaceFilenameAndSizeTexts() {
		assertEquals("a_b_.mp4", F.replaceFilename("a:b?.mp4"));
		assertEquals("", F.replaceFilename(null));
		assertEquals("512B", FileCommon.get(512));
		assertEquals("1.50KB", FileCommon.get(1536));
		assertEquals("5.00MB", FileCommon.get(5 * 1024 * 1024));
		assertEquals("0", FileCommon.get(-1));
		assertEquals("50KB", DownloadService.getSizeString(51200));
		assertEquals("5MB", DownloadService.getSizeString(5242880));
		assertEquals("0.5GB", DownloadService.getSizeString(536870912));
		assertEquals("1KB", DownloadService.getKBString(1536));
		assertEquals("2,048KB", DownloadService.getKBString(2097152));
		assertEquals("/sdcard/a/tmp/v.mp4_3_",
				HttpClient.getBreakpoingFilePrefix(new File("/sdcard/a/v.mp4"), 3));
	}

	@Test
	public void downloadRecordsAreStored() {
		Context context = RuntimeEnvironment.getApplication();
		helper = new DownloadDataHelper(context);
		assertEquals(135000, helper.getLastID());
		helper.insert(135001, "a.mp4", "/s/a.mp4", "va", 18);
		helper.insert(new DownloadData(135002, "b.mp4", "/s/b.mp4", "vb", 22));
		assertEquals(135002, helper.getLastID());
		helper.updateTotalSize(135001, 777);
		DownloadData a = helper.query("/s/a.mp4");
		assertEquals(777, a.totalSize);
		assertEquals("va", a.vid);
		assertEquals(DownloadDataHelper.AD_NOT_CLICK, a.props);
		assertNull(helper.query("/s/none"));
		List<DownloadData> all = helper.selectAll();
		assertEquals("/s/b.mp4", all.get(0).path);
		assertEquals("/s/a.mp4", all.get(1).path);
		helper.updateAdClickStatus(135001);
		assertEquals(DownloadDataHelper.AD_CLICKED, helper.query("/s/a.mp4").props);
		helper.delete(135001);
		helper.delete("/s/b.mp4");
		assertTrue(helper.selectAll().isEmpty());
	}

	@Test
	public void videoInfoText() {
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
