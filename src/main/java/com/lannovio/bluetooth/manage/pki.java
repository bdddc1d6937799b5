/*
 * Drives a smart card or secure element reached through BleApi by building hex APDU strings,
 * sending them with BleApi.samCommand and checking the status word from BleApi.judgeResp against
 * 0x9000. The methods cover card issuance (CreateFile with Create0015File), external
 * authentication, PIN verification, on-card key generation, certificate storage and reading,
 * public key export, and encryption, decryption, signing and verification with the keys held in
 * files 0011 and 0012. The shared static fields bUseSM4, sMasterKey and sPin are read by most
 * methods, so they must be set before any call and kept unchanged through a sequence. Each call
 * reuses its commands array: after samCommand, an entry holds the card's hex response in place of
 * the command that was sent.
 */
package com.lannovio.bluetooth.manage;

import com.android.util.MyUtil;
import com.android.recharge.DES;

public class pki {
	
	/**
	 * Selects the challenge length (8 bytes when false, 16 when true), the MAC and cipher
	 * routines, and several instruction and file-parameter bytes throughout the class.
	 */
	public static boolean bUseSM4 = false; //是否使用国密算法
	/**
	 * Key for every MAC, for external authentication and for encrypting or decrypting secure data;
	 * CreateFile loads this same value onto the card, so changing it after issuance breaks the
	 * methods that use it.
	 */
	public static String sMasterKey = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"; //主控密钥: 外部认证、安全报文, CreateFile装载到卡上
	public static String sPin = "554E49544F4C"; //PIN: VerifyPin校验, CreateFile装载到卡上
	
	/**
	 * Sends one fixed key-generation command and returns true only when it transmits and the card
	 * answers 0x9000; the rsatype argument is not used when building the command.
	 */
	public static boolean GenRSAKey( int rsatype ){ //生成RSA密钥对
		String [] commands = new String[1];
		int status = 0;
		
		commands[0] = new String( "80AE04000400120011" );
		status = BleApi.samCommand( 1, commands );
		if( status != 0 ){
			return false;
		}
		status = BleApi.judgeResp( 1, commands );
		if( status != 0x9000 ){
			return false;
		}
		return true;
	}
	
	public static boolean GenSM2Key( ){ //生成SM2密钥对
		String [] commands = new String[1];
		int status = 0;
		
		commands[0] = new String( "80CE00000400120011" );
		status = BleApi.samCommand( 1, commands );
		if( status != 0 ){
			return false;
		}
		status = BleApi.judgeResp( 1, commands );
		if( status != 0x9000 ){
			return false;
		}
		return true;
	}
	
	/**
	 * dir is appended after Lc 02, so it must be exactly four hex characters (two bytes), e.g.
	 * "DF0A" gives "00A4000002DF0A".
	 */
	public static boolean EnterDir( String dir ){ //进入目录
		String [] commands = new String[1];
		int status = 0;
		
		commands[0] = "00A4000002" + dir;
		status = BleApi.samCommand( 1, commands );
		if( status != 0 ){
			return false;
		}
		status = BleApi.judgeResp( 1, commands );
		if( status != 0x9000 ){
			return false;
		}
		return true;
	}
	
