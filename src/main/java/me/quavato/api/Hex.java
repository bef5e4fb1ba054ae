/*
 * Converts between byte arrays and hex strings; hex2byte accepts either case while byte2HexStr
 * always writes upper case, so a round trip normalizes the case.
 */
package me.quavato.api;

public class Hex {
	/**
	 * "0aFF" gives {0x0a, (byte) 0xff}.
	 */
	public static byte[] hex2byte(String hex) {
		// The length is halved, so an odd trailing digit is ignored.
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}

	/**
	 * Upper-case hex, two digits a byte.
	 */
	public static String byte2HexStr(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			sb.append(String.format("%02X", b[i] & 0xFF));
		}
		return sb.toString();
	}
}
