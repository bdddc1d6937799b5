/*
 * Drives a smart-card security chip through BleApi by building ISO 7816-style command APDUs as hex
 * strings. The commands select files, write and read a certificate file, fetch public keys, run
 * RSA/SM2 encryption, decryption, signing and verification, verify the PIN, perform external
 * authentication and provision the card's file system. Each method fills a commands array, calls
 * BleApi.samCommand with the count and then BleApi.judgeResp, treating 0 and 0x9000 as success and
 * reading each slot back as response hex whose last four characters are the status word. The
 * static fields are shared state: bUseSM4 picks the DES/RSA or SM4/SM2 command variants, challenge
 * lengths and MAC routines, and szMasterKey and szPin must match what CreateFile loaded onto the
 * card.
 */
package com.lannovio.bluetooth.manage;

import com.android.util.MyUtil;
import com.android.recharge.DES;

/**
 * Holds no instance state; every method is static and reads the public static fields, so changing
 * bUseSM4 or the key between calls changes how each later command is formed.
 */
public class fm1280 {
	//是否使用SM4算法
	public static boolean bUseSM4 = false;
	//主控密钥: 外部认证、安全报文, CreateFile装载到卡上
	public static String szMasterKey = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
	//PIN: VerifyPin校验, CreateFile装载到卡上
	public static String szPin = "080906050303";
	
	/**
	 * 生成RSA密钥
	 * @param  rsatype : 未使用
	 * @return 成功： true
	 * 		       失败： false
	 */
	public static boolean GenRSAKey(int rsatype){
		String[] commands = new String[1];
		int status = 0;
		
		// Sends one fixed command; rsatype plays no part in it. The result is true only when the
		// send returns 0 and the status word is 0x9000.
		commands[0] = "80CE121100";
		status = BleApi.samCommand(1, commands);
		if (status != 0)
			return false;
		
		status = BleApi.judgeResp(1, commands);
		
		if(status != 0x9000)
			return false;
		
		return true;
	}
	
	/**
	* 生成SM2密钥
	* @param  无
	* @return 成功： true
	* 		  失败： false
	*/
	public static boolean GenSM2Key(){
		String[] commands = new String[1];
		int status = 0;
		
		// Same send-and-check sequence as GenRSAKey with a different fixed command; bUseSM4 is not
		// consulted.
		commands[0] = "8073121100";
		status = BleApi.samCommand(1, commands);
		if (status != 0)
			return false;

		status = BleApi.judgeResp(1, commands);
		
		if(status != 0x9000)
			return false;
		
		return true;
	}
	
	/**
	 * 进入文件目录
	 * @param  String sFid : 目录文件ID
	 * @return true  : 成功
	 * 			      false : 失败
	 */
	public static boolean EnterDir(String sFid){
		
		String[] commands = new String[1];
		int status = 0;
		
		// SELECT by file ID (ISO 7816 00 A4) with Lc 02, so sFid is expected to be four hex
		// characters; it is appended as given.
		commands[0] = "00A4000002" + sFid;
		status = BleApi.samCommand(1, commands);
		if (status != 0)
			return false;

		status = BleApi.judgeResp(1, commands);
		
		if(status != 0x9000)
			return false;
		
		return true;
	}
	
