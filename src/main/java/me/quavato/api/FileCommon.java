/*
 * Formats byte counts as short readable strings and reports external storage size on Android. The
 * storage methods return -1 unless external storage is mounted; otherwise they multiply the StatFs
 * block size by a block count.
 */
package me.quavato.api;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.math.BigDecimal;

public class FileCommon {

	/**
	 * Number of decimal places kept when formatSize divides by a unit.
	 */
	public static final int SCALE = 2;

	static final int ERROR = -1;

	/**
	 * Binary units, each 1024 times the previous one, so SIZE_MB is 1048576.
	 */
	public static final long SIZE_KB = 1024l;
	public static final long SIZE_MB = SIZE_KB * SIZE_KB;
	public static final long SIZE_GB = SIZE_KB * SIZE_MB;
	public static final long SIZE_TB = SIZE_KB * SIZE_GB;

	/**
	 * An int can never reach SIZE_TB, so GB is the largest unit used. For example, 1536 falls in
	 * the KB range and becomes 1536 / 1024 = 1.50, giving 1.50KB. Zero gives 0B, and a negative
	 * value matches no branch, so the result stays 0.
	 */
	public static String formatSize(int targetSize) {

		String result = "0";
		try {
			long divisor = 1;
			String suffix = "";
			if (targetSize >= 0 && targetSize < SIZE_KB) {
				divisor = 1;
				suffix = "B";
				result = targetSize + suffix;
			} else {
				if (targetSize >= SIZE_KB && targetSize < SIZE_MB) {
					divisor = SIZE_KB;
					suffix = "KB";
				} else if (targetSize >= SIZE_MB && targetSize < SIZE_GB) {
					divisor = SIZE_MB;
					suffix = "MB";
				} else if(targetSize >= SIZE_GB) {
					divisor = SIZE_GB;
					suffix = "GB";
				}
				if (targetSize > 0) {
					BigDecimal b1 = new BigDecimal(Double.valueOf(targetSize));
					BigDecimal b2 = new BigDecimal(Double.valueOf(divisor));
					String dd = b1.divide(b2, SCALE, BigDecimal.ROUND_HALF_UP)
							.toString();
					result = dd + suffix;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = "0";
		}
		return result;
	}
	
	public static boolean externalMemoryAvailable() {
		 return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}
	
	@SuppressWarnings("deprecation")
	public static long getAvailableExternalMemorySize() {
		 if(externalMemoryAvailable()) {
		  File path = Environment.getExternalStorageDirectory();
		  StatFs stat = new StatFs(path.getPath());
		  long blockSize = stat.getBlockSize();
		  long availableBlocks = stat.getAvailableBlocks();
		  // Both factors are longs, so the product is computed in 64 bits.
		  return availableBlocks * blockSize;
		 } else {
		  return ERROR;
		 }
	}
	 
	@SuppressWarnings("deprecation")
	public static long getTotalExternalMemorySize() {
		 if(externalMemoryAvailable()) {
		  File path = Environment.getExternalStorageDirectory();
		  StatFs stat = new StatFs(path.getPath());
		  long blockSize = stat.getBlockSize();
		  long totalBlocks = stat.getBlockCount();
		  return totalBlocks * blockSize;
		 } else {
		  return ERROR;
		 }
	}
}
