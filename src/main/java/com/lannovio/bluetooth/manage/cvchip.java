/*
 * Drives a secure chip over BleApi by building hex command strings, sending them with
 * BleApi.samCommand and accepting a step only when BleApi.judgeResp returns status 0x9000. After
 * each call the cmd entries hold the chip's hex responses, which later steps read, usually after
 * dropping the trailing four hex characters of status. CreateFile issues the card and loads
 * szMasterKey and szPin onto it. The other methods authenticate, generate key pairs, store and
 * read back a length-prefixed certificate, and read and decrypt a public key. They also encrypt,
 * decrypt, sign and verify with key files 0011 and 0012. The static bUseSM4 flag picks the
 * DES-family or SM4 variant in every method that branches on it.
 */
package com.lannovio.bluetooth.manage;

import com.android.util.MyUtil;
import com.android.recharge.DES;

public class cvchip {
	/**
	 * Read afresh on each call, so changing it between calls changes the challenge length (8 or 16
	 * bytes), the MAC and cipher functions and the command forms used by the next call.
	 */
	public static boolean bUseSM4 = false;
	public static String szMasterKey = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"; //主控密钥: 外部认证、安全报文, CreateFile装载到卡上
	public static String szPin = "554E49544F4C"; //PIN: VerifyPin校验, CreateFile装载到卡上
	
	public cvchip()
	{
		;
	}

	/**
	 * Returns true only when the transport call returns 0 and the status word is 0x9000; any other
	 * result gives false.
	 */
	public static boolean GenRSAKey(int rsatype)
	{
		String[] cmd= new String[1];
		int res = 0;
		int JudgeRes;
		cmd[0] = "80AE04000400120011";
		res = BleApi.samCommand(1, cmd);
		if(res!=0)
		{
			return false;
		}
		JudgeRes = BleApi.judgeResp(1,cmd);
		if(JudgeRes != 0x9000)
		{
			return false;
		}
		return true;
	}

	public static boolean GenSM2Key()
	{
		String[] cmd= new String[1];
		int res = 0;
		int JudgeRes;
		cmd[0] = "80CE00000400120011";//产生加密对 0011和0012
		res = BleApi.samCommand(1, cmd);
		if(res!=0)
		{
			return false;
		}
		JudgeRes = BleApi.judgeResp(1,cmd);
		if(JudgeRes != 0x9000)
		{
			return false;
		}
		return true;
	}

	/**
	 * szdir is appended as is, so it must be exactly four hex characters to match the two-byte
	 * length already written into the command.
	 */
	public static boolean EnterDir(String szdir)
	{
		String[] cmd= new String[1];
		int res = 0;
		int JudgeRes;
		cmd[0] = "00A4000002"+szdir;
		res = BleApi.samCommand(1, cmd);
		if(res!=0)
			return false;
		JudgeRes = BleApi.judgeResp(1,cmd);
		if(JudgeRes != 0x9000)
			return false;
		return true;
	}

