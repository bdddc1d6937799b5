/*
 * Shared static helpers for the protocol layers. They convert hex text to bytes and back, pack
 * ints into little- or big-endian bytes and read them back, and decode GBK text up to a zero byte.
 * delayms sleeps and keeps the interrupt flag. writeLog always logs to Android; only after
 * CreateFile has set logFile does it also append each line with a millisecond timestamp to a file
 * under LOG_DIR.
 */
package com.android.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import android.util.Log;

/**
 * 公共工具: 十六进制与字节转换, 整数的大小端转换, GBK 文本, 日志文件, 延时
 */
public class MyUtil {
	private static final String TAG = "ETC";
	private static final String LOG_DIR = "/mnt/sdcard/";
	/**
	 * Set only by CreateFile; while it is null, writeLog never touches the file system.
	 */
	private static File logFile = null;

	// 大写十六进制
	public static String binToHex(byte[] bin, int offset, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = 0; i < len; i++) {
			// Masking with 0xFF stops negative bytes from sign-extending, so byte 0xAB prints as
			// "AB" and not "FFFFFFAB".
			sb.append(String.format("%02X", bin[offset + i] & 0xFF));
		}
		return sb.toString();
	}

	// 十六进制转字节, 格式错误返回 null
	public static byte[] hexToBin(String hex) {
		// An odd length cannot split into whole bytes, so "ABC" returns null, while "" gives an
		// empty array.
		if (hex == null || hex.length() % 2 != 0) {
			return null;
		}
		byte[] bin = new byte[hex.length() / 2];
		for (int i = 0; i < bin.length; i++) {
			// Character.digit returns -1 for any non-hex character, which the next check turns
			// into a null result.
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				return null;
			}
			bin[i] = (byte) ((hi << 4) | lo);
		}
		return bin;
	}

	// 小端, 4 字节
	public static byte[] intToBytes(int value) {
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
			// Low byte first: 0x12345678 gives 78 56 34 12.
			b[i] = (byte) (value >> (8 * i));
		}
		return b;
	}

	// 小端, 从 offset 起 len 字节
	public static int bytesToInt(byte[] b, int offset, int len) {
		int value = 0;
		for (int i = len - 1; i >= 0; i--) {
			// Walks from the highest index down so the first byte ends up lowest: bytes 78 56 34
			// 12 with len 4 give 0x12345678.
			value = (value << 8) | (b[offset + i] & 0xFF);
		}
		return value;
	}

	// 大端, 4 字节
	public static byte[] bigIntToBytes(int value) {
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
			b[3 - i] = (byte) (value >> (8 * i));
		}
		return b;
	}

	// 大端, 前 len 字节
	public static int bigBytesToInt(byte[] b, int len) {
		int value = 0;
		for (int i = 0; i < len; i++) {
			// Big-endian: bytes 00 00 01 F4 with len 4 give 500.
			value = (value << 8) | (b[i] & 0xFF);
		}
		return value;
	}

	// GBK 文本, 遇 0x00 结束
	public static String byteToString(byte[] b, int offset, int len) {
		int end = offset;
		// Stops at the first zero byte, at offset+len, or at the array end, whichever comes first,
		// so a len past the array does not throw here.
		while (end < offset + len && end < b.length && b[end] != 0) {
			end++;
		}
		try {
			return new String(b, offset, end - offset, "GBK");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform default charset if GBK is not available.
			return new String(b, offset, end - offset);
		}
	}

	// 文本的 GBK 字节
	public static byte[] stringToByte(String s) {
		try {
			return s.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}

	public static void memset(byte[] b, int len) {
		for (int i = 0; i < len; i++) {
			b[i] = 0;
		}
	}

	public static void delayms(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see the interruption; the sleep
			// just ends early.
			Thread.currentThread().interrupt();
		}
	}

	// 在手机存储上创建日志文件, writeLog 写入其中
	public static void CreateFile(String name) {
		logFile = createOnStorage(name);
	}

	public static void CreateEtcFile(String name) {
		// Creates the file but leaves logFile unchanged, so writeLog keeps its current target.
		createOnStorage(name);
	}

	private static File createOnStorage(String name) {
		File file = new File(LOG_DIR + name);
		try {
			// createNewFile returns false without error when the file already exists; the File is
			// still returned, and writeLog appends to it.
			file.createNewFile();
			return file;
		} catch (IOException e) {
			Log.e(TAG, "create " + file + ": " + e.getMessage());
			return null;
		}
	}

	public static void writeLog(String s) {
		Log.d(TAG, s);
		if (logFile == null) {
			return;
		}
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		// Opens in append mode for each line and closes it right away, so lines from all calls
		// accumulate in the file.
		try (FileWriter fw = new FileWriter(logFile, true)) {
			fw.write(time + " " + s + "\n");
		} catch (IOException e) {
			Log.e(TAG, "log: " + e.getMessage());
		}
	}
}