	/**
	 * Returns 0 on success, -1 for empty, too long (4096 or more hex characters) or MAC failure,
	 * otherwise the failing transport or status value; sCert is hex, so its length in bytes is
	 * half its character count.
	 */
	public static int SaveCert( int fileid, String sCert, boolean bMac ){ //存储证书
		String [] commands = new String[2];
		int status = 0;
		byte[] outData = MyUtil.bigIntToBytes(fileid);
		MyUtil.writeLog( "readCer fileid = " + fileid );

		if( sCert == null || sCert.length() == 0 ){
			return -1;
		}
		if( sCert.length() >= 4096 ){
			return -1;
		}

		commands[0] = String.format("00A4000002" + MyUtil.binToHex(outData, 2, 2) );
		status = BleApi.samCommand(1, commands);
		if( status != 0 ){
			return status;
		}
		status = BleApi.judgeResp(1, commands);
		if( status != 0x9000 ){
			return status;
		}
		// Prefixes the data with its own byte length as two bytes, so a 300-byte certificate
		// becomes "012C" plus the certificate: 604 hex characters in all.
		outData = MyUtil.bigIntToBytes(sCert.length() / 2);
		sCert = MyUtil.binToHex(outData, 2, 2) + sCert;

		int index = 0;
		int temp = sCert.length();
		int len = 0;
		
		// Writes in chunks of at most 0xF7 (247) bytes, or 494 hex characters; the 604-character
		// example goes out as 494 characters at byte offset 0, then 110 characters at byte offset
		// 247.
		while( temp > 0 ){
			if( temp < 0xf7*2 ){
				len = temp;
			}else{
				len = 0xf7*2;
			}
			System.out.println("len = " + len);
			System.out.println("index = " + index);
			System.out.println("temp = " + temp);
			// The write offset is in bytes, so the hex character index is halved.
			outData = MyUtil.bigIntToBytes(index >> 1);
			byte[] leData = null;
			// With a MAC the Lc byte counts 4 more bytes for the MAC appended after the data, e.g.
			// 247 becomes 251.
			if( bMac ){
				leData = MyUtil.intToBytes((len >> 1) + 4);
			}else{
				leData = MyUtil.intToBytes(len >> 1);
			}
			
			// Each chunk gets a fresh challenge, because the MAC uses that random value as its
			// initial data and it is read back from the card only once.
			if( bMac ){
				if( bUseSM4 == false ){
					commands[0] = String.format("0084000008");
				}else{
					commands[0] = String.format("0084000010");
				}
				status = BleApi.samCommand( 1, commands );
				if( status != 0 ){
					return status;
				}
				status = BleApi.judgeResp( 1, commands );
				if( status != 0x9000 ){
					return status;
				}
				String sRand = null;
				if( bUseSM4 == false ){
					sRand = commands[0].substring(0, 16);
				}else{
					sRand = commands[0].substring(0, 32);
				}
				// The MAC covers the class 04 header, offset, Lc and chunk data; only the first 4
				// bytes (8 hex characters) of the result are appended.
				String sInData = "04D6" + MyUtil.binToHex(outData, 2, 2)+ MyUtil.binToHex(leData, 0, 1) + sCert.substring(index, index+len);
				String szInitData = sRand;
				String szSingleKey = sMasterKey;
				
				String sMac = null;
				if( bUseSM4 == false ){
					sMac = DES.CalcSingleMac(szSingleKey, szInitData, sInData);
				}else{
					sMac = DES.Sm4CbcMacWithPadding(szSingleKey, szInitData, sInData);
				}
				if( sMac == null ){
					return -1;
				}
				MyUtil.writeLog( "smac = " + sMac );
				commands[0] = sInData + sMac.substring(0, 8);
			}else{	
				commands[0] = "00D6" + MyUtil.binToHex(outData, 2, 2) + MyUtil.binToHex(leData, 0, 1) + sCert.substring(index, index+len);
			}
			status = BleApi.samCommand( 1, commands );
			if( status != 0 ){
				return status;
			}
			status = BleApi.judgeResp( 1, commands );
			if( status != 0x9000 ){
				return status;
			}
			index+=len;
			temp-=len;
		}
		
		return 0;
	}
	