	/**
	 * Returns 0 on success, -1 for null, empty or over-long data or a null MAC, and otherwise the
	 * transport code or the failing status word. The hex limit of 0x1000 characters equals 0x800
	 * bytes, the same bound GetDevCertID enforces on read-back.
	 */
	public static int SaveCert(int fileid, String szCerdata, boolean bMac)
	{
		int res = 0;
		int JudgeRes;
		String[] cmd = new String[2];

		byte[] szfileid= MyUtil.bigIntToBytes(fileid);
		MyUtil.writeLog("readCer fileid = "+fileid);
		if(szCerdata == null || szCerdata.length() == 0|| szCerdata.length() >= 0x1000)
		{
			return -1;
		}

		cmd[0] = "00A4000002"+MyUtil.binToHex(szfileid,2,2);
		res = BleApi.samCommand(1, cmd);
		if(res!=0)
			return res;
		JudgeRes = BleApi.judgeResp(1,cmd);
		if(JudgeRes != 0x9000)
		{
			res = JudgeRes;
			return res;
		}

		// Prepends the two-byte binary length, which GetDevCertID reads first. Example: 1000 hex
		// chars (500 bytes) get prefix 01F4, giving 1004 hex chars, written as chunks of 494, 494
		// and 16 at byte offsets 0, 247 and 494.
		byte[] szCerLen = MyUtil.bigIntToBytes(szCerdata.length()/2);
		String szCerdataLen = new StringBuilder(MyUtil.binToHex(szCerLen,2,2)).append(szCerdata).toString();
		int temp, len,index;
		if(bMac)
		{
			//加MAC
			index = 0;
			len = 0;
			temp = szCerdataLen.length(); //len(hex)
			// Each pass writes at most 494 hex characters (247 bytes) and advances index and temp
			// in hex characters, so the loop ends exactly when all of szCerdataLen is sent.
			while(temp > 0)
			{
				if(temp<494)
					len = temp;   //len(hex)
				else
					len = 494;

				System.out.println("len = "+len);
				System.out.println("index = "+index);
				System.out.println("temp = "+temp);
				// index counts hex characters, so halving it gives the byte offset sent in the
				// command.
				szfileid = MyUtil.bigIntToBytes(index/2);
				// Adds 4 because the command carries the first 4 bytes (8 hex chars) of the MAC
				// after the data.
				byte[] szCerLen2 = MyUtil.intToBytes((len/2)+4);

				//先取8个字节的随机数, SM4的话就是16个字节
				String szRandom = null;//先取8个字节的(或者16个字节)随机数
				String szMacIn = null;// 组织Mac输入： (随机数(8或16字节)||04D6||P1||P2||LC||DATA)
				String szMacKey = szMasterKey;
				String szSMac = null;//写文件的Mac
				if(!bUseSM4)
					cmd[0] = "0084000008";//DES
				else
					cmd[0] = "0084000010";//SM4
				// A new challenge is fetched for every chunk, so each chunk's MAC is computed with
				// its own random value.
				res = BleApi.samCommand(1, cmd);
				if(res!=0)
					return res;
				JudgeRes = BleApi.judgeResp(1,cmd);
				if(JudgeRes != 0x9000)
				{
					res = JudgeRes;
					return res;
				}
				if(!bUseSM4)
					szRandom = cmd[0].substring(0,16);
				else
					szRandom = cmd[0].substring(0,32);
				// The MAC covers the command header, offset, length byte and chunk. The random
				// value is passed to the MAC function separately rather than concatenated here.
				szMacIn = new StringBuilder("04D6").append(MyUtil.binToHex(szfileid,2,2)).append(MyUtil.binToHex(szCerLen2,0,1)+szCerdataLen.substring(index,index+len)).toString();
				//单次DES或SM4计算Mac
				if(!bUseSM4)
					szSMac = DES.CalcSingleMac(szMacKey, szRandom, szMacIn);
				else
					szSMac = DES.Sm4CbcMacWithPadding(szMacKey, szRandom, szMacIn);
				if(szSMac == null)
					return -1;
				MyUtil.writeLog("smac = "+szSMac);
				//加Mac的写文件命令
				cmd[0] = szMacIn + szSMac.substring(0,8);

				res = BleApi.samCommand(1, cmd);
				if(res!=0)
					return res;
				JudgeRes = BleApi.judgeResp(1,cmd);
				if(JudgeRes != 0x9000)
				{
					res = JudgeRes;
					return res;
				}
				index += len;//len(hex)
				temp -= len;//len(hex)
			}
		}
		else
		{
			//不加MAC
			index = 0;
			len = 0;
			temp = szCerdataLen.length(); //len(hex)
			while(temp > 0)
			{
				if(temp<494)
					len = temp;   //len(hex)
				else
					len = 494;

				System.out.println("len = "+len);
				System.out.println("index = "+index);
				System.out.println("temp = "+temp);
				szfileid = MyUtil.bigIntToBytes(index/2);
				// Without a MAC the length byte is just the chunk's byte count.
				byte[] szCerLen2 = MyUtil.intToBytes(len/2);

				cmd[0] = "00D6"+MyUtil.binToHex(szfileid,2,2)+MyUtil.binToHex(szCerLen2,0,1)+szCerdataLen.substring(index,index+len);
				res = BleApi.samCommand(1, cmd);
				if(res!=0)
					return res;
				JudgeRes = BleApi.judgeResp(1,cmd);
				if(JudgeRes != 0x9000)
				{
					res = JudgeRes;
					return res;
				}
				index += len;//len(hex)
				temp -= len;//len(hex)
			}
		}
		return 0;
	}