	/**
	 * 写证书文件
	 * @param nFileId : 文件ID
	 * @param sCert :证书的字符串            格式: 不定长，不含长度,以16进制形式传递字符串  范围: 小于4096个字符
	 * @param bMac  :是否使用MAC
	 * @return int  -1 :参数错误
	 *               0     :成功
	 * 			       非0:失败
	 */
	public static int SaveCert(int nFileId, String sCert, boolean bMac){
		String[] commands = new String[2];
		int status;
		byte[] bin1, bin2;
		
		// The file ID is converted to bytes here, and the SELECT below takes its two-byte ID field
		// from them.
		bin1 = MyUtil.bigIntToBytes(nFileId);
		MyUtil.writeLog("readCer fileid = " + nFileId);
		
		// Null, empty, and certificates of 4096 hex characters or more return -1 before any card
		// traffic.
		if((sCert == null) || (sCert.length() == 0))
			return -1;
		
		if(sCert.length() >= 4096)
			return -1;
		
		//选择文件
		commands[0] = "00A4000002" + MyUtil.binToHex(bin1, 2, 2);
		status = BleApi.samCommand(1, commands);
		// Transport failures return samCommand's code and card rejections return the raw status
		// word, so callers see both as non-zero failure.
		if (status != 0)
			return status;

		status = BleApi.judgeResp(1, commands);
		if(status != 0x9000)
			return status;
		
		//写文件
		bin2 = MyUtil.bigIntToBytes(sCert.length()/2);
		
		sCert = MyUtil.binToHex(bin2, 2, 2) + sCert;  //在数字长度前插入证书长度
		
		int len = 0;
		int index = 0;
		int temp = sCert.length();
		
		// Writes chunks of up to 494 hex characters (247 bytes); the 1004-character example
		// becomes chunks of 494, 494 and 16 at byte offsets 0, 247 and 494.
		while(temp > 0){
			
			//计算当前包的长度
			if(temp < 494)
				len = temp;
			else
				len = 494;
			
			System.out.println("len = " + len);	
			System.out.println("index = " + index);	
			System.out.println("temp = " + temp);	
			
			//计算地址
			bin1 = MyUtil.bigIntToBytes(index >> 1);
			// With MAC, Lc grows by 4 to cover the MAC bytes appended after the data; a 247-byte
			// chunk is sent with Lc 251.
			if(bMac)
				bin2 = MyUtil.intToBytes((len >> 1) + 4);
			else
				bin2 = MyUtil.intToBytes(len >> 1);
			
			if(bMac){
				//获取安全报文随机数
				if(!bUseSM4)
					commands[0] = "0084000008";
				else
					commands[0] = "0084000010";
				
				status = BleApi.samCommand(1, commands);
				if (status != 0)
					return status;

				status = BleApi.judgeResp(1, commands);
				if(status != 0x9000)
					return status;
				
				String sRand = null;
				// The challenge is the start of the response, 16 or 32 hex characters, and serves
				// as the MAC initial data.
				if(!bUseSM4)
					sRand = commands[0].substring(0, 16);
				else
					sRand = commands[0].substring(0, 32);
				
				// The MAC covers the secured header (class 04, UPDATE BINARY), offset, Lc and
				// chunk data, exactly the bytes then sent.
				String sSmacData = 
						"04D6" + MyUtil.binToHex(bin1, 2, 2) + 
						MyUtil.binToHex(bin2, 0, 1) +  
						sCert.substring(index, index + len);
				
				String sMac = null;
				
				//计算MAC
				String szInitData = sRand;
				String szSingleKey = szMasterKey;
				String szSourceData = sSmacData;
				if(!bUseSM4)
					sMac = DES.CalcSingleMac(szSingleKey, szInitData, szSourceData);
				else
					sMac = DES.Sm4CbcMacWithPadding(szSingleKey, szInitData, szSourceData);
				
				if(sMac == null)
					return -1;
				
				MyUtil.writeLog("smac = " + sMac);	
				
				// Only the first 8 hex characters (4 bytes) of the MAC are appended, matching the
				// +4 in Lc.
				commands[0] = sSmacData + sMac.substring(0, 8);
			}			
			else
				commands[0] = "00D6" + MyUtil.binToHex(bin1, 2, 2) + 
								MyUtil.binToHex(bin2, 0, 1) +  
								sCert.substring(index, index + len);
			
			status = BleApi.samCommand(1, commands);
			if (status != 0)
				return status;

			status = BleApi.judgeResp(1, commands);
			if(status != 0x9000)	
				return status;
			
			// Offsets advance by the chunk just written, and the loop stops when temp reaches
			// zero, so the final short chunk is sent at its exact length.
			index += len;
			temp -= len;
		}
		
		return 0;
	}
	