	/**
	 * Returns the concatenated hex content after the two-byte length header, or null if the
	 * select, read or length check fails.
	 */
	public static String GetDevCertID( int fileId ){ //获取证书ID
		String [] commands = new String[2];
		int status = 0;
		String response = null;
		byte[] outData = MyUtil.bigIntToBytes(fileId);
		MyUtil.writeLog( "readCer fileid = " + fileId );

		commands[0] = String.format("00A4000002" + MyUtil.binToHex(outData, 2, 2) );
		commands[1] = "00B0000002";
		status = BleApi.samCommand( 2, commands );
		if( status != 0 ){
			return response;
		}
		status = BleApi.judgeResp( 2, commands );
		if( status != 0x9000 ){
			return response;
		}
		outData = MyUtil.hexToBin(commands[1]);
		// The first two bytes of the file give the content length in bytes; 0 or 2048 and above is
		// rejected.
		int total = ((outData[0] << 8) & 0xFF00) | (outData[1] & 0x00FF);
		if( total == 0 || total >= 2048 ){
			return response;
		}
		// Reading starts at offset 2 to skip the length header, in pieces of at most 0x78 (120)
		// bytes: a total of 300 reads 120 at 2, 120 at 122 and 60 at 242.
		int index = 2;
		int len = 0;
		byte[] leData = null;
		boolean bBegin = true;
		MyUtil.writeLog( "cer total = " + total );

		while( total > 0 ){
			if( total > 0x78 ){
				len = 0x78;
			}else{
				len = total;
			}
			outData = MyUtil.bigIntToBytes(index);
			leData = MyUtil.intToBytes(len);
			commands[0] = "00B0" + MyUtil.binToHex(outData, 2, 2) + MyUtil.binToHex(leData, 0, 1);
			status = BleApi.samCommand( 1, commands );
			if( status != 0 ){
				return null;
			}
			status = BleApi.judgeResp( 1, commands );
			if( status != 0x9000 ){
				return null;
			}
			if( bBegin == true ){
				// The last four hex characters of each response are the status word and are
				// dropped before appending.
				response = commands[0].substring(0, commands[0].length()-4);
			}else{
				response += commands[0].substring(0, commands[0].length()-4);	
			}
			index+=len;
			total-=len;
			bBegin = false;
		}
		if( response != null ){
			MyUtil.writeLog( "get cer len = " + response.length() );
		}
		return response;
	}
	
	/**
	 * Only a 0x61XX status is handled; its low byte becomes the Le of the fetch command, e.g.
	 * 0x6180 sends "00C0000080". The returned response string is not trimmed.
	 */
	public static String GetResponse( int status ){
		if( (status & 0xFF00) != 0x6100 ){
			return null;
		}
		String [] commands = new String[1];
		int resp = 0;

		commands[0] = String.format("00C00000%02X", status & 0xff);
		resp = BleApi.samCommand( 1, commands );
		if( resp != 0 ){
			return null;
		}
		resp = BleApi.judgeResp( 1, commands );
		if( resp != 0x9000 ){
			return null;
		}
		return commands[0];
	}
	
	public static String GetDevPubkey( int fileId ){ //获取公钥
		String [] commands = new String[2];
		int status = 0;
		byte[] outData = MyUtil.bigIntToBytes(fileId);
		MyUtil.writeLog( "readKey fileid = " + fileId );

		// Selects the key file and requests a challenge in one batch; commands[1] then holds the
		// random value in its leading hex characters.
		commands[0] = String.format("00A4000002" + MyUtil.binToHex(outData, 2, 2) );
		if( bUseSM4 == false ){
			commands[1] = "0084000008";
		}else{
			commands[1] = "0084000010";
		}
		status = BleApi.samCommand( 2, commands );
		if( status != 0 ){
			return null;
		}
		status = BleApi.judgeResp( 2, commands );
		if( status != 0x9000 ){
			return null;
		}
		String sRand = null;
		if( bUseSM4 == false ){
			sRand = commands[1].substring(0, 16);
		}else{
			sRand = commands[1].substring(0, 32);
		}
		String szInitData = sRand;
		String szSingleKey = sMasterKey;
		// A fixed class 04 command with no data field; its MAC uses the challenge above, and the
		// reply is decrypted with sMasterKey.
		String sInData = "04C5920004";
		
		String sMac = null;
		if( bUseSM4 == false ){
			sMac = DES.CalcSingleMac(szSingleKey, szInitData, sInData);
		}else{
			sMac = DES.Sm4CbcMacWithPadding(szSingleKey, szInitData, sInData);
		}
		if( sMac == null ){
			return null;
		}
		MyUtil.writeLog( "smac = " + sMac );
		commands[0] = sInData + sMac.substring(0, 8);	
		status = BleApi.samCommand( 1, commands );
		if( status != 0 ){
			return null;
		}
		status = BleApi.judgeResp( 1, commands );
		// A 0x61XX status means more data is waiting, so the reply is fetched with GetResponse;
		// any other status except 0x9000 fails.
		if( (status & 0xFF00) == 0x6100 ){
			commands[0] = GetResponse( status );
			if( commands[0] == null ){
				return null;
			}
		}else{
			if( status != 0x9000 ){
				return null;
			}	
		}
		// The trailing 12 hex characters (6 bytes) are removed and only the part before them is
		// decrypted.
		int pubKeyLen = commands[0].length()-12;
		MyUtil.writeLog( "公钥密文长度：" + pubKeyLen );
		String pubKey_N = commands[0].substring(0, pubKeyLen);
		//去除填充
		String sData = null;
		if( bUseSM4 == false ){
			sData = DES.TripleDesWithPadding( (byte)1, (byte)0, pubKey_N, szSingleKey, true );	
		}else{
			sData = DES.Sm4EcbWithPadding(szSingleKey, 0, pubKey_N, true);	
		}
		MyUtil.writeLog( "公钥明文长度：" + sData.length() );
		return sData;
	}
	