	/**
	 * Returns the stored certificate hex without its length prefix, or null on any transport or
	 * status failure or a stored length of 0 or at least 0x800 bytes.
	 */
	public static String GetDevCertID(int fileid)
	{
		int res = 0;
		int JudgeRes;
		String[] cmd = new String[2];

		byte[] szfileid= MyUtil.bigIntToBytes(fileid);
		MyUtil.writeLog("readCer fileid = "+fileid);
		cmd[0] = "00A4000002"+MyUtil.binToHex(szfileid,2,2);
		// Both commands go in one batch; afterwards cmd[1] holds the two-byte length prefix that
		// SaveCert wrote at offset 0.
		cmd[1] = "00B0000002";
		res = BleApi.samCommand(2, cmd);
		if(res!=0)
			return null;
		JudgeRes = BleApi.judgeResp(2,cmd);
		if(JudgeRes != 0x9000)
			return null;

		szfileid = MyUtil.hexToBin(cmd[1]);
		// Big-endian 16-bit length in bytes, masked so a high byte of 0x80 or more does not go
		// negative.
		int len = szfileid[0]<<8&0xff00 | szfileid[1]&0xff;//len(bin)
		if(len == 0 || len >= 0x800)
			return null;
		boolean bfirst = true;
		byte[] szOffset;
		byte[] szLen;
		int index =2;
		String szCerHexData = null;
		MyUtil.writeLog("cer total = "+len);
		while(len > 0)
		{
			int readLen;
			// Reads in pieces of at most 120 bytes. Example: a length of 300 gives reads of 120,
			// 120 and 60 bytes at offsets 2, 122 and 242.
			if(len >120)
			{
				readLen = 120; //len(bin)
			}
			else
			{
				readLen = len; //len(bin)
			}
			// index starts at 2 so the length prefix itself is skipped.
			szOffset = MyUtil.bigIntToBytes(index);
			szLen = MyUtil.intToBytes(readLen);
			cmd[0] = "00B0"+MyUtil.binToHex(szOffset,2,2)+MyUtil.binToHex(szLen,0,1);
			res = BleApi.samCommand(1, cmd);
			if(res!=0)
				return null;
			JudgeRes = BleApi.judgeResp(1,cmd);
			if(JudgeRes != 0x9000)
			{
				return null;
			}
			if(bfirst)
			{
				bfirst = false;
				// Drops the four trailing status characters before concatenating each piece.
				szCerHexData = cmd[0].substring(0, cmd[0].length()-4);
			}
			else
				szCerHexData += cmd[0].substring(0, cmd[0].length()-4);

			index += readLen;   //len(bin)
			len -= readLen;     //len(bin)
		}
		if(szCerHexData != null)
			MyUtil.writeLog("get cer len = "+szCerHexData.length());
		return szCerHexData;
	}

	/**
	 * Only for status words 0x61xx; the low byte becomes the requested length, e.g. 0x6180 builds
	 * 00C0000080. The returned hex still ends with its status word, and null covers both the
	 * non-0x61 case and failures.
	 */
	public static String GetResponse(int sw)
	{
		int res = 0;
		int JudgeRes;
		String[] cmd = new String[1];
		if((sw & 0xFF00) == 0x6100)
		{
			cmd[0] = String.format("00C00000%02X", sw&0xff);
			res = BleApi.samCommand(1, cmd);
			if(res!=0)
				return null;
			JudgeRes = BleApi.judgeResp(1,cmd);
			if(JudgeRes != 0x9000)
				return null;
			return cmd[0];
		}
		return null;
	}