	/**
	 * 读取设备证书
	 * @param nFileId : 文件ID
	 * @return 成功: 返回证书数据
	 *          失败: null
	 */
	public static String GetDevCertID(int nFileId){
		String[] commands = new String[2];
		int status;
		byte[] bin1, bin2;
		
		bin1 = MyUtil.bigIntToBytes(nFileId);
		MyUtil.writeLog("readCer fileid = " + nFileId);
		
		//选择文件
		commands[0] = "00A4000002" + MyUtil.binToHex(bin1, 2, 2);
		// Selects the file and reads 2 bytes at offset 0 in one batch; those bytes hold the
		// big-endian length prefix written by SaveCert.
		commands[1] = "00B0000002";
		status = BleApi.samCommand(2, commands);
		if (status != 0)
			return null;

		status = BleApi.judgeResp(2, commands);
		if(status != 0x9000)
			return null;
		
		//获取证书长度
		bin1 = MyUtil.hexToBin(commands[1]);
		
		// Masks each byte to avoid sign extension; bytes 01 2C give 300. Zero or 2048 and above is
		// treated as failure.
		int cer_len = ((bin1[0] << 8) & 0x0000FF00) | (bin1[1] & 0x000000FF);
		if( (cer_len == 0) || (cer_len >= 2048))
			return null;
		
		
		int index = 2, len;
		boolean bBegin = true;
		String cer = null;
		
		MyUtil.writeLog("cer total = " + cer_len);
		
		//读取证书内容
		while(cer_len > 0){
			if(cer_len > 120)
				len = 120;
			else
				len = cer_len;
			
			//计算地址
			bin1 = MyUtil.bigIntToBytes(index);
			
			//处理APDU长度
			bin2 = MyUtil.intToBytes(len);
		
			//读文件内容
			commands[0] = "00B0" + MyUtil.binToHex(bin1, 2, 2) + MyUtil.binToHex(bin2, 0, 1);

			status = BleApi.samCommand(1, commands);
			if (status != 0)
				return null;

			status = BleApi.judgeResp(1, commands);
			if(status != 0x9000)
				return null;
			
			// Each response loses its status word before joining, and the first chunk starts the
			// string, so the result holds only certificate hex without the prefix.
			if(bBegin){
				bBegin = false;
				cer = commands[0].substring(0, commands[0].length() - 4);
			}
			else
				cer += commands[0].substring(0, commands[0].length() - 4);
			
			index += len;
			cer_len -= len;
		}
		
		
		if(cer != null)
			MyUtil.writeLog("get cer len = " + cer.length());
		
		return cer;
	}
	
	/**
	 * 获取执行结果
	 * @param  response_code: 初始应答码,16进制
	 * @return String           : 应答数据    
	 *                   null : 失败
	 */
	public static String GetResponse(int response_code){
		String[] commands = new String[1];
		int status;
		
		// Only a 61xx code (ISO 7816: more response data available) is accepted; anything else
		// returns null without card traffic.
		if((response_code & 0xFF00) != 0x6100)
			return null;
		
		// Le is the low byte of the code, so 0x6110 becomes GET RESPONSE 00C0000010.
		commands[0] = String.format("00C00000%02X", response_code & 0xFF);
		status = BleApi.samCommand(1, commands);
		if (status != 0)
			return null;

		status = BleApi.judgeResp(1, commands);
		if(status != 0x9000)
			return null;
		
		return commands[0];
	}
	
	/**
	 * 获取设备公钥
	 * @param  nKeyid:公钥KEYID
	 * @return 成功: RSA: 公钥模数数据
	 * 		   		    SM2: 公钥模数数据
	 * 		    失败: null
	 */
	public static String GetDevPubkey(int nKeyid){
		
		String[] commands = new String[1];
		int status;
		
		// The RSA form sets the high bit of the key id in P1 and asks for 128 bytes; the SM2 form
		// uses the id unchanged and asks for 64. Only the low byte of nKeyid is kept.
		if(!bUseSM4)
			commands[0] = String.format("80C7%02X0080", (nKeyid | 0x80) & 0xFF);
		else
			commands[0] = String.format("8074%02X0040", nKeyid & 0xFF);
		
		status = BleApi.samCommand(1, commands);
		if (status != 0)
			return null;

		status = BleApi.judgeResp(1, commands);
		if(status != 0x9000)
			return null;
		
		return commands[0].substring(0, commands[0].length() - 4);
	}
	