	/**
	 * Input is hex of at most 0x75 (117) bytes, and the card's reply is returned without its
	 * status word.
	 */
	public static String PubkeyEncypt( String data ){ //发行者公钥加密
		String [] commands = new String[1];
		int resp = 0;

		if( data == null || data.length() == 0 ){
			return null;
		}
		int len = data.length() >> 1;
		if( len > 0x75 ){
			return null;
		}
		// Adds two bytes for the key file ID "0012" placed before the data, so 16 bytes of input
		// give P2 and Lc 0x12.
		len+=2;
		
		if( bUseSM4 == false ){
			commands[0] = String.format("80A680%02X%02X0012%s", len, len, data); 
		}else{
			commands[0] = String.format("80C480%02X%02X0012%s", len, len, data); 
		}
		
		resp = BleApi.samCommand( 1, commands );
		if( resp != 0 ){
			return null;
		}
		resp = BleApi.judgeResp( 1, commands );
		if( resp != 0x9000 ){
			return null;
		}
		return commands[0].substring(0, commands[0].length()-4);
	}
	
	public static String PrikeyDecypt( String data ){ //发行者私钥解密
		String [] commands = new String[1];
		int resp = 0;
		if( data == null ){
			return null;
		}
		MyUtil.writeLog( "PrikeyDecypt: dataLen = " + (data.length()/2) );
		
		// The PIN is verified before every decryption, so a wrong sPin makes each call return
		// null.
		resp = VerifyPin();
		if( resp != 0 ){
			return null;
		}
		// Lc counts the input bytes plus the two-byte file ID "0011".
		int len = (data.length()/2) + 2;
		
		if( bUseSM4 == false ){
			commands[0] = String.format("80A80000%02X0011%s", len, data); 
		}else{
			commands[0] = String.format("80C880%02X%02X0011%s", len, len, data); 
		}
		
		resp = BleApi.samCommand( 1, commands );
		if( resp != 0 ){
			return null;
		}
		resp = BleApi.judgeResp( 1, commands );
		if( resp != 0x9000 ){
			return null;
		}
		return commands[0].substring(0, commands[0].length()-4);
	}
	
	public static int VerifyPin( ){ //校验密码
		String [] commands = new String[1];
		int status = 0;
		
		// Lc is the PIN length in bytes; a 12-character hex PIN gives Lc 06. Returns 0 on success
		// or the failing status.
		commands[0] = String.format("00200000%02X%s", sPin.length()/2, sPin);
		status = BleApi.samCommand( 1, commands );
		if( status != 0 ){
			return status;
		}
		status = BleApi.judgeResp( 1, commands );
		if( status != 0x9000 ){
			return status;
		}
		return 0;
	}
	