	public static String GetDevPubkey(int fileid)
	{
		int res = 0;
		int JudgeRes;
		String[] cmd = new String[2];
		byte[] szfileid= MyUtil.bigIntToBytes(fileid);
		MyUtil.writeLog("readKey fileid = "+fileid);
		cmd[0] = "00A4000002"+MyUtil.binToHex(szfileid,2,2);
		// Select and challenge run as one batch, so the random value is read from cmd[1].
		if(!bUseSM4)
			cmd[1]= "0084000008";//DES
		else
			cmd[1]= "0084000010";//SM4
		res = BleApi.samCommand(2, cmd);
		if(res!=0)
			return null;
		JudgeRes = BleApi.judgeResp(2,cmd);
		if(JudgeRes != 0x9000)
			return null;

		//加密读取, 不验证MAC
		String szRandom = null;								//先取8或者16个字节的随机数
		String szMacIn = null;								// 组织Mac输入： (随机数||04C5920004)
		String szMacKey = szMasterKey;
		String szSMac = null;									//命令的Mac

		//取随机数
		if(!bUseSM4)
			szRandom = cmd[1].substring(0, 16); //取其中8个字节的随机数
		else
			szRandom = cmd[1].substring(0, 32); //取其中16个字节的随机数

		// A fixed command is protected by a MAC over it with the current challenge, and the first
		// 4 MAC bytes are appended at 323.
		szMacIn = "04C5920004";
		if(!bUseSM4)
			szSMac = DES.CalcSingleMac(szMacKey, szRandom, szMacIn);
		else
			szSMac = DES.Sm4CbcMacWithPadding(szMacKey, szRandom, szMacIn);
		if(szSMac == null)
			return null;
		MyUtil.writeLog("smac = "+szSMac);
		//加Mac的读加密文件命令
		cmd[0] = szMacIn + szSMac.substring(0,8);
		res = BleApi.samCommand(1, cmd);
		if(res!=0)
			return null;
		JudgeRes = BleApi.judgeResp(1,cmd);
		// The chip may answer 0x61xx, in which case GetResponse fetches the data; otherwise only
		// 0x9000 continues.
		if((JudgeRes&0xFF00) == 0x6100)
		{
			cmd[0] = GetResponse(JudgeRes);
			if(cmd[0] == null)
				return null;
		}
		else if(JudgeRes != 0x9000)
		{
			return null;
		}
		//解密
		int keylen = cmd[0].length()-12;

		MyUtil.writeLog("公钥密文长度："+keylen);

		String szEnCer = cmd[0].substring(0,keylen);

		String szDeCer = null;
		if(!bUseSM4)
			szDeCer = DES.TripleDesWithPadding((byte)1,(byte)0,szEnCer,szMacKey,true);
		else
			szDeCer = DES.Sm4EcbWithPadding(szMacKey,0,szEnCer,true);
		MyUtil.writeLog("公钥明文长度："+szDeCer.length());

		return szDeCer;
	}

	/**
	 * Returns the chip's result without status, or null for empty input or data over 0x75 (117)
	 * bytes. Example: 100 bytes gives len 102 (0x66) after adding 2 for the key id 0012, and the
	 * command 80A680 66 66 0012 followed by the data.
	 */
	public static String PubkeyEncypt(String szData)
	{
		int res = 0;
		int JudgeRes;
		String[] cmd = new String[1];
		int len = 0;
		if(szData == null || szData.length() == 0)
			return null;
		len = szData.length()/2;
		if(len>0x75)
		{
			return null;
		}
		len +=2;
		//加密
		if(!bUseSM4)
			cmd[0] = String.format("80A680%02X%02X0012%s",len,len,szData);//DES
		else
			cmd[0] = String.format("80C480%02X%02X0012%s",len,len,szData);//SM4
		res = BleApi.samCommand(1, cmd);
		if(res!=0)
			return null;
		JudgeRes = BleApi.judgeResp(1,cmd);
		if(JudgeRes != 0x9000)
			return null;
		return cmd[0].substring(0,cmd[0].length()-4);
	}