	/**
	 * SM2/RSA公钥加密
	 * @param  String data:待加密数据
	 * @return 加密后的数据
	 */
	public static String PubkeyEncypt(String data){
		String[] commands = new String[1];
		int status, len;
		
		if((data == null) || (data.length() == 0))
			return null;
		
		// Plaintext is limited to 117 bytes; Lc adds 2 for the id 0012 sent before the data, so 20
		// bytes give Lc 0x16.
		len = data.length() >> 1;
		if( len > 117 )
			return null; 
		
		len += 2;
		if(!bUseSM4)
			commands[0] = String.format("80C60040%02X0012%s", len, data);
		else
			commands[0] = String.format("80764000%02X0012%s", len, data);
		
		status = BleApi.samCommand(1, commands);
		if (status != 0)
			return null;

		status = BleApi.judgeResp(1, commands);
		if(status != 0x9000)
			return null;
		
		return commands[0].substring(0, commands[0].length() - 4);
	}
	
	/**
	 * SM2/RSA 私钥解密
	 * @param  String data : 待解密数据
	 * @return 解密后的数据
	 */
	public static String PrikeyDecypt(String data){
		String[] commands = new String[1];
		int status, len;
		
		if(data == null)
			return null;
		
		MyUtil.writeLog("PrikeyDecypt: dataLen = " + data.length()/2);
		
		//验证PIN
		status = VerifyPin();
		if(status != 0)
			return null;	
		
		// Lc is the ciphertext byte count plus 2 for the id 0011 sent before it.
		len = data.length() / 2 + 2;
		if(!bUseSM4)
			commands[0] = String.format("80C80040%02X0011%s", len, data);
		else
			commands[0] = String.format("80774000%02X0011%s", len, data);
		
		status = BleApi.samCommand(1, commands);
		if (status != 0)
			return null;

		status = BleApi.judgeResp(1, commands);
		if(status != 0x9000)
			return null;
		
		return commands[0].substring(0, commands[0].length() - 4);
	}
	
	/**
	 * 校验PIN
	 * @return   0 : 成功
	 *          非0: 失败
	 */
	public static int VerifyPin(){
		
		String[] commands = new String[1];
		int status;
		
		// VERIFY (ISO 7816 00 20) with Lc taken from the PIN: every two hex characters are one
		// byte, so 12 characters give Lc 06.
		commands[0] = String.format("00200000%02X%s", szPin.length()/2, szPin);
		status = BleApi.samCommand(1, commands);
		if (status != 0)
			return status;
		
		status = BleApi.judgeResp(1, commands);
		if(status != 0x9000)
			return status;
		
		return 0;
	}
	
	/***
	 * 	SM2离线签名--生成杂凑值
	 * @param keyid		参与签名的密钥标识
	 * @return	返回响应数据域的部分数据
	 */
	private static  String HashInit(String keyid)
	{
		String[] commands = new String[1];
		int status;
		
		// Lc 0x12 is 18 bytes: the two-byte key id plus this fixed 16-byte block. The response
		// data is returned for use as the prefix of the hashed message.
		String  userData ="31323334353637383132333435363738";
		commands[0] = "807B400012" + keyid + userData; 
		
		status = BleApi.samCommand(1, commands);
		if (status != 0)
			return null;

		status = BleApi.judgeResp(1, commands);
		if(status != 0x9000)
			return null;
		
		return commands[0].substring(0, commands[0].length() - 4);
	}
	
	/***
	 * 分包发送原文，取得响应数据域的内容
	 * @param data	需要签名的原文
	 * @return 成功： 初始值
	 * 			失败：null
	 */
	private static  String HashCompress(String data)
	{
		String[] commands = new String[1];
		int status;
		
		int pgklen = 0;//包长度
		int maxpgklen = 223;	//最大包长度
		int len = data.length()/2;
		byte P2;
		int start = 0, end = 0;
		
		
		if ((data == null)  ||  (len == 0))
			return null;
		
		// Splits data into packets of at most 223 bytes, P2 00 while more follow and FF on the
		// last; 500 bytes become 223 (00), 223 (00) and 54 (FF).
		while(len > 0)
		{
			if (len > maxpgklen) {
				P2 = 0; //p2=0表示不是最后一包数据
				pgklen = maxpgklen; //包的长度为最大包长度
			}
			else{
				P2 = (byte) 0xFF; //P2=0FF,表示最后一包的数据 
				pgklen = len; //包长pgklab
			}

			start = end;//数据域的起始位置
			// start and end are hex offsets, twice the byte counts, and end carries over as the
			// next start.
			end = start + 2 * pgklen;
			commands[0] = String.format("807D00%02X%02X%s", P2, pgklen, data.substring(start, end));
			len -= pgklen; //剩余的数据长度

			status = BleApi.samCommand(1, commands);
			if (status != 0)
				return null;

			status = BleApi.judgeResp(1, commands);
			if(status != 0x9000)
				return null;
		}
		
		// Only the last packet's response is returned; earlier responses are overwritten in
		// commands[0].
		return commands[0].substring(0, commands[0].length() - 4);
	}
	
