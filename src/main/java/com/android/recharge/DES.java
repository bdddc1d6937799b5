/*
 * Wraps the native cipher routines in DESJNILib so that callers can work in hex strings. Each
 * method decodes its hex arguments to bytes, sizes an output buffer, calls the native routine and
 * encodes the wanted slice of the output back to hex. The MAC and triple-DES routines return an
 * int, and a 0 result makes the method return null. The SM4 and SM3 routines return nothing, so
 * their wrappers have no null path. The padding variants build the padded data in a 256-byte
 * scratch array before the native call, and they can strip a leading length byte on the other
 * path.
 */
package com.android.recharge;

import com.android.util.MyUtil;

public class DES {

	//* 三重DES算MAC  返回值 成功 8个字节  失败null
	public static String CalcTripleMac(String szTripleKey, String szInitData, String szEnData){
		byte[] TripleKey = MyUtil.hexToBin(szTripleKey);
		byte[] InitData = MyUtil.hexToBin(szInitData);
		byte[] EnData = MyUtil.hexToBin(szEnData);
		// The native routine gets a 24-byte buffer, but only its first 8 bytes are encoded and
		// returned.
		byte[] MAC = new byte[24];
		int nEnDataLen = EnData.length;

		// The data length is passed separately from the array, and a result of 0 from the native
		// side is reported as null.
		int result = DESJNILib.CalcTripleMac(TripleKey, InitData, nEnDataLen,EnData, MAC);
		if (result == 0) // 失败
			return null;	

		return MyUtil.binToHex(MAC, 0, 8);
	}

	//* 单DES算MAC  返回值 成功 8个字节  失败null
	public static String CalcSingleMac(String szSingleKey, String szInitData, String szEnData){
		byte[] SingleKey = MyUtil.hexToBin(szSingleKey);
		byte[] InitData = MyUtil.hexToBin(szInitData);
		byte[] EnData = MyUtil.hexToBin(szEnData);
		// This uses the same 24-byte buffer and 8-byte result as the triple-key MAC; only the key
		// passed to the native routine differs.
		byte[] MAC = new byte[24];
		int nEnDataLen = EnData.length;

		int result = DESJNILib.CalcSingleMac(SingleKey, InitData, nEnDataLen,EnData, MAC);
		if (result == 0)
			return null;	

		return MyUtil.binToHex(MAC, 0, 8);


	}

	//* 分散DES
	public static String DesDiversify(String szIn, String szKey){
		byte[] In = MyUtil.hexToBin(szIn);
		byte[] Key = MyUtil.hexToBin(szKey);

		int datalen = In.length;
		int keylen = Key.length;
		// The output buffer holds 128 bytes, and the returned hex covers as many bytes as the key
		// has, so a 16-byte key yields 16 bytes of output.
		byte[] Out =  new byte[128];

		int result = DESJNILib.DesDiversify(In,Out,datalen,Key,keylen);		
		if (result == 0)
			return null;	

		return MyUtil.binToHex(Out, 0, keylen);

	}

	//* 三重DES
	public static String TripleDes(byte bType,byte bMode,String szIn, String szKey){

		byte[] In = MyUtil.hexToBin(szIn);
		byte[] Key = MyUtil.hexToBin(szKey);

		int datalen = In.length;
		int keylen = Key.length;
		// The buffer has one byte beyond the data length, and only datalen bytes are encoded, so
		// the output is as long as the input.
		byte[] Out =  new byte[datalen+1];

		MyUtil.writeLog("TripleDes begin");
		// The input hex is logged before the native call and the output hex after it.
		MyUtil.writeLog("SzIn=" + szIn);

		int result =  DESJNILib.TripleDes(bType,bMode,In,Out,datalen,Key,keylen);		
		if (result == 0)
			return null;	

		String szOut = MyUtil.binToHex(Out, 0, datalen);

		MyUtil.writeLog("szOut=" + szOut);
		MyUtil.writeLog("TripleDes end");

		return szOut;
	}

	//* SM4 ECB加密or解密
	public static String Sm4Ecb(String szKey, int nMode,String szInput){

		byte[] pInput = MyUtil.hexToBin(szInput);
		byte[] pKey = MyUtil.hexToBin(szKey);
		int nInputLen = pInput.length;
		// The output buffer is fixed at 256 bytes and the result covers exactly nInputLen bytes,
		// so the input must fit within 256 bytes.
		byte[] pOutput = new byte[256];

		MyUtil.writeLog("Sm4Ecb begin");
		MyUtil.writeLog("SzIn=" + szInput);

		DESJNILib.Sm4Ecb(pKey, nMode, pInput, nInputLen, pOutput);

		String szOut = MyUtil.binToHex(pOutput, 0, nInputLen);

		MyUtil.writeLog("szOut=" + szOut);
		MyUtil.writeLog("Sm4Ecb end");

		return szOut;
	}