	/**
	 * The PIN must be verified before decrypting; a failed verify returns null without sending the
	 * decrypt command.
	 */
	public static String PrikeyDecypt(String szData)
	{
		int res = 0;
		int JudgeRes;
		String[] cmd = new String[1];
		int len = 0;
		if(szData == null)
			return null;
		MyUtil.writeLog("PrikeyDecypt: dataLen = " + (szData.length()/2));
		res = VerifyPin();
		if(res!=0)
			return null;

		//解密
		len = szData.length()/2+2;
		// The DES form carries the length once with a fixed 00 byte before it, while the SM4 form
		// repeats the length twice as in PubkeyEncypt.
		if(!bUseSM4)
			cmd[0] = String.format("80A80000%02X0011%s",len,szData);//DES
		else
			cmd[0] = String.format("80C880%02X%02X0011%s",len,len,szData);//SM4
		res = BleApi.samCommand(1, cmd);
		if(res!=0)
			return null;
		JudgeRes = BleApi.judgeResp(1,cmd);
		if(JudgeRes != 0x9000)
			return null;

		return cmd[0].substring(0,cmd[0].length()-4);
	}

	/**
	 * Returns 0 on success, the transport code if sending fails, or the status word if it is not
	 * 0x9000. Lc is the PIN's byte count, szPin's length divided by 2.
	 */
	public static int VerifyPin ()
	{
		int res = 0;
		int JudgeRes;
		String[] cmd = new String[1];
		cmd[0] = String.format("00200000%02X%s", szPin.length()/2, szPin);//校验PIN
		res = BleApi.samCommand(1, cmd);
		if(res!=0)
			return res;
		JudgeRes = BleApi.judgeResp(1,cmd);
		if(JudgeRes != 0x9000)
		{
			res = JudgeRes;
			return res;
		}
		return 0;
	}

	/**
	 * Sends pData in packages of at most 0xDF bytes and returns the response to the last package,
	 * status word included, or null on empty input or any failure.
	 */
	private static String HashAsymc(byte P1, byte P2, String pData)
	{
		int res = 0;
		int JudgeRes;
		String[] cmd = new String[1];
		String szResData = null;
		int nMaxPkgLen = 0xDF;             //223
		int nPkgLen = 0;
		int nTotal = 0;
		int index = 0,start,count;
		if(pData == null||pData.length()==0)
			return null;
		nTotal = pData.length()/2;
		start = 0;
		index = 0;
		count = 0;
		while(nTotal>0)
		{
			if(nTotal > nMaxPkgLen)
			{
				nPkgLen = nMaxPkgLen;
				// Bit value 2 of P2 marks that more packages follow. Example: 500 bytes go as 223
				// and 223 with the bit set, then 54 with it cleared.
				P2 |= 2; //设置还有后续包标志
			}
			else
			{
				nPkgLen = nTotal;
				// Keeps only bit 0, which callers set to 1 for the SM4 variant, so the last
				// package keeps that flag.
				P2 &= 1; //最后一包, 清除后续包标志
			}
			start = count;
			index = start + 2 * nPkgLen;
			cmd[0] = String.format("80CD%02X%02X%02X%s", P1, P2, nPkgLen, pData.substring(start, index));
			count = count + 2 * nPkgLen;
			nTotal -= nPkgLen;
			res = BleApi.samCommand(1, cmd);
			if(res!=0)
				return null;
			JudgeRes = BleApi.judgeResp(1,cmd);
			if(JudgeRes != 0x9000)
			{
				return null;
			}
			// Earlier responses are overwritten, so only the last one is returned.
			szResData = cmd[0];
		}
		return szResData;
	}