	/**
	 * Sends data in pieces of at most 0xDF (223) bytes and returns the full final response, status
	 * word included, or null on any failure.
	 */
	private static String HashAsymc( byte P1, byte P2, String data ){
		String [] commands = new String[1];
		
		int status = 0, maxpgklen = 0xdf, pgklen = 0, len = data.length()/2, start = 0, end = 0;
		
		if( data == null || len == 0 ){
			return null;
		}
		
		while( len > 0 ){
			// Bit 0x02 of P2 is set on every piece except the last; the last keeps only bit 0x01,
			// the algorithm choice from the caller. 300 bytes go out as 223 with the 0x02 bit set,
			// then 77 with it cleared.
			if( len > maxpgklen ){
				pgklen = maxpgklen;
				P2 |= 0x02;
			}else{
				pgklen = len;
				P2 &= 0x01;
			}
			start = end;
			end = start + (2*pgklen);
			
			commands[0] = String.format("80CD%02X%02X%02X%s", P1, P2, pgklen, data.substring(start, end));
			len-=pgklen;
			status = BleApi.samCommand( 1, commands );
			if( status != 0 ){
				return null;
			}
			status = BleApi.judgeResp( 1, commands );
			if( status != 0x9000 ){
				return null;
			}
		}
		return commands[0];
	}
	
	public static String PrikeySign( String data ){ //发行者私钥签名
		byte P1 = 1, P2 = 0;
		String prikeyId = "0011";
		String pubkeyId = "0012";
		
		if( data == null ){
			return null;
		}
		String reqData = null;
		
		// The DES layout sends the private key ID and data; the SM4 layout also sends the public
		// key ID, the byte "10" and userData ahead of the data.
		if( bUseSM4 == false  ){
			P2 = 0;
			reqData = prikeyId + data;
		}else{
			P2 = 1;
			String userData = "31323334353637383132333435363738";
			reqData = prikeyId + pubkeyId + "10" + userData + data;
		}
		
		String resData = HashAsymc( P1, P2, reqData );
		if( resData == null ){
			return null;
		}
		MyUtil.writeLog( "PrikeySign: resDataLen = " + (resData.length()/2) );
		String sign = null;
		// The leading 20 bytes (DES) or 32 bytes (SM4) and the trailing status word are stripped,
		// and what lies between is returned as the signature.
		if( bUseSM4 == false  ){
			String mod = resData.substring(0, 40);
			sign = resData.substring(40, resData.length()-4); 
		}else{
			String mod = resData.substring(0, 64);
			sign = resData.substring(64, resData.length()-4); 
		}
		return sign;
	}
	
	//发行者公钥验签,返回值:0-验签成功,-1-参数为空,-2-验签失败
	public static int PubkeyVerify( String srcdata, String signdata ){ 
		// Any card rejection or transport error is reported as -2, since HashAsymc returns null
		// for both.
		byte P1 = 2, P2 = 0;
		String pubkeyId = "0012";
		
		if( srcdata == null || signdata == null ){
			return -1;
		}
		String reqData = null;
		
		if( bUseSM4 == false  ){
			P2 = 0;
			reqData = pubkeyId + signdata + srcdata;
		}else{
			P2 = 1;
			String userData = "31323334353637383132333435363738";
			reqData = pubkeyId + "10" + userData + signdata + srcdata;
		}
		
		String resData = HashAsymc( P1, P2, reqData );
		if( resData == null ){
			return -2;
		}
		return 0;
	}
	
	public static int Sm4ExternalAuth( ){ //SM4外部认证
		String [] commands = new String[6];
		int status = 0;
		String sKey = sMasterKey;
		
		// Selects 3F00 and takes a 16-byte challenge, then sends that challenge enciphered with
		// sMasterKey in the 16-byte authenticate command.
		commands[0] = "00A40000023F00";
		commands[1] = "0084000010";
		status = BleApi.samCommand( 2, commands );
		if( status != 0 ){
			return status;
		}
		status = BleApi.judgeResp( 2, commands );
		if( status != 0x9000 ){
			return status;
		}
		System.out.println( "IssuedReader:外部认证" );
		String sRand = commands[1].substring(0, 32);
		String sData = DES.Sm4Ecb(sKey, 1, sRand);
		commands[0] = String.format("0082000010" + sData );
		status = BleApi.samCommand( 1, commands );
		if( status != 0 ){
			return status;
		}
		status = BleApi.judgeResp( 1, commands );
		if( status != 0x9000 ){
			return status;
		}
		return 0;
	}
	