	//* SM4 ECB加密or解密(padding)
	public static String Sm4EcbWithPadding(String szKey, int nMode,String szInput, boolean bAddLen){

		byte[] pInput = MyUtil.hexToBin(szInput);
		byte[] pKey = MyUtil.hexToBin(szKey);
		int nInputLen = pInput.length;
		byte[] pOutput = new byte[256];
		byte[] szData = new byte[256];
		String szOut = null;
		int remainder;

		MyUtil.writeLog("Sm4Ecb begin");
		MyUtil.writeLog("SzIn=" + szInput);

		// Mode 1 takes the padding path; any other mode runs the input as given and then may strip
		// a leading length byte.
		if(nMode == 1) {
			MyUtil.memset(szData, 256);
			if(bAddLen) {
				// With bAddLen, the length is stored as a single byte in front of the data, so a
				// 15-byte input gives data that starts with 0x0F, followed by the 15 bytes.
				szData[0] = (byte)nInputLen;
				System.arraycopy(pInput, 0, szData, 1, nInputLen);
				nInputLen++;
			} else {
				System.arraycopy(pInput, 0, szData, 0, nInputLen);
			}
			// This marks the end of the data with 0x80 placed right after the last byte; the bytes
			// after it keep whatever the scratch array holds.
			szData[nInputLen] = (byte)0x80;

			// The length is rounded up to a multiple of 16, and a whole block is added when it is
			// already aligned, so the 0x80 marker always falls inside. For example, 20 bytes
			// become 32, and 15 bytes plus the length byte (16) also become 32.
			remainder = nInputLen % 16;
			if(remainder != 0) {
				nInputLen += (16 - remainder);
			} else {
				nInputLen += 16;
			}

			MyUtil.writeLog("nInputLen=" + nInputLen);
			MyUtil.writeLog("szData=" + MyUtil.binToHex(szData, 0, nInputLen));
			DESJNILib.Sm4Ecb(pKey, nMode, szData, nInputLen, pOutput);
			szOut = MyUtil.binToHex(pOutput, 0, nInputLen);		
		} else {
			DESJNILib.Sm4Ecb(pKey, nMode, pInput, nInputLen, pOutput);
			if(bAddLen) {
				// The first output byte is read unsigned as the payload length, and encoding
				// starts at offset 1, so a first byte of 0x0F returns 15 bytes.
				nInputLen = pOutput[0] & 0xFF;
				szOut = MyUtil.binToHex(pOutput, 1, nInputLen);				
			} else {
				szOut = MyUtil.binToHex(pOutput, 0, nInputLen);
			}			
		}

		MyUtil.writeLog("szOut=" + szOut);
		MyUtil.writeLog("Sm4Ecb end");

		return szOut;
	}
	//* SM4 CBC加密or解密
	public static String Sm4Cbc(String szKey, int nMode, String szIv, String szInput){

		byte[] pInput = MyUtil.hexToBin(szInput);
		byte[] pKey = MyUtil.hexToBin(szKey);
		byte[] pIv = MyUtil.hexToBin(szIv);

		int nInputLen = pInput.length;
		byte[] pOutput = new byte[256];

		MyUtil.writeLog("Sm4Cbc begin");
		MyUtil.writeLog("SzIn=" + szInput);

		DESJNILib.Sm4Cbc(pKey, nMode, pIv, pInput, nInputLen, pOutput);

		String szOut = MyUtil.binToHex(pOutput, 0, nInputLen);

		MyUtil.writeLog("szOut=" + szOut);
		MyUtil.writeLog("Sm4Cbc end");

		return szOut;
	}