	/**
	 * Signs with key file 0011 and returns the signature hex, or null on null input or failure.
	 */
	public static String PrikeySign(String pData)
	{
		String szResData = null;
		byte P1 = 0x01;
		byte P2 = 0x00;
		String szPrikeyID = "0011",szPubkeyID = "0012";
		if(pData == null)
			return null;

		String szReqData = null;
		if(!bUseSM4)
		{
			P2 = 0x00;
			szReqData = new StringBuilder(szPrikeyID).append(pData).toString();
		}
		else
		{
			P2 = 0x01;
			String szUserID = "31323334353637383132333435363738";
			// 10 is 0x10, the byte length of szUserID (32 hex characters).
			szReqData = new StringBuilder(szPrikeyID).append(szPubkeyID).append("10").append(szUserID).append(pData).toString();
		}

		szResData = HashAsymc(P1,P2,szReqData);
		if(szResData == null)
			return null;

		MyUtil.writeLog("PrikeySign: resDataLen = " + (szResData.length()/2));
		String SignData = null;
		// The response starts with a 20-byte (DES) or 32-byte (SM4) digest part, which is skipped.
		// The 4 trailing status characters are also cut, leaving the signature.
		if(!bUseSM4)
		{
			String szDgstID = szResData.substring(0,0x14*2); //取出摘要索引
			SignData = szResData.substring(0x14*2,szResData.length()-4);
		}
		else
		{
			String szDgstID = szResData.substring(0,0x20*2); //取出摘要索引
			SignData = szResData.substring(0x20*2,szResData.length()-4);
		}
		return SignData;

	}

	/**
	 * Returns 0 when every package of the request gets 0x9000, -1 for null input and -2 otherwise.
	 * The response content itself is not inspected.
	 */
	public static int PubkeyVerify(String pData, String sig)
	{
		byte P1 = 0x02;
		byte P2 = 0x00;
		String szPubkeyID = "0012";

		if(pData == null || sig == null)
			return -1;
		String szReqData = null;
		if(!bUseSM4)
		{
			P2 = 0x00;
			szReqData = new StringBuilder(szPubkeyID).append(sig).append(pData).toString();
		}
		else
		{
			P2 = 0x01;
			String szUserID = "31323334353637383132333435363738";
			szReqData = new StringBuilder(szPubkeyID).append("10").append(szUserID).append(sig).append(pData).toString();
		}
		String szResData = HashAsymc(P1, P2, szReqData);
		if(szResData == null)
			return -2;
		return 0;
	}

	/**
	 * Takes a 16-byte challenge, encrypts it with szMasterKey (flag 1) and sends it back. Returns
	 * 0, a transport code or the failing status word.
	 */
	public static int Sm4ExternalAuth()
	{
		int res = 0;
		int JudgeRes;
		String[] cmd = new String[6];
		String szRand;
		String szData;
		String TK_MF = szMasterKey;

		cmd[0] = "0084000010";
		res = BleApi.samCommand(1, cmd);
		if(res!=0)
			return res;
		JudgeRes = BleApi.judgeResp(1,cmd);
		if(JudgeRes != 0x9000)
		{
			res = JudgeRes;
			return res;
		}
		System.out.println("IssuedReader:外部认证");
		szRand = cmd[0].substring(0, 32);
		szData = DES.Sm4Ecb(TK_MF,//密钥
				1,//加解密标志
				szRand);  //数据
		cmd[0] = "0082000010"+szData;

		res = BleApi.samCommand(1, cmd);
		if(res!=0)
			return res;
		JudgeRes = BleApi.judgeResp(1,cmd);
		if(JudgeRes != 0x9000)
		{
			res = JudgeRes;
			return res;
		}

		return 0;
	}

	/**
	 * Same flow as Sm4ExternalAuth with an 8-byte challenge and triple DES. Returns 0, a transport
	 * code or the failing status word.
	 */
	public static int DesExternalAuth()
	{
		int res = 0;
		int JudgeRes;
		String[] cmd = new String[6];
		String szRand;
		String szData;
		String sKey = szMasterKey;

		cmd[0] = "0084000008";
		res = BleApi.samCommand(1, cmd);
		if (res != 0)
			return res;
		JudgeRes = BleApi.judgeResp(1, cmd);
		if (JudgeRes != 0x9000) {
			res = JudgeRes;
			return res;
		}
		System.out.println("IssuedReader:外部认证");
		szRand = cmd[0].substring(0, 16);
		//3DES计算
		szData = DES.TripleDes((byte) 0, (byte) 0, szRand,//数据
		                       sKey);//密钥

		cmd[0] = "0082000008" + szData;

		res = BleApi.samCommand(1, cmd);
		if (res != 0)
			return res;
		JudgeRes = BleApi.judgeResp(1, cmd);
		if (JudgeRes != 0x9000) {
			res = JudgeRes;
			return res;
		}
		return 0;

	}

