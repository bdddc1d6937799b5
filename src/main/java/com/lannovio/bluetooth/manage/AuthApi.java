/*
 * Runs single authentication commands through BleApi.doAuthenticate and keeps each reply's parsed
 * fields in static hex strings, which the getters return. Each auth_ method builds a request whose
 * first byte is the command code. It then checks that reply byte 4 echoes that code, reads a
 * little-endian 16-bit length from bytes 2 and 3, and copies fields from fixed offsets. Every
 * method clears the fields it fills before sending, so after a failed call those getters return
 * null. The fields are class-wide and shared by all callers, and the code enforces no order among
 * the commands.
 */
package com.lannovio.bluetooth.manage;

import com.android.util.MyUtil;
public class AuthApi {

	/**
	 * Random number from the C0 reply (32 bytes) or the C6 reply (16 bytes), as hex.
	 */
	private static String Rnd1 = null; // 指令1 随机数1
	/**
	 * One reply byte as hex, filled by auth_C0 or auth_C6.
	 */
	private static String A1 = null;   // 指令1 认证长度(密文结构位数)单位为1字节

	/**
	 * S1 and E1 are each 128 reply bytes as hex, written by both auth_C1 and auth_C3, so they hold
	 * whichever call ran last.
	 */
	private static String S1 = null;   // 指令2 终端证书签名1
	private static String E1 = null;   // 指令2 终端证书密文1
	/**
	 * Eight reply bytes as hex, filled by auth_C3 or auth_C6.
	 */
	private static String SN = null;   // 指令4 设备序列号
	/**
	 * Twenty reply bytes from auth_C2, as hex.
	 */
	private static String F2 = null;   // 指令3 返回数据
	/**
	 * Variable-length certificate from auth_C1, as hex.
	 */
	private static String DevCert = null;// 指令2 CPU设备证书
	
	public AuthApi() {

	}
	/*--------------------------------------------------------------------------------------------*/
	// 认证指令1:IC卡认证C0
	public static boolean auth_C0() {
		int len;
		byte[] apdu;
		int apdulen;
		byte[] authData;

		// Cleared first so a rejected reply leaves the getters returning null rather than values
		// from an earlier call.
		Rnd1 = null;
		A1 = null;

		len = 1;
		apdu = new byte[len];

		apdu[0] = (byte) 0xC0;

		authData = BleApi.doAuthenticate(len, apdu);
		if((authData == null) || (authData.length < 5)) {
			return false;
		}
		// 认证指令字
		if (authData[4] != (byte) 0xC0) {
			return false;
		}
		// 返回数据域长度
		apdulen = (authData[2] & 0xff) | (((authData[3] << 8) & 0xff00));
		// The length is little-endian, so byte 2 = 0x22 and byte 3 = 0x00 give 34, and it counts
		// from the command byte at offset 4, so the reply must hold apdulen + 4 bytes. 34 is the
		// command byte, 32 random bytes read at 5..36, and one byte at 37.
		if ((apdulen != 34) || (authData.length < apdulen + 4)) {  //密文结构及随机数
			return false;
		}

		Rnd1 = MyUtil.binToHex(authData, 5, 32);
		A1 = MyUtil.binToHex(authData, 37, 1);

		MyUtil.writeLog("认证指令1成功！");
		return true;
	}

	public static String getRnd1() {
		return Rnd1;
	}

	public static String getA1() {
		return A1;
	}