	//* SM4 CBC加密or解密(padding)
	public static String Sm4CbcWithPadding(String szKey, int nMode, String szIv, String szInput,boolean bAddLen){

		byte[] pIv = MyUtil.hexToBin(szIv);
		byte[] pInput = MyUtil.hexToBin(szInput);
		byte[] pKey = MyUtil.hexToBin(szKey);
		int nInputLen = pInput.length;
		byte[] pOutput = new byte[256];
		byte[] szData = new byte[256];
		String szOut = null;
		int remainder;

		MyUtil.writeLog("Sm4Cbc begin");
		MyUtil.writeLog("SzIn=" + szInput);


		// The padding rules match the ECB variant: mode 1 pads to a multiple of 16 after a 0x80
		// marker, and other modes run the input as given.
		if(nMode == 1) {
			MyUtil.memset(szData, 256);
			if(bAddLen) {
				szData[0] = (byte)nInputLen;
				System.arraycopy(pInput, 0, szData, 1, nInputLen);
				nInputLen++;
			} else {
				System.arraycopy(pInput, 0, szData, 0, nInputLen);
			}
			szData[nInputLen] = (byte)0x80;

			remainder = nInputLen % 16;
			if(remainder != 0) {
				nInputLen += (16 - remainder);
			} else {
				nInputLen += 16;
			}

			MyUtil.writeLog("nInputLen=" + nInputLen);
			MyUtil.writeLog("szData=" + MyUtil.binToHex(szData, 0, nInputLen));

			// Only the padded length of szData is passed, and the IV goes to the native routine
			// unchanged.
			DESJNILib.Sm4Cbc(pKey, nMode, pIv, szData, nInputLen, pOutput);

			szOut = MyUtil.binToHex(pOutput, 0, nInputLen);		
		} else {
			DESJNILib.Sm4Cbc(pKey, nMode, pIv, pInput, nInputLen, pOutput);
			if(bAddLen) {
				nInputLen = pOutput[0] & 0xFF;
				szOut = MyUtil.binToHex(pOutput, 1, nInputLen);				
			} else {
				szOut = MyUtil.binToHex(pOutput, 0, nInputLen);
			}
		}

		MyUtil.writeLog("szOut=" + szOut);
		MyUtil.writeLog("Sm4Cbc end");

		return szOut;
	}

	//* SM4 CBCMAC (padding)
	public static String Sm4CbcMacWithPadding(String szKey, String szIv, String szInput){

		// The MAC is taken from the padded CBC output, with no length byte added.
		String szOut = Sm4CbcWithPadding(szKey, 1, szIv, szInput, false);
		if(szOut == null) {
			return null;
		}

		// This keeps the first 4 bytes of the final 16-byte block. For 64 hex characters of
		// output, index is 32 and characters 32 to 39 are returned.
		int index = szOut.length() - 32;
		return szOut.substring(index, index+8);

	}

	//* SM3 杂凑
	public static String SM3(String szInput){
		byte[] pInput = MyUtil.hexToBin(szInput);
		int nInputLen = pInput.length;
		// The digest buffer and the returned hex both cover 32 bytes, whatever the input length.
		byte[] pOutput = new byte[32];

		MyUtil.writeLog("SM3 begin");
		MyUtil.writeLog("SzIn=" + szInput);

		DESJNILib.SM3(pInput, nInputLen, pOutput);

		String szOut = MyUtil.binToHex(pOutput, 0, 32);

		MyUtil.writeLog("szOut=" + szOut);
		MyUtil.writeLog("SM3 end");

		return szOut;
	}

	//* 三重DES(padding)
	public static String TripleDesWithPadding(byte bType,byte bMode,String szIn, String szKey,boolean bAddLen){

		byte[] In = MyUtil.hexToBin(szIn);
		byte[] Key = MyUtil.hexToBin(szKey);

		int datalen = In.length;
		int keylen = Key.length;
		byte[] Out =  new byte[256];
		byte[] szData = new byte[256];
		String szOut = null;
		int remainder;
		int result;

		MyUtil.writeLog("TripleDesWithPadding begin:"+bType);
		MyUtil.writeLog("SzIn=" + szIn);

		// Type 0 takes the padding path; other types run the input as given and may strip a
		// leading length byte.
		if(bType == 0) {
			MyUtil.memset(szData, 256);
			if(bAddLen) {
				szData[0] = (byte)datalen;
				System.arraycopy(In, 0, szData, 1, datalen);
				datalen++;
			} else {
				System.arraycopy(In, 0, szData, 0, datalen);
			}

			// The length is rounded up to a multiple of 8, and a whole block is added when it is
			// already aligned. No 0x80 marker is written, so the fill comes from the scratch
			// array. For example, 5 bytes plus a length byte become 8, and 8 bytes become 16.
			remainder = datalen % 8;
			if(remainder != 0) {
				datalen += (8 - remainder);
			} else {
				datalen += 8;
			}

			result =  DESJNILib.TripleDes(bType,bMode,szData,Out,datalen,Key,keylen);		
			if (result == 0)
				return null;	

			szOut = MyUtil.binToHex(Out, 0, datalen);	
		} else {
			result =  DESJNILib.TripleDes(bType,bMode,In,Out,datalen,Key,keylen);		
			if (result == 0)
				return null;	
			if(bAddLen) {
				// The first output byte is read unsigned as the payload length, and that many
				// bytes are encoded starting at offset 1.
				datalen = Out[0] & 0xFF;
				szOut = MyUtil.binToHex(Out, 1, datalen);				
			} else {
				szOut = MyUtil.binToHex(Out, 0, datalen);
			}
		}


		MyUtil.writeLog("szOut=" + szOut);
		MyUtil.writeLog("TripleDesWithPadding end");

		return szOut;
	}


}