	/**
	 * Encrypts pFileData with szMasterKey and writes it with a MAC computed over a fresh
	 * challenge. Returns 0 or the first transport code or failing status word.
	 */
	private static int Write0015File(String pFileData)
	{
		int res = 0;
		int JudgeRes;
		String[] cmd = new String[6];
		String szRand = null;
		String szData = null;
		String AMK_MF = szMasterKey;
		String szCmd = null;
		String szMac = null;
		//取随机数
		if(!bUseSM4)
			cmd[0] = "0084000008";
		else
			cmd[0] = "0084000010";
		res = BleApi.samCommand(1, cmd);
		if(res!=0)
			return res;
		JudgeRes = BleApi.judgeResp(1,cmd);
		if(JudgeRes != 0x9000)
		{
			res = JudgeRes;
			return res;
		}
		if(!bUseSM4)
		{
			szRand = cmd[0].substring(0, 16);
			//数据3DES加密
			szData = DES.TripleDesWithPadding((byte)0, (byte)0, pFileData,AMK_MF,true);
			//组写的命令
			szCmd = String.format("04D69500%02X%s", szData.length()/2+4, szData);
			//求MAC
			szMac = DES.CalcSingleMac(AMK_MF, szRand, szCmd);
			MyUtil.writeLog("szData.length = "+szData.length());
		}
		else
		{
			szRand = cmd[0].substring(0, 32);
			//数据SM4加密
			szData = DES.Sm4EcbWithPadding(AMK_MF, 1, pFileData,true);
			//组写的命令
			szCmd = String.format("04D69500%02X%s", szData.length()/2+4, szData);
			//求MAC
			szMac = DES.Sm4CbcMacWithPadding(AMK_MF, szRand, szCmd);
			MyUtil.writeLog("szData.length = "+szData.length());
		}
		MyUtil.writeLog("szCmd.length = "+szCmd.length());
		MyUtil.writeLog("szMac.length = "+szMac.length());
		cmd[0] = szCmd + szMac.substring(0, 8);
		res = BleApi.samCommand(1, cmd);
		if(res!=0)
			return res;
		JudgeRes = BleApi.judgeResp(1,cmd);
		if(JudgeRes != 0x9000)
		{
			res = JudgeRes;
			return res;
		}

		// The read-back only affects the result through its status word.
		cmd[0] = "00B095002D";  //读明文
		res = BleApi.samCommand(1, cmd);
		if(res!=0)
			return res;
		JudgeRes = BleApi.judgeResp(1,cmd);
		if(JudgeRes != 0x9000)
		{
			res = JudgeRes;
			return res;
		}
		return 0;
	}