	/*--------------------------------------------------------------------------------------------*/
	// 认证指令2:CPU认证C1
	// ChannelId : 入出口通道id 1~3
	// ChannelCert : CPU入口通道证书
	// Rnd2 : PSAM终端随机数
	public static boolean auth_C1(byte ChannelId, String ChannelCert, String Rnd2) {
		int len;
		byte[] apdu;
		int apdulen;
		byte[] authData;
		byte[] certData;

		// Any channel id other than 1, 2 or 3 returns false without sending anything.
		if ((ChannelId != 1) && (ChannelId != 2) && (ChannelId != 3)) {
			return false;
		}
		if ((ChannelCert == null) || (Rnd2 == null)) {
			return false;
		}
		if (Rnd2.length() != 64) { /* 32 * 2 */
			return false; // Rnd2 必须为32字节的hex字串
		}
		// The certificate must be a hex string of at least 128 characters, and its decoded length
		// sets the request size.
		if (ChannelCert.length() < 128) {
			return false;
		}
		S1 = null;
		E1 = null;
		DevCert = null;

		certData = MyUtil.hexToBin(ChannelCert);

		// The request is code 0xC1, the channel id, the certificate bytes, then the 32 random
		// bytes; a 64-byte certificate gives len = 2 + 64 + 32 = 98.
		len = 2 + certData.length + 32;
		apdu = new byte[len];
		apdu[0] = (byte) 0xC1;
		apdu[1] = ChannelId;
		System.arraycopy(certData, 0, apdu, 2, certData.length);
		System.arraycopy(MyUtil.hexToBin(Rnd2), 0, apdu, 2 + certData.length, 32);

		authData = BleApi.doAuthenticate(len, apdu);
		if((authData == null) || (authData.length < 5)) {
			return false;
		}

		if (authData[4] != (byte) 0xC1) {
			return false;
		}

		// 返回数据域长度
		apdulen = (authData[2] & 0xff) | (((authData[3] << 8) & 0xff00));
		// The 385 minimum covers the command byte, S1 and E1 (128 bytes each) and at least 128
		// bytes of device certificate.
		if ((apdulen < 385) || (authData.length < apdulen + 4)) {
			return false;
		}

		S1 = MyUtil.binToHex(authData, 5, 128);
		E1 = MyUtil.binToHex(authData, 133, 128);
		// The certificate runs from offset 261 to apdulen + 3; at the 385 minimum that is 128
		// bytes.
		DevCert = MyUtil.binToHex(authData, 261, apdulen - 257);

		MyUtil.writeLog("认证指令2成功！");
		return true;
	}
	/*--------------------------------------------------------------------------------------------*/
	// 认证指令3:CPU端认证C2
	public static boolean auth_C2(String F1) {
		int len;
		byte[] apdu;
		int apdulen;
		byte[] authData;

		// 验证数据是否有效
		if (F1 == null) {
			return false;
		}
		if (F1.length() != 40) { /* 20 * 2 */
			return false; // F1 必须为20字节的hex字串
		}
		F2 = null;

		// The request is code 0xC2 followed by the 20 bytes decoded from F1.
		len = 1 + 20;
		apdu = new byte[len];
		apdu[0] = (byte) 0xC2;
		System.arraycopy(MyUtil.hexToBin(F1), 0, apdu, 1, 20);

		authData = BleApi.doAuthenticate(len, apdu);
		if((authData == null) || (authData.length < 5)) {
			return false;
		}
		// 认证指令字
		if (authData[4] != (byte) 0xC2) {
			return false;
		}

		// 返回数据域长度
		apdulen = (authData[2] & 0xff) | (((authData[3] << 8) & 0xff00));
		// 21 is the command byte plus the 20-byte F2 at offsets 5..24.
		if ((apdulen != 21) || (authData.length < apdulen + 4)) {
			return false;
		}
		F2 = MyUtil.binToHex(authData, 5, 20);

		MyUtil.writeLog("认证指令3成功！");
		return true;
	}

	public static String getF2() {
		return F2;
	}