	//RSA私钥签名
	//data 原文数据
	public static String RsaPrikeySign(String data){
		String[] commands = new String[4];
		int status ;
		int len;
		int num;
		
		
		if((data == null) || (data.length() == 0))
			return null;
		
		// Input is capped at 765 bytes (three packets of 255), and the PIN is verified before any
		// signing command.
		len = data.length() >> 1;
		if( len > 765 )
			return null; 
		
		//验证PIN
		status = VerifyPin();
		if(status != 0)
			return null;	
		
		// Up to 255 bytes go in one signing command. Larger input is fed in 255-byte 80CC packets,
		// the last with P2 FF and a trailing byte 14, followed by a signing command with no data.
		if(len <= 255){
			//单包
			commands[0] = String.format("80C20011%02X%s", len, data);
			num = 1;
		}
		else if(len <= 510){
			//双包
			commands[0] = String.format("80CC0100FF%s", data.substring(0, 510));
			// For 400 bytes, the second packet carries the remaining 145 bytes (Lc 0x91) from hex
			// offset 510.
			commands[1] = String.format("80CC01FF%02X%s14", len - 255, data.substring(510));
			commands[2] = "80C200110000";
			num = 3;
		}
		else{	
			//3包
			commands[0] = String.format("80CC0100FF%s", data.substring(0, 510));
			commands[1] = String.format("80CC0101FF%s", data.substring(510, 1020));
			commands[2] = String.format("80CC01FF%02X%s14", len - 510, data.substring(1020));
			commands[3] = "80C200110000";
			num = 4;
		}
		
		status = BleApi.samCommand(num, commands);
		if (status != 0)
			return null;
		
		status = BleApi.judgeResp(num, commands);
		if(status != 0x9000)
			return null;
		
		// The signature is read from the response to the last command of the batch, whichever
		// branch set num.
		return commands[num - 1].substring(0, commands[num - 1].length() - 4);
	}
	
	/**
	* RSA公钥验签
	* @param srcdata待签名原数据,   signdata:签名数据
	* @return 0：验证成功	 否则：失败
	*/
	public static int  RsaPubkeyVerify(String srcdata,String signdata)
	{
		String[] commands = new String[4];
		int status;
		String response = null;
		int len;
		int num;
		
		if((srcdata == null)  ||  (srcdata.length() == 0))
			return  -1;
		
		// The signature must be exactly 256 hex characters (128 bytes), matching Lc 0x80 in the
		// verify command.
		if ((signdata == null) || (signdata.length() != 256)) 
			return  -1;
		
		len = srcdata.length()>>1;
		if( len > 765 )
			return -1; 
		
		//数据源分包HASH
		if(len <= 255 ){
			commands[0] = String.format("80CC0000%02X%s14", len, srcdata);
			num = 1;
		}
		else if(len <= 510){
			commands[0] = String.format("80CC0100FF%s", srcdata.substring(0, 510));
			commands[1] = String.format("80CC01FF%02X%s14", len - 255, srcdata.substring(510));
			num = 2;
		}
		else{	
			commands[0] = String.format("80CC0100FF%s", srcdata.substring(0, 510));
			commands[1] = String.format("80CC0101FF%s", srcdata.substring(510, 1020));
			commands[2] = String.format("80CC01FF%02X%s14", len - 510, srcdata.substring(1020));
			num = 3;
		}
		
		status = BleApi.samCommand(num, commands);
		if (status != 0)
			return status;
		
		status = BleApi.judgeResp(num, commands);
		if(status != 0x9000)
			return status;
		
		String hashvalue = commands[num - 1].substring(0, commands[num - 1].length() - 4);	
		
		//发送验签命令
		commands[0] = "80C4001280" + signdata;
		
		status = BleApi.samCommand(1, commands);
		if (status != 0)
			return status;
		
		status = BleApi.judgeResp(1, commands);
		if(status != 0x9000)
			return status;
		
		//hash结果在响应数据的后44个字符前
		num = commands[0].length() - 44;
		response = commands[0].substring(num, commands[0].length() - 4);
		if (hashvalue.equals(response))
			return 0;
		else
			return -2;
	}
	