	/**
	 * Issues the card and returns 0 on success or the first transport code or failing status word.
	 */
	public static int CreateFile()
	{
		int res = 0;
		int JudgeRes;
		String[] cmd = new String[6];
		//外部认证
		System.out.println("CreateFile:进入3F00目录,取随机数");
		String sKey = szMasterKey;

		cmd[0] = "00A40000023F00";
		res = BleApi.samCommand(1, cmd);
		if(res!=0)
			return res;
		JudgeRes = BleApi.judgeResp(1,cmd);
		// If 3F00 cannot be selected, authentication is skipped and creation starts directly.
		if(JudgeRes == 0x9000)
		{
			// 验证密钥
			if(bUseSM4)
				res = Sm4ExternalAuth();
			else
				res = DesExternalAuth();
			// Besides success, the status words 0x9403, 0x6A88 and 0x6A82 from authentication also
			// let the command at 716 run; any other value is returned.
			if(res == 0 || res ==0x9403||res ==0x6a88||res ==0x6a82)
			{
				cmd[0] = "800e000000";
				res = BleApi.samCommand(1, cmd);
				if(res!=0)
					return res;
				JudgeRes = BleApi.judgeResp(1,cmd);
				if(JudgeRes != 0x9000)
				{
					// 0x6982 is tolerated here as well as 0x9000.
					if(JudgeRes!=0x6982)
					{
						res = JudgeRes;
						return res;
					}
				}
			}
			else
			{
				return res;
			}
		}

		System.out.println("IssuedReader:擦除MF,创建KEY文件,装载主控密钥");
		// The four-command batch is tried up to three times. res ends as 0x9000 on success, or as
		// the last transport code or status word, which is then returned.
		for(int i = 0;i<3;i++)
		{
			cmd[0] = "80E03F000D38FFFFF0F0FFFFFFFFFFFFFFFF";
			cmd[1] = "80E00000073F0080FFF000FF";
			if(!bUseSM4)
			{
				cmd[2] = "80D401001539F0F00A0F"+sKey;//DES算法
				cmd[3] = "80D401001536F0F00F0F"+sKey;
			}
			else
			{
				cmd[2] = "80D401001539F0F00A4F"+sKey;//SM4算法
				cmd[3] = "80D401001536F0F00F4F"+sKey;
			}
			res = BleApi.samCommand(4, cmd);
			if(res==0)
			{
				res = BleApi.judgeResp(4,cmd);
				if(res == 0x9000)
					break;
			}
		}
		if(res != 0x9000)
		{
			return res;
		}

		MyUtil.writeLog("CreateFile:创建0015文件");
		cmd[0] = "80E000150728002DF0F0F300";
		res = BleApi.samCommand(1, cmd);
		if(res!=0)
			return res;
		JudgeRes = BleApi.judgeResp(1,cmd);
		if(JudgeRes != 0x9000)
		{
			res = JudgeRes;
			return res;
		}

		MyUtil.writeLog("CreateFile:创建DF0A,装载密钥");
		cmd[0] = "80E0DF0A11383333F0F0FFFFFFA00000000386980701";
		cmd[1] = "00A4000002DF0A";
		cmd[2] = "80E00000073F0200FFF000FF";

		if(!bUseSM4)
		{
			cmd[3] = "80D401001539F0F00A0F"+sKey;
			cmd[4] = "80D401001536F0F00F0F"+sKey;
			// Lc is the PIN's byte count plus 5. Example: the 12-hex-character szPin gives 6 + 5 =
			// 11, written as 0B.
			cmd[5] = String.format("80D40100%02X3AF0F0000F%s", szPin.length()/2 + 5, szPin);
		}
		else
		{
			cmd[3] = "80D401001539F0F00A4F"+sKey;
			cmd[4] = "80D401001536F0F00F4F"+sKey;
			cmd[5] = String.format("80D40100%02X3AF0F0004F%s", szPin.length()/2 + 5, szPin);
		}
		res = BleApi.samCommand(6, cmd);
		if(res!=0)
			return res;
		JudgeRes = BleApi.judgeResp(6,cmd);
		if(JudgeRes != 0x9000)
		{
			res = JudgeRes;
			return res;
		}

		System.out.println("IssuedReader:创建文件");
		// The DES and SM4 branches send different file-creation commands, chosen by bUseSM4 at
		// issue time.
		if(!bUseSM4)
		{
			cmd[0] = "80E00011073D04000FF000FF";
			cmd[1] = "80E00012073C0080F0F0FF00";
			cmd[2] = "80E00013073C0080F0F0FF00";
		}
		else
		{
			cmd[0] = "80E00011073D02000FF000FF";
			cmd[1] = "80E00012073C0040F0F0FF00";
			cmd[2] = "80E00013073C0040F0F0FF00";
		}
		res = BleApi.samCommand(3, cmd);
		if(res!=0)
			return res;
		JudgeRes = BleApi.judgeResp(3,cmd);
		if(JudgeRes != 0x9000)
		{
			res = JudgeRes;
			return res;
		}

		cmd[0] = "80E0001A07280800F0F0F2FF";
		cmd[1] = "80E0001B07280800F0F0F0FF";
		cmd[2] = "80e0050000";
		res = BleApi.samCommand(3, cmd);
		if(res!=0)
			return res;
		JudgeRes = BleApi.judgeResp(3,cmd);
		if(JudgeRes != 0x9000)
		{
			res = JudgeRes;
			return res;
		}
		MyUtil.writeLog("CreateFile:发行成功！");
		return 0;
	}

}