	/*--------------------------------------------------------------------------------------------*/
	// 认证指令4:PSAM认证C3
	public static boolean auth_C3(byte ChannelId, String Rnd2) {
		int len;
		byte[] apdu;
		byte[] authData;
		int apdulen;

		if ((ChannelId != 1) && (ChannelId != 2) && (ChannelId != 3)) {
			return false;
		}
		if (Rnd2 == null) {
			return false;
		}
		if (Rnd2.length() != 64) {
			return false; // Rnd2 必须为32字节的hex字串
		}
		// This clears the S1 and E1 that auth_C1 also fills, so a failed C3 wipes values left by
		// an earlier C1.
		S1 = null;
		E1 = null;
		SN = null;
		
		len = 2 + 32;
		apdu = new byte[len];
		apdu[0] = (byte) 0xC3;
		apdu[1] = ChannelId;
		System.arraycopy(MyUtil.hexToBin(Rnd2), 0, apdu, 2, 32);

		authData = BleApi.doAuthenticate(len, apdu);
		if((authData == null) || (authData.length < 5)) {
			return false;
		}
		// 认证指令字
		if (authData[4] != (byte) 0xC3) {
			return false;
		}

		// 返回数据域长度
		apdulen = (authData[2] & 0xff) | (((authData[3] << 8) & 0xff00));
		// 265 is the command byte, S1 and E1 (128 bytes each) and an 8-byte SN ending at offset
		// 268.
		if ((apdulen != 265) || (authData.length < apdulen + 4)) {
			return false;
		}

		S1 = MyUtil.binToHex(authData, 5, 128);
		E1 = MyUtil.binToHex(authData, 133, 128);
		SN = MyUtil.binToHex(authData, 261, 8);
	    
	    MyUtil.writeLog("认证指令4成功！");
	    return true;
	}

	public static String getS1() {
		return S1;
	}

	public static String getE1() {
		return E1;
	}
	public static String getSN() {
		return SN;
	}
	public static String getDevCert() {
		return DevCert;
	}

	/*--------------------------------------------------------------------------------------------*/
	// 认证指令1:IC卡认证C6
	public static boolean auth_C6() {
		int len;
		byte[] apdu;
		int apdulen;
		byte[] authData;

		// This also clears SN and S1, which auth_C3 fills as well.
		Rnd1 = null;
		A1 = null;
		SN  = null;
		S1  = null;

		len = 1;
		apdu = new byte[len];

		apdu[0] = (byte) 0xC6;

		authData = BleApi.doAuthenticate(len, apdu);
		if((authData == null) || (authData.length < 5)) {
			return false;
		}
		// 认证指令字
		if (authData[4] != (byte) 0xC6) {
			return false;
		}
		// 返回数据域长度
		apdulen = (authData[2] & 0xff) | (((authData[3] << 8) & 0xff00));
		// A length of 154 covers the command byte, SN 5..12, Rnd1 13..28 (16 bytes), S1 29..156
		// and A1 157. The buffer must hold offsets 0 to apdulen+3.
		if ((apdulen != 154) || (authData.length < apdulen + 4)) {
			// 密文结构及随机数
			return false;
		}
		SN = MyUtil.binToHex(authData, 5, 8);
		Rnd1 = MyUtil.binToHex(authData, 13, 16);
		S1 = MyUtil.binToHex(authData, 29, 128);
		A1 = MyUtil.binToHex(authData, 157, 1);

		MyUtil.writeLog("认证指令1成功！");
		return true;
	}

	/*--------------------------------------------------------------------------------------------*/
	// 认证指令2: C7
	// 指令字后依次拼接 e1Data 和 s2Data
	public static boolean auth_C7(byte[] e1Data, byte[] s2Data) {
		int len;
		byte[] apdu;
		int e1Len;
		int s2Len;
		byte[] authData;

		e1Len = e1Data.length;
		s2Len = s2Data.length;
		// Both arrays are sent as given, code first; for example, two 128-byte arrays give len =
		// 257.
		len = e1Len + s2Len + 1;
		apdu = new byte[len];
		apdu[0] = (byte) 0xC7;
		System.arraycopy(e1Data, 0, apdu, 1, e1Len);
		System.arraycopy(s2Data, 0, apdu, 1 + e1Len, s2Len);

		authData = BleApi.doAuthenticate(len, apdu);
		if((authData == null) || (authData.length < 5)) {
			return false;
		}
		// 认证指令字
		if (authData[4] != (byte) 0xC7) {
			return false;
		}

		// Success needs only the echoed command byte: the length field is not read and no field is
		// stored.
		MyUtil.writeLog("认证指令2成功！");
		return true;
	}
}