	public static int DesExternalAuth( ){ //DES外部认证
		String [] commands = new String[6];
		int status = 0;
		String sKey = sMasterKey;
		
		// Same sequence as Sm4ExternalAuth with an 8-byte challenge and triple DES.
		commands[0] = "00A40000023F00";
		commands[1] = "0084000008";
		status = BleApi.samCommand( 2, commands );
		if( status != 0 ){
			return status;
		}
		status = BleApi.judgeResp( 2, commands );
		if( status != 0x9000 ){
			return status;
		}
		System.out.println( "IssuedReader:外部认证" );
		String sRand = commands[1].substring(0, 16);
		String sData = DES.TripleDes((byte)0, (byte)0, sRand, sKey);
		commands[0] = String.format("0082000008" + sData );
		status = BleApi.samCommand( 1, commands );
		if( status != 0 ){
			return status;
		}
		status = BleApi.judgeResp( 1, commands );
		if( status != 0x9000 ){
			return status;
		}
		return 0;
	}

	/**
	 * Creates file 0015, then writes data enciphered with sMasterKey under a MAC using the new
	 * challenge, then reads 0x2D bytes back; only the status of that read is checked.
	 */
	private static int Create0015File( String data){
		String [] commands = new String[6];
		int status = 0;
		commands[0] = "80E000150728002DF0F0F300";
		if( bUseSM4 == false ){
			commands[1] = "0084000008";
		}else{
			commands[1] = "0084000010";
		}
		
		status = BleApi.samCommand( 2, commands );
		if( status != 0 ){
			return status;
		}
		status = BleApi.judgeResp( 2, commands );
		if( status != 0x9000 ){
			return status;
		}
		String AMK_MF = sMasterKey;
		String sRand = null, szInput = null, sMac = null, sData = null;
		
		if( bUseSM4 == false ){
			sRand = commands[1].substring(0, 16);
			sData = DES.TripleDesWithPadding((byte)0, (byte)0, data, AMK_MF, true);
		
			// Lc is the enciphered length in bytes plus 4 for the MAC appended below.
			szInput = String.format("04D69500%02X%s", sData.length()/2 + 4, sData);
			sMac = DES.CalcSingleMac(AMK_MF, sRand, szInput);
		}else{
			sRand = commands[1].substring(0, 32);
			sData = DES.Sm4EcbWithPadding(AMK_MF, 1, data, true);
			szInput = String.format("04D69500%02X%s", sData.length()/2 + 4, sData);
			sMac = DES.Sm4CbcMacWithPadding(AMK_MF, sRand, szInput);
		}
		commands[0] = szInput + sMac.substring(0, 8);
		status = BleApi.samCommand( 1, commands );
		if( status != 0 ){
			return status;
		}
		status = BleApi.judgeResp( 1, commands );
		if( status != 0x9000 ){
			return status;
		}
		commands[0] = "00B095002D";
		status = BleApi.samCommand( 1, commands );
		if( status != 0 ){
			return status;
		}
		status = BleApi.judgeResp( 1, commands );
		if( status != 0x9000 ){
			return status;
		}
		return 0;
	}
	
	
	/**
	 * Issues the card: erases and rebuilds the root with the master key, writes file 0015, creates
	 * DF0A with keys and PIN, verifies the PIN, creates files 0011 to 0013, then 001A and 001B.
	 * Returns 0 or the first failing status.
	 */
	public static int CreateFile( ){ //创建文件
		String [] commands = new String[6];
		int status = 0;
		String sKey = sMasterKey;
			
		System.out.println( "CreateFile:进入3F00目录,取随机数" );
		System.out.println( "IssuedReader:擦除MF,创建KEY文件,装载主控密钥" );
		// The erase and key-load batch is tried up to three times; if all three fail, the status
		// of the last attempt is returned, which may be a transport code rather than a card
		// status.
		for( int i = 0; i < 3; i++ ){
			
			commands[0] = "E5EA0000083230313430333139";
			commands[1] = "80ED000000";
			commands[2] = "80E03F000D38FFFFF0F0FFFFFFFFFFFFFFFF";
			commands[3] = "80E00000073F0080FFF000FF";
			//装载主控密钥
			if( bUseSM4 == false ){
				commands[4] = "80D401001539F0F00A0F" + sKey;
				commands[5] = "80D401001536F0F00F0F" + sKey;
			}else{
				commands[4] = "80D401001539F0F00A4F" + sKey;
				commands[5] = "80D401001536F0F00F4F" + sKey;
			}
			status = BleApi.samCommand( 6, commands );
			if( status != 0 ){
				continue;
			}
			status = BleApi.judgeResp( 6, commands );
			if( status != 0x9000 ){
				continue;
			}
			break;
		}
		if( status != 0x9000 ){
			return status;
		}
		
		MyUtil.writeLog( "CreateFile:创建0015文件" );
		String sData_0015 = "C9BDB6AB440100011A014401000000000000006620160614FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
		status = Create0015File(sData_0015);
		if( status != 0 ){
			return status;
		}
		//创建DF0A
		MyUtil.writeLog( "CreateFile:创建DF0A,装载密钥" );
		commands[0] = "80E0DF0A11383333F0F0FFFFFFA00000000386980701";
		commands[1] = "00A4000002DF0A";
		commands[2] = "80E00000073F0200FFF000FF";
		if( bUseSM4 == false ){
			commands[3] = "80D401001539F0F00A0F" + sKey;
			commands[4] = "80D401001536F0F00F0F" + sKey;
			// Lc is the PIN byte length plus 5 for the fixed bytes before the PIN, e.g. a 6-byte
			// PIN gives 0B.
			commands[5] = String.format("80D40100%02X3AF0F0000F%s", sPin.length()/2 + 5, sPin);
		}else{
			commands[3] = "80D401001539F0F00A4F" + sKey;
			commands[4] = "80D401001536F0F00F4F" + sKey;
			commands[5] = String.format("80D40100%02X3AF0F0004F%s", sPin.length()/2 + 5, sPin);
		}
		status = BleApi.samCommand( 6, commands );
		if( status != 0 ){
			return status;
		}
		status = BleApi.judgeResp( 6, commands );
		if( status != 0x9000 ){
			return status;
		}
		// The PIN just loaded into DF0A is verified before the files 0011, 0012 and 0013 are
		// created; the sign, verify, encrypt and decrypt methods use 0011 and 0012 as key IDs.
		status = VerifyPin();
		if( status != 0 ){
			return status;
		}
		System.out.println( "IssuedReader:创建文件" );
		if( bUseSM4 == false ){
			commands[0] = "80E00011073D04000FF000FF";
			commands[1] = "80E00012073C0080F0F0FF00";
			commands[2] = "80E00013073C0080F0F0FF00";
		}else{
			commands[0] = "80E00011073D02000FF000FF";
			commands[1] = "80E00012073C0040F0F0FF00";
			commands[2] = "80E00013073C0040F0F0FF00";
		}
		status = BleApi.samCommand( 3, commands );
		if( status != 0 ){
			return status;
		}
		status = BleApi.judgeResp( 3, commands );
		if( status != 0x9000 ){
			return status;
		}	
		
		//激活个人化
		commands[0] = "80E0001A07280800F0F0F2FF";
		commands[1] = "80E0001B07280800F0F0F0FF";
		status = BleApi.samCommand( 2, commands );
		if( status != 0 ){
			return status;
		}
		status = BleApi.judgeResp( 2, commands );
		if( status != 0x9000 ){
			return status;
		}	
		MyUtil.writeLog( "CreateFile:发行成功！" );		
		return 0;
	}
	
	
}