	/**
	* SM2私钥签名
	* @param data 原数据
	* @return 成功：返回签名数据
	* 			失败：null
	*/
	public static String Sm2PrikeySign(String data){
		String[] commands = new String[1];
		int status;
		String prikeyId = "0011";
		
		if (data == null)
			return null;
		
		// HashInit with the private key id yields the value that is prefixed to the message, and
		// the combined data is hashed through HashCompress.
		String zValue = HashInit(prikeyId);
		if (zValue == null)
			return null;
		
		//signData：Hash运算的数据源
		String reqdata = zValue + data;
		String hash = HashCompress(reqdata);
		if (hash == null)
			return null;
		// Lc 0x22 is 34 bytes: the two-byte key id plus a 32-byte hash, so HashCompress must
		// return 64 hex characters for the length to agree.
		commands[0] = "8078400022" + prikeyId + hash;
		
		status = BleApi.samCommand(1, commands);
		if (status != 0)
			return null;

		status = BleApi.judgeResp(1, commands);
		if(status != 0x9000)
			return null;
		
		return commands[0].substring(0, commands[0].length() - 4);
	}

	/**
	 * SM2公钥验签
	 * @param srcdata 原数据
	 * @param  signdata:签名数据
	 * @return  int  成功 : 0
	 * 			      失败 : 其他值
	 */
	public static  int  Sm2PubkeyVerify(String srcdata, String signdata)
	{
		String[] commands = new String[1];
		int status;
		String pubkeyId = "0012";
		
		if((srcdata == null) || (signdata == null))
			return -1;
		
		// Id 0012 is used both for the prefix value and for the verify command.
		String zValue = HashInit(pubkeyId);
		if (zValue == null)
			return -1;
		
		//signData：Hash运算的数据源
		String reqdata = zValue + srcdata;
		String hash = HashCompress(reqdata);
		if (hash == null)
			return -1;
		// Lc 0x62 is 98 bytes: key id (2), hash (32) and 64 bytes of signature.
		commands[0] = "8079400062" + pubkeyId + hash + signdata;
		
		status = BleApi.samCommand(1, commands);
		if (status != 0)
			return -1;
		
		status = BleApi.judgeResp(1, commands);
		if(status != 0x9000)
			return -1;
		
		// Every failure, a transport error or a rejected signature alike, maps to -1, so callers
		// cannot tell them apart.
		return 0;
	}

	//国密外部认证
	public static int Sm4ExternalAuth(){
		String[] commands = new String[6];
		int status;
		String response = null;	
		String key = szMasterKey;
		
		//选择MF,获取随机数
		commands[0] = "00A40000023F00";
		commands[1] = "0084000010";
		status = BleApi.samCommand(2, commands);
		if (status != 0)
			return status;

		status = BleApi.judgeResp(2, commands);
		if(status != 0x9000)
			return status;
		
		System.out.println("IssuedReader:外部认证");
		
		//取随机数
		response = commands[1];
		
		//外部认证步骤
		String sRand = response.substring(0, 32);
		
		//加密随机数
		String sData = DES.Sm4Ecb(key, 1, sRand);
		
		commands[0] = "0082000010" + sData;
		status = BleApi.samCommand(1, commands);
		if (status != 0)
			return status;
		
		status = BleApi.judgeResp(1, commands);
		if(status != 0x9000)
			return status;
		
		return 0;
	}
	
	//DES外部认证
	public static int DesExternalAuth(){
		String[] commands = new String[6];
		int status;
		String response = null;	
		String key = szMasterKey;
		
		//选择MF,获取随机数
		commands[0] = "00A40000023F00";
		commands[1] = "0084000008";
		status = BleApi.samCommand(2, commands);
		if (status != 0)
			return status;

		status = BleApi.judgeResp(2, commands);
		if(status != 0x9000)
			return status;
		
		System.out.println("IssuedReader:外部认证");
		
		//取随机数
		response = commands[1];
		
		//外部认证步骤
		String sRand = response.substring(0, 16);
		
		//加密随机数
		String sData = DES.TripleDes((byte)0, (byte)0, sRand, key);
		
		commands[0] = "0082000008" + sData;
		status = BleApi.samCommand(1, commands);
		if (status != 0)
			return status;
		
		status = BleApi.judgeResp(1, commands);
		if(status != 0x9000)
			return status;
		
		return 0;
	}
	
	//创建0015文件
	private static int Create0015File(String file0015)
	{
		String[] commands = new String[6];
		int status = 0;
		
		//创建0015文件,取随机数
		commands[0] = "80E000150728002DF0F0F300";
		if(!bUseSM4)
			commands[1] = "0084000008";
		else
			commands[1] = "0084000010";
		
		status = BleApi.samCommand(2, commands);
		if (status != 0)
			return status;
		
		status = BleApi.judgeResp(2, commands);
		if(status != 0x9000)
			return status;
		
		String sRand = null;
		if(!bUseSM4)
			sRand = commands[1].substring(0, 16);
		else
			sRand = commands[1].substring(0, 32);
		
		//加密文件内容(带填充)
		String sData = "";
		// File content is encrypted under the master key before writing, so the card receives
		// ciphertext rather than the plain record.
		if(!bUseSM4)
			sData = DES.TripleDesWithPadding((byte)0, (byte)0, file0015, szMasterKey, true);
		else
			sData = DES.Sm4EcbWithPadding(szMasterKey, 1, file0015, true);
		
		//写文件命令
		String szInput = String.format("04D69500%02X%s", sData.length()/2 + 4, sData);
		
		//MAC
		String szInitData = sRand;
		String szSingleKey = szMasterKey;
		String szSourceData = szInput;
		String szMacData = "";
		if(!bUseSM4)
			szMacData = DES.CalcSingleMac(szSingleKey, szInitData, szSourceData);
		else
			szMacData = DES.Sm4CbcMacWithPadding(szSingleKey, szInitData, szSourceData);
		
		// The MAC is computed over header plus ciphertext with the challenge as initial data, and
		// its first 4 bytes are appended.
		commands[0] = szInput + szMacData.substring(0, 8);
		status = BleApi.samCommand(1, commands);
		if (status != 0)
			return status;
		
		status = BleApi.judgeResp(1, commands);
		if(status != 0x9000)
			return status;
		
		//读取0015文件
		commands[0] = "00B095002D";
		status = BleApi.samCommand(1, commands);
		if (status != 0)
			return status;
		
		status = BleApi.judgeResp(1, commands);
		if(status != 0x9000)
			return status;
		
		return 0;
	}
	
	public static int CreateFile(){
		String[] commands = new String[6];
		int status;
		String response = null;	
		String key = szMasterKey;
		int num;
		
		System.out.println("CreateFile:进入3F00目录,取随机数");
		
		//选择文件3F00
		commands[0] = "00A40000023F00";
		commands[1] = "0084000008";
		
		status = BleApi.samCommand(2, commands);
		if (status != 0)
			return status;
		
		status = BleApi.judgeResp(2, commands);
		if(status != 0x9000)
			return status;
		
		System.out.println("CreateFile:外部认证");
		
		//外部认证步骤
		response = commands[1];
		String sRand = response.substring(0, 16);
		
		//加密随机数
		String sData = DES.TripleDes((byte)0, (byte)0, sRand, key);
		
		commands[0] = "0082000008" + sData;
		status = BleApi.samCommand(1, commands);
		if (status != 0)
			return status;
		
		status = BleApi.judgeResp(1, commands);
		if(status != 0x9000)
			return status;
		
		System.out.println("IssuedReader:擦除MF,创建KEY文件,装载主控密钥");
		
		//CREAT KEY 文件,最多尝试3次
		for(int i = 0; i < 3; i++)
		{
			commands[0] = "800E000000";//擦除
			commands[1] = "80E00000073F007001FAFFFF";//创建KEY文件
			if(!bUseSM4){
				commands[2] = "80D401001539F0F0AA88" + key; //写DES密钥
				commands[3] = "80D401001536F0F0AA88" + key; //安全修改DES密钥的取值(对称密钥)
			}
			else{
				// SM4 key records are two bytes longer (Lc 0x17 against 0x15) because of the
				// trailing 0004.
				commands[2] = "80D401001739F0F0AA88" + key + "0004"; //写SM4密钥
				commands[3] = "80D401001736F0F0AA88" + key + "0004";    //安全修改密钥
			}
			
			status = BleApi.samCommand(4, commands);
			if (status != 0)
				continue;
			
			status = BleApi.judgeResp(4, commands);
			if(status != 0x9000)
				continue;
			else
				break;
		}
		
		// If every try failed, status holds the last transport code or status word and is
		// returned.
		if(status != 0x9000)
			return status;
		
		//建立0015文件
		MyUtil.writeLog("CreateFile:创建0015文件");
		String sData_0015 = "C9BDB6AB440100011A014401000000000000006620160614FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
		status = Create0015File(sData_0015);
		if (status != 0)
			return status;

		//装载应用
		MyUtil.writeLog("CreateFile:创建DF0A,装载密钥");
		// Creates DF0A, selects it and builds its key file and keys in one six-command batch. The
		// order matters because the later commands act on the directory selected before them.
		commands[0] = "80E0DF0A16382000FAFA95FFFF314554432E5359532E4444463041";//创建文件
		commands[1] = "00A4000002DF0A";  				    //选择文件
		commands[2] = "80E00000073F007001FAFFFF"; //创建KEY文件
		if(!bUseSM4){
			commands[3] = "80D401001539F0F0AA88" + key; //写DES密钥
			commands[4] = "80D401001536F0F0AA88" + key; //安全修改DES密钥的取值(对称密钥)
			// The PIN record's Lc is the PIN bytes plus 5, and the SM4 form adds 2 for 0004, so a
			// 6-byte PIN gives 0B or 0D.
			commands[5] = String.format("80D40100%02X3AF0F0AA88%s", szPin.length()/2 + 5, szPin);               //写PIN对应的记录级密钥
		}
		else{
			commands[3] = "80D401001739F0F0AA88" + key + "0004"; //写SM4密钥
			commands[4] = "80D401001736F0F0AA88" + key + "0004";    //安全修改密钥
			commands[5] = String.format("80D40100%02X3AF0F0AA88%s0004", szPin.length()/2 + 7, szPin);               //写PIN对应的记录级密钥
		}

		status = BleApi.samCommand(6, commands);
		if (status != 0)
			return status;

		status = BleApi.judgeResp(6, commands);
		if(status != 0x9000)
			return status;
		
		//创建文件
		System.out.println("IssuedReader:创建文件");
		// Creates files 11, 12 and 13 inside DF0A, with creation parameters that differ between
		// DES and SM4 modes.
		if(!bUseSM4){
			commands[0] = "80E000110727028DF0F0FFFF";//创建文件11
			commands[1] = "80E0001207260086F0F0FFFF";//创建文件12
			commands[2] = "80E0001307260086F0F0FFFF";//创建文件13
		}
		else{
			commands[0] = "80E0001107270020F0F0FFFF";//创建文件11
			commands[1] = "80E0001207260046F0F0FFFF";//创建文件12
			commands[2] = "80E0001307260046F0F0FFFF";//创建文件13
		}
		
		num = 3;
		
		status = BleApi.samCommand(num, commands);
		if (status != 0)
			return status;

		status = BleApi.judgeResp(num, commands);
		if(status != 0x9000)
			return status;
		
		// Record files 1A and 1B are created in a separate batch, and 0 is returned only after
		// every step has passed.
		commands[0] = "80E0001A07280800F0FAFFFF";//创建记录文件1A
		commands[1] = "80E0001B07280800F0FAFFFF";//创建记录文件1B
		num = 2;
		status = BleApi.samCommand(num, commands);
		if (status != 0)
			return status;

		status = BleApi.judgeResp(num, commands);
		if(status != 0x9000)
			return status;
		
		return 0;
	}

 }
