/*
 * Drives smart-card command sequences against an OBU reached through DsrcApi and against cards in
 * local slots (a key card or PSAM). These sequences issue the OBU in two stages, activate it, read
 * its system and vehicle files, and run a simulated purchase on its IC card. Most public
 * operations first select directories on the slot card, then wake the OBU through InitObuStart or
 * FindObu, which take the shared sysInfo and cardInfo fields that later steps read. Secured writes
 * and key loads share one pattern: fetch a challenge from the OBU, have the slot card compute a
 * MAC or export a key over it, and send the result back. A step succeeds only when the transport
 * returns 0 and judgeResp returns 0x9000.
 */
package com.lannovio.etc.manage;

import com.android.util.MyUtil;

import etc.obu.data.CardInformation;
import etc.obu.data.DsrcStatus;
import etc.obu.data.ObuSystemInformation;
import etc.obu.data.ObuVehicleInformation;

public class obuApi {
/**
 * Shared OBU state: InitObuStart stores the ESAM id and diversification serial here, and the
 * public operations read it afterwards, so each must run after an OBU search in the same call.
 */
ObuSystemInformation sysInfo=new ObuSystemInformation();
CardInformation cardInfo=new CardInformation();
/**
 * Channel numbers passed to obuCosCommand: card commands go to channel 1, ESAM commands to channel
 * 2.
 */
private int ICC_CHANNEL=1;
private int ESAM_CHANNEL=2;
// 母卡PIN(十六进制)
public static String xsKEYCARD_PIN="3132333435363738";
	/*************************
	 * 输出调试信息
	 * @param msg
	 */
	private void DEBUG_MSG(String msg)	{
		// Each message goes both to the app log and to standard output.
		MyUtil.writeLog(msg);
		System.out.println(msg);
	}
	/*****************
	 * 设置OBU电源电压
	 * @param power_lev
	 * @return
	 */
	
	private boolean SetObuPowerDeal(byte power_lev)
	{
		// Sends the single level byte as two hex digits, and the array slot is overwritten with
		// the reply. Success needs a reply of at least two bytes whose first byte is 0 and whose
		// second byte echoes the requested level.
		int ChannelID=186;
		String[] commands=new String[1];
		byte[] bin=new byte[1];
		bin[0]=power_lev;
		commands[0]=MyUtil.binToHex(bin, 0, 1);
		
		int status=DsrcApi.obuCosCommand(ChannelID, 1, commands);
		if(status!=0)	return false;
		
		bin=MyUtil.stringToByte(commands[0]);
		if(bin.length<2)	return false;
		if((bin[0]==0)&&(bin[1]==power_lev))	return true;
		return false;
	}
	
	/**
	 * Returns the second reply byte as the level, or -1 on any failure, so callers cannot tell
	 * failure apart from a reported level byte of 0xFF.
	 */
	private byte GetObuPowerDeal()
	{
		int ChannelID=188;
		String[]commands=new String[1];
		commands[0]="00";
		
		int status=DsrcApi.obuCosCommand(ChannelID, 1, commands);
		
		if (status!=0)	return -1;
		byte []bin=MyUtil.stringToByte(commands[0]);
		if(bin.length<2) return -1;
		if(bin[0]!=0)	return -1;
		return bin[1];
	}
	
	/**
	 * The search loop runs exactly once. Both commands select the master file 3F00 and then read
	 * from the ESAM, and the reply determines the ESAM id and the diversification serial in
	 * sysInfo. With ChangeDir, it also selects DF01 before returning.
	 */
	private boolean InitObuStart(boolean ChangeDir)
	{
		DEBUG_MSG("搜索唤醒OBU，并初始化进入目录，取芯片号\r\n");
	
		boolean found=false;
		int cnt;
		for (cnt=0;cnt<1;cnt++)
		{
			found=DsrcApi.FindObu(sysInfo,cardInfo);
			if(found) break;
		}
		if (!found)		return false;
		DEBUG_MSG("找到OBU\r\n");
		
		String[]commands=new String[2];
		String response=null;
		int status;
		
		int ChannelID=ESAM_CHANNEL;
		commands[0]="00A40000023F00";
		commands[1]="80F6000304";
		// obuCosCommand replaces each commands[i] with its reply, so the response is read from the
		// same array afterwards.
		status=DsrcApi.obuCosCommand(ChannelID, 2, commands);
		if (status!=0)	return false;
		
		status=DsrcApi.judgeResp(2, commands);
		// 成功取到ESAM
		if (status==0x9000)
		{
			// Keeps the first four reply bytes as the ESAM id and doubles them to form the 8-byte
			// diversification serial, for example "A1B2C3D4" becomes "A1B2C3D4A1B2C3D4".
			response=commands[1].substring(0, 8);
			sysInfo.setEsamId(response);
			sysInfo.setDivSn(response+response);
		}
	// 成功进入目录，没有取到ESAM
		else if (status==0x6D00)
		{
			// The placeholder values keep the same lengths as the success case (8 and 4 bytes), so
			// later string formatting still builds correctly sized commands.
			sysInfo.setDivSn("FFFFFFFFFFFFFFFF");
			sysInfo.setEsamId("FFFFFFFF");
		}
		else 	return false;
		
		
		if (ChangeDir)
		{
			commands[0]="00A4000002DF01";
			status=DsrcApi.obuCosCommand(ChannelID, 1, commands);
			if(status!=0)	return false;
			
			status=DsrcApi.judgeResp(1, commands);
			if(status!=0x9000)	return false;
		}
		return true;
	}
	/***********
	 * 构造写数据指令
	 * @param hexdata
	 * @param fileid
	 * @param start
	 * @param needmac
	 * @return
	 */
	
	private String make_write_inst(String hexdata,int fileid,int start,boolean needmac)
	{
	// P1 sets bit 0x80 and places the low five bits of fileid; P2 is the low byte of the offset.
	// The length counts data bytes plus 4 MAC bytes when needmac is set. Example: data "01", file
	// 0x01, offset 0x1A, with MAC gives "04D6811A0501".
	int len;
	int p1=(0x80+(fileid&0x1f));
	int p2=(start&0xff);
	len=hexdata.length()>>1;
	if(needmac) len+=4;
	DEBUG_MSG("make_write_inst: len = "+len);
	return String.format("04D6%02X%02X%02X%s",p1,p2,len,hexdata);
	}
	
	/**********************
	 * 根据所传入的指令构造带MAC计算的指令
	 * @param hexdata
	 * @return
	 */
	private String make_macinput(String hexdata)
	{
	// Pads to a multiple of 8 bytes by appending 0x80 and then zeros, adding a full block when the
	// length is already aligned. Example: 8 challenge bytes plus the 6-byte write header make 14
	// bytes; 14 % 8 = 6, so "80" and one "00" are appended, giving 16 bytes. Hex input with an odd
	// length is measured by truncating division.
	int len=(hexdata.length()>>1)%8;
	String destData;
	if(len!=0)
	{
		len=8-len;
		destData=hexdata;
		destData+="80";
	for (int i=1;i<len;i++)
		destData+="00";
	return destData;
	}
	destData=hexdata;
	destData+="8000000000000000";
	return destData;
	}
	
	/***********
	 * 更新主控密钥
	 * @param keycardslot
	 * @param keyid
	 * @param xsDIV_SN
	 * @param xsISSUE_ID
	 * @return
	 */
	private boolean UpdateKey_Main(int keycardslot,int keyid,String xsDIV_SN,String xsISSUE_ID)
	{
		// Only indexes 0 and 1 exist in the property tables, so keyid must be 0 or 1. The sequence
		// is: get a challenge from the OBU, let the key card export the key under it, then load
		// the exported key into the OBU.
		String[]commands=new String[2];
		String response =null;
		int status;
		int ChannelID=ESAM_CHANNEL;
		String xsRAND;
		

		//需要MAC值的密钥极其参数列表，顺序为主密钥，应用主控密钥
		String[] keyc_main_property={ "1002FE","2002FE"};
		String[] esam_main_property={"000000","000000"};

		commands[0]="0084000004";
		status=DsrcApi.obuCosCommand(ChannelID, 1, commands);
		if (status!=0) return false;

		status=DsrcApi.judgeResp(1, commands);
		if(status!=0x9000)	return false;
		response=commands[0].substring(0, 8);
		// The 4-byte challenge is extended with four zero bytes to form the 8-byte input the key
		// card expects.
		xsRAND=response+"00000000";


		// The length byte 0x0E (14) covers 3 key-card property bytes, 3 ESAM property bytes and an
		// 8-byte issue ID, so xsISSUE_ID must be 16 hex characters. In the second command, 0x14
		// (20) covers 4 header bytes, 8 challenge bytes and the 8-byte serial.
		commands[0]=String.format("804000010E%s%s%s", keyc_main_property[keyid],esam_main_property[keyid],xsISSUE_ID);
		commands[1]=String.format("804201001484D40100%s%s", xsRAND,xsDIV_SN);
	
		status=DsrcApi.cosCommand((byte)keycardslot, 2, commands);
		if(status!=0)	return false;
		
		status=DsrcApi.judgeResp(2, commands);
		if(status!=0x9000)	return false;
	
		response=commands[1];
		// Drops the trailing two bytes of the export reply and keeps only the key data that is
		// forwarded to the OBU.
		String xsEXPEDKEY=response.substring(0, response.length()-4);
	
		commands[0]=String.format("84D401001C%s", xsEXPEDKEY);
	
		status=DsrcApi.obuCosCommand(ChannelID, 1, commands);
		if(status!=0)	return false;
		
		status=DsrcApi.judgeResp(1, commands);
		if (status!=0x9000)	return false;
	
		return true;
	}
	
	/***********************
	 * 更新密钥
	 * @param keycardslot
	 * @param keyid
	 * @param xsDIV_SN
	 * @param xsISSUE_ID
	 * @return
	 */
	private boolean UpdateKey(int keycardslot,int keyid,String xsDIV_SN,String xsISSUE_ID)	{
		// Works like UpdateKey_Main, but for the six indexes 0 to 5. The key id is taken from the
		// property tables, and the OBU header carries FF where the main-key path uses 00.
		String[]commands=new String[2];
		String response=null;
		int status;
		int ChannelID=ESAM_CHANNEL;
		//需要MAC值的密钥极其参数列表
		String[] keyc_property={"1101FE","2101FE","2201FE","2301FE","2302FE","2303FE"};
		String[] esam_property={"010100","010100","010200","010300","010301","010302"};
		
		commands[0]="0084000004";
		status=DsrcApi.obuCosCommand(ChannelID, 1, commands);
		if(status !=0)	return false;
		
		status=DsrcApi.judgeResp(1, commands);
		if (status!=0x9000)	return false;
		response=commands[0].substring(0, 8);
		String xsRAND=response+"00000000";
		
		
		DEBUG_MSG("母卡分散卡导出密钥\r\n");
		commands[0]=String.format("804000010E%s%s%s", keyc_property[keyid],esam_property[keyid],xsISSUE_ID);
		commands[1]=String.format("804201001484D401FF%s%s", xsRAND,xsDIV_SN);
		status=DsrcApi.cosCommand((byte)keycardslot, 2, commands);
		if (status!=0)	return false;
		
		status=DsrcApi.judgeResp(2, commands);
		if (status!=0x9000)	return false;
		response=commands[1];
		String xsEXPEDKEY=response.substring(0, response.length()-4);
		
		DEBUG_MSG("OBU更新密钥\r\n");
		commands[0]=String.format("84D401FF1C%s", xsEXPEDKEY);
		status=DsrcApi.obuCosCommand(ChannelID, 1, commands);
		if(status!=0)	return false;

		status=DsrcApi.judgeResp(1, commands);
		if (status!=0x9000)	return false;
		return true;
	}
	
	/******************
	 * 一次发行时　更新文件
	 * @param keycardslot
	 * @param keyid
	 * @param fileid
	 * @param start
	 * @param xsISSUE_ID
	 * @param xsFILEDATA
	 * @return
	 */
	private boolean UpdateFile_1(int keycardslot,int keyid,int fileid,int start,String xsISSUE_ID,String xsFILEDATA)
	{
		// Builds the write command first, because the key card must MAC exactly the bytes that are
		// sent afterwards. Sending xsINST with the returned MAC appended completes the protected
		// write.
		String[]commands=new String[2];
		String response=null;
		int status;
		int ChannelID=ESAM_CHANNEL;
		
		String xsMAC;
		
	//需要MAC值的密钥极其参数列表
		String[] keyc_property={"1101FE","2101FE","2201FE","2301FE","2302FE","2303FE"};
		String[] esam_property={"010100","010100","010200","010300","010301","010302"};

		DEBUG_MSG("UpdateFile_1：获取随机数\r\n");
		commands[0]="0084000004";
		status=DsrcApi.obuCosCommand(ChannelID, 1, commands);
		if(status !=0) return false;
		status =DsrcApi.judgeResp(1, commands);
		if(status!=0x9000)	return false;
		response=commands[0].substring(0, 8);
	
		String xsRAND=response+"00000000";
		// keyid indexes the same six-entry tables as UpdateKey, so it must be 0 to 5.
		commands[0]=String.format("804000010E%s%s%s", keyc_property[keyid],esam_property[keyid],xsISSUE_ID);
		String xsINST=make_write_inst(xsFILEDATA, fileid, start, true);
		String macinput=xsRAND+xsINST;
		
	
		String paddedMacInput=make_macinput(macinput);
		// The length byte is the padded input length in bytes; with the 16-byte example from
		// make_macinput it is "10".
		commands[1]=String.format("80F80500%02X%s", paddedMacInput.length()/2,paddedMacInput);
		DEBUG_MSG("DES初始化\r\n");
	
		status=DsrcApi.cosCommand((byte)keycardslot, 2, commands);
		if(status!=0)	return false;
		
		status =DsrcApi.judgeResp(2, commands);
		if(status!=0x9000)	return false;
		response=commands[1];
	
	//读取MAC值
	
	xsMAC=response.substring(0, response.length()-4);
	
	DEBUG_MSG("写二进制文件\r\n");
	
	commands[0]=xsINST+xsMAC;
	status=DsrcApi.obuCosCommand(ChannelID, 1, commands);
	if (status!=0)	return false;
	
	status=DsrcApi.judgeResp(1, commands);
	if(status!=0x9000)	return false;
	
	return true;
	}


	/********************
	 * 更新OBU密钥
	 * @param keycardslot
	 * @param key_id
	 * @param xsDIV_SN
	 * @param xsISSUE_ID
	 * @return
	 */
	
	private boolean UpdateOtherKey(int keycardslot,int key_id,String xsDIV_SN,String xsISSUE_ID)
	{
		// Makes one retry: on failure, it wakes the OBU again with DF01 selected and reloads the
		// diversification serial from sysInfo, which InitObuStart may have just replaced, before
		// trying the key update again.
		if(!UpdateKey(keycardslot, key_id, xsDIV_SN,xsISSUE_ID))	{
			if(!InitObuStart(true))	return false;
		
			xsDIV_SN=sysInfo.getDivSn();
			if(!UpdateKey(keycardslot, key_id, xsDIV_SN, xsISSUE_ID))	return false;
		}
		return true;
	}
	
	/****************
	 * 更新文件
	 * @param slot
	 * @param psam_dir
	 * @param keyid
	 * @param fileid
	 * @param start
	 * @param xsDIV_ID
	 * @param xsFILEDATA
	 * @return
	 */
	private boolean UpdateFile_2(int slot,String psam_dir,String keyid,int fileid,int start,String xsDIV_ID,String xsFILEDATA) {
		// Same MAC-protected write as UpdateFile_1, except that the PSAM first receives a
		// diversification command with keyid and the ID, instead of the key card's export setup.
		// psam_dir plays no part in the commands.
		String[]commands=new String[2];
		String response=null;
		String xsMAC;
		int status;
		int ChannelID=ESAM_CHANNEL;
	
		DEBUG_MSG("UpdateFile_2：获取随机数\r\n");
		commands[0]="0084000004";
		status=DsrcApi.obuCosCommand(ChannelID, 1, commands);
		if(status!=0) return false;
		
		status=DsrcApi.judgeResp(1, commands);
		if(status!=0x9000)	return false;
		
		response=commands[0].substring(0, 8);
		String xsRAND=response+"00000000";
	
		
		// For key ids starting with '2', only the first 8 bytes of the ID are sent with length 08.
		// Otherwise the whole ID is sent with length 0x10 (16), which then requires a
		// 32-hex-character ID.
		if(keyid.charAt(0)=='2')
			commands[0]="801A"+keyid+"08"+xsDIV_ID.substring(0, 16);
		else{
			commands[0]="801A"+keyid+"10"+xsDIV_ID;
		}
		

		String xsINST=make_write_inst(xsFILEDATA, fileid, start, true);
		String macinput=xsRAND+xsINST;
		//以下程序段的作用是返回构造好的数据与计算MAC的指令串
		
		String paddedMacInput=make_macinput(macinput);
		commands[1]=String.format("80FA0500%02X%s", paddedMacInput.length()/2,paddedMacInput);
		DEBUG_MSG("-DES初始化\r\n");
		
		// Both PSAM commands go in one call; commands[1] then holds the MAC followed by two
		// trailing bytes.
		status=DsrcApi.cosCommand((byte)slot, 2, commands);
		if(status!=0) return false;
		
		status=DsrcApi.judgeResp(2, commands);
		if(status!=0x9000)	return false;
		
		response=commands[1];
		xsMAC=response.substring(0,response.length()-4);
		commands[0]=xsINST+xsMAC;
		DEBUG_MSG("-写二进制文件\r\n");

		status=DsrcApi.obuCosCommand(ChannelID, 1, commands);
		if(status!=0) return false;
		
		status=DsrcApi.judgeResp(1, commands);
		if(status!=0x9000)	return false;
		
		DEBUG_MSG("-更新文件成功\r\n");
		return true;
	}
	
	
	/***********************************
	 * 激活OBU。
     * slot -- PSAM卡插座
     * sPsamDir -- PSAM卡当前目录
     * keyid -- 密钥索引
	 * @return
	 */
	public DsrcStatus MakeObu3(int slot,String sPsamDir,String keyid)
	{
		// Selects the master file and then the given directory on the PSAM. It then wakes the OBU
		// without changing its directory and writes a single protected byte to the system file.
		String[]commands=new String[2];
	
		int status;
		DEBUG_MSG("***************开始激活**********************\r\n");
		
		DEBUG_MSG("-PSAM初始化进入DF01\r\n");
		commands[0]= "00A40000023F00"; //进入主目录
		commands[1]="00A4000002"+sPsamDir;
	
		status=DsrcApi.cosCommand((byte)slot, 2, commands);
		if(status!=0) return DsrcStatus.ERR_COMMUNICATION;
		
		status=DsrcApi.judgeResp(2, commands);
		if (status!=0x9000)		return DsrcStatus.ERR_ENTERDIR;
		
		DEBUG_MSG("搜索唤醒OBU，并初始化进入目录，取芯片号\r\n");
		if(!InitObuStart(false))	{
			DEBUG_MSG("没有找到OBU\r\n");
			return DsrcStatus.ERR_NOOBU;
		}
		
	
		DEBUG_MSG("OBU更新系统信息文件\r\n");
		String xsFILEDATA="01";
		String substr=sysInfo.getxsSysInfo().substring(0, 8);
		// The diversification ID is the OBU serial number followed by the first four system-info
		// bytes twice. MakeObu2 and Obu_ReadVehicleFile build it the same way.
		String xs_div_id=sysInfo.getSerialNumber()+substr+substr;
	
		// Writes "01" into file 0x01 at offset 0x1A; make_write_inst turns this into
		// "04D6811A0501" before the MAC is added.
		if (!UpdateFile_2(slot, sPsamDir, keyid, 0x01, 0x1A, xs_div_id, xsFILEDATA)) {
			DEBUG_MSG("更新系统信息文件失败\r\n");
			return DsrcStatus.ERR_UPDATEFILE;
		}
		
		// The OBU is released only on this success path; every earlier return leaves the release
		// uncalled.
		DsrcApi.release_obu(true, true);
		DEBUG_MSG("激活OBU成功\r\n");
		return DsrcStatus.OK;
	}
	
	/********************************
	 * 读取系统信息
	 * @return
	 */
	public DsrcStatus ReadSystemFile()	{
		// Only searches for an OBU, handing FindObu the shared sysInfo and cardInfo fields, and
		// releases the OBU when it is found.
		DEBUG_MSG("***************开始读取系统信息********************\r\n");
	
		boolean found=DsrcApi.FindObu(sysInfo, cardInfo);
		if(!found)	{
			DEBUG_MSG("没有找到OBU\r\n");
			return DsrcStatus.ERR_NOOBU;
		}
		DsrcApi.release_obu(true, true);
		DEBUG_MSG("读取系统信息成功\r\n");
		return DsrcStatus.OK;
	}
	
	/**
	 * Runs a compound purchase of amount zero: it reads the PSAM number, reads the IC card through
	 * the OBU, opens the purchase on the card, has the PSAM compute MAC1, sends the purchase with
	 * a record update, and has the PSAM verify MAC2. The PSAM and the card take turns, so each
	 * reply feeds the next command.
	 */
	public DsrcStatus CpuCardPurchase(int slot,String sPsamDir)
	{
		String[]commands=new String[3];
		String response=null;
		int ChannelID=ICC_CHANNEL;
		String xsPayMoney,xsIccIssureId;
		String xsPsamNo,xsICCCardId,xsPsamPaySerial,xsMAC1;
	
		String xsRAND,xsTimestamp,xsPaySerial,xsKeyVersion,xsSuanfaId;
		String xs0019,xsMAC2;
	
		DEBUG_MSG("***************开始进行IC卡信息读写与消费********************\r\n");
	//进入MF
		commands[0]="00A40000023F00";
		// Reads 6 bytes; these bytes become xsPsamNo, which the purchase-initialise command below
		// counts in its length.
		commands[1]="00B0960006";//读二进制
		// 选择卡片上相应的PSAM卡文件目录（DF01或DF02）
		commands[2]="00A4000002"+sPsamDir;
		
		int status=DsrcApi.cosCommand((byte)slot, 3, commands);
		if(status!=0) return DsrcStatus.ERR_COMMUNICATION;
		
		status=DsrcApi.judgeResp(3, commands);
		if(status!=0x9000)	return DsrcStatus.ERR_ACKSTATUS;
	
		response=commands[1];
		xsPsamNo=response.substring(0, response.length()-4);
		DEBUG_MSG("开始读取用户卡信息文件\r\n");
		
		boolean found=DsrcApi.FindObu(sysInfo, cardInfo);
		if (!found) return DsrcStatus.ERR_NOOBU;
	
	
		status=DsrcApi.Obu_ReadCpuCard(cardInfo);
		if(status!=0) return DsrcStatus.ERR_READCARD;
		
		// Uses bytes 2 to 9 of the card id as the 8-byte card number, and doubles the first four
		// card-info bytes to form the 8-byte issuer field for MAC1.
		xsICCCardId=cardInfo.getCardId().substring(4, 20);
		String substr =cardInfo.getxsCardInfo().substring(0, 8);
		xsIccIssureId=substr+substr;
	
		//读写卡信息文件
		commands[0]="00B201CC2B";
		status=DsrcApi.obuCosCommand(ChannelID, 1, commands);
		if (status!=0)	return DsrcStatus.ERR_COMMUNICATION;
		
		status=DsrcApi.judgeResp(1, commands);
		if(status!=0x9000)	return DsrcStatus.ERR_ACKSTATUS;
		response=commands[0];
		xs0019=response.substring(0, response.length()-4);
		DEBUG_MSG("复合消费初始化\r\n");
		
		xsPayMoney="00000000";
	
		// The length 0x0B (11) equals one key-index byte, the 4-byte amount and the 6-byte PSAM
		// number.
		commands[0]="805003020B01"+xsPayMoney+xsPsamNo;
		status = DsrcApi.obuCosCommand(ChannelID, 1, commands);
		if(status!=0)	return DsrcStatus.ERR_COMMUNICATION;
		status=DsrcApi.judgeResp(1, commands);
		if (status!=0x9000)	return DsrcStatus.ERR_ACKSTATUS;
		
		response=commands[0];
	
		// Reply layout as sliced here: bytes 4 to 5 are the card transaction serial, byte 9 is the
		// key version, byte 10 is the algorithm id, and bytes 11 to 14 are the card challenge.
		xsPaySerial=response.substring(8, 12);
		xsKeyVersion=response.substring(18, 20);
		xsSuanfaId=response.substring(20, 22);
		xsRAND=response.substring(22, 30);
	
		DEBUG_MSG("复合消费计算MAC1\r\n");
	
		// The same fixed timestamp is sent in the MAC1 request and in the purchase command, so the
		// two must stay identical.
		xsTimestamp="20111015010203";
		// The length 0x24 (36) adds up as 4 challenge + 2 serial + 4 amount + 1 type byte + 7
		// timestamp + 1 key version + 1 algorithm + 8 card number + 8 issuer bytes.
		commands[0]=String.format("8070000024%s%s%s09%s%s%s%s%s", xsRAND,xsPaySerial,xsPayMoney,xsTimestamp,
				xsKeyVersion,xsSuanfaId,xsICCCardId,xsIccIssureId);
		status = DsrcApi.cosCommand((byte)slot, 1, commands);
		if(status!=0)	return DsrcStatus.ERR_COMMUNICATION;
		
		status =DsrcApi.judgeResp(1, commands);
		if (status!=0x9000) return DsrcStatus.ERR_ACKSTATUS;
	
		response=commands[0];
		xsPsamPaySerial=response.substring(0, 8);
		xsMAC1=response.substring(8,16);
	
		DEBUG_MSG("开始复合消费\r\n");
		// Copies 40 bytes of the record read above, skipping its first 3 bytes. Together with the
		// 3 fixed bytes before it, this gives the 0x2B (43) bytes declared in the header. The
		// purchase command carries 4 + 7 + 4 = 15 (0x0F) bytes.
		commands[0]="80DCAAC82BAA2900"+xs0019.substring(6, 86);
		commands[1]="805401000F"+xsPsamPaySerial+xsTimestamp+xsMAC1;
		status=DsrcApi.obuCosCommand(ChannelID, 2, commands);
		if (status!=0)	return DsrcStatus.ERR_COMMUNICATION;
		status =DsrcApi.judgeResp(2, commands);
		if (status!=0x9000)	return DsrcStatus.ERR_ACKSTATUS;
		
		//校验MAC2
		response=commands[1];
		// Bytes 0 to 3 of the purchase reply are taken but not used; bytes 4 to 7 are passed to
		// the PSAM as MAC2 for checking.
		String xsRespMac2=response.substring(0, 8);
		xsMAC2=response.substring(8, 16);
	
		commands[0]=String.format("8072000004%s", xsMAC2);
		status=DsrcApi.cosCommand((byte)slot, 1, commands);
		if(status!=0) return DsrcStatus.ERR_COMMUNICATION;
		
		status =DsrcApi.judgeResp(1, commands);
		if (status !=0x9000) return DsrcStatus.ERR_ACKSTATUS;
	
		DsrcApi.release_obu(true, true);
		DEBUG_MSG("模拟交易成功\r\n");
		return DsrcStatus.OK;
	}

	/**********************
	 * 一次发行。
	 * 发行指定ISSUE_ID的新标签。
	 * @param keycardslot
	 * @param xsFILEDATA
	 * @return
	 */
	public DsrcStatus MakeObu1(int keycardslot,String xsFILEDATA) {
		// The local indexes select rows in the UpdateKey and UpdateKey_Main property tables. Keys
		// are changed in the master file first, then the system file is written, then the keys in
		// DF01. The ordering of the key updates follows the directory that is currently selected.
		String[]commands=new String[4];
		String response=null;
		int status;
		int ChannelID=ESAM_CHANNEL;
		int start;	//需要更改的文件或密钥起始位置
		String xsISSUE_ID;
		
		/*根据线程得到的密钥索引确定参数列表
		 *0.母卡主密钥
		 *1.母卡应用主控密钥（直接操作DF01文件时）
		 *2.母卡发行认证密钥   （密钥更新时用）
		 *3.母卡分散密钥1
		 *4.母卡分散密钥2
		 *5.母卡分散密钥3
		 */
		int key_card_main=0;
		int key_app_main=1;
		int key_authen=2;
		int key_encrypt1=3;
		int key_encrypt2=4;
		int key_encrypt3=5;

		
	// The data must have at least 36 hex characters (18 bytes); bytes 2 to 9 are taken as the
	// 8-byte issue ID.
	if ((xsFILEDATA==null)||(xsFILEDATA.length()<36))
		return DsrcStatus.ERR_OTHER;
	
	xsISSUE_ID=xsFILEDATA.substring(4, 20);
	String sKeyAreaCode;
	
	DEBUG_MSG("***************开始一次发行**********************\r\n");
		
	DEBUG_MSG("母卡初始化进入3F00, 验证PIN,进入A001－\r\n");
	commands[0]="00A4000C023F00";
	status=DsrcApi.cosCommand((byte)keycardslot, 1, commands);
	if(status!=0) return DsrcStatus.ERR_COMMUNICATION;
	
	status=DsrcApi.judgeResp(1, commands);
	if(status!=0x9000)	return DsrcStatus.ERR_ACKSTATUS;
	
	// The length byte is half the PIN's hex length, so the PIN constant must stay in hex with an
	// even number of characters.
	commands[0]=String.format("00200001%02X%s", xsKEYCARD_PIN.length()/2, xsKEYCARD_PIN);
	status =DsrcApi.cosCommand((byte)keycardslot, 1, commands);
	if(status!=0) return DsrcStatus.ERR_COMMUNICATION;
	
	status=DsrcApi.judgeResp(1, commands);
	if (status!=0x9000)	return DsrcStatus.ERR_ACKSTATUS;
	commands[0]="00B0900008";
	
	status=DsrcApi.cosCommand((byte)keycardslot, 1, commands);
	if (status!=0)	return DsrcStatus.ERR_COMMUNICATION;
	
	status =DsrcApi.judgeResp(1, commands);
	if(status!=0x9000)	return DsrcStatus.ERR_ACKSTATUS;
	
	
	//响应串共8字节，前4字节为密钥区代码，后4字节为初始化码
	response=commands[0];	
	// The 8-byte read splits into a 4-byte key area code and a 4-byte init code, as the comment
	// above states.
	sKeyAreaCode=response.substring(0,8);
	
	String sInitCode=response.substring(8,16);

	// 选择应用名称为A001，进入任意文件操作的相应目录
	commands[0]="00A4000002A001";
	status=DsrcApi.cosCommand((byte)keycardslot, 1, commands);
	if(status!=0) return DsrcStatus.ERR_COMMUNICATION;
	
	status =DsrcApi.judgeResp(1, commands);
	if(status!=0x9000)	return DsrcStatus.ERR_ACKSTATUS;
		
	DEBUG_MSG("搜索唤醒OBU，并初始化进入目录，取芯片号\r\n");
	if(!InitObuStart(false))	{
		DEBUG_MSG("没有找到OBU\r\n");
		return DsrcStatus.ERR_NOOBU;
	}
	
	String xsSYSTEMINFO=sysInfo.getxsSysInfo();
	String xsDIV_SN=sysInfo.getDivSn();
	
	// If the OBU's first four system-info bytes equal the key card's init code, the OBU is handled
	// as not yet issued: its main keys are replaced, and a failure there is only logged and
	// issuance continues.
	if(xsSYSTEMINFO.substring(0, 8).equals(sInitCode))	{
		
		//	替换卡片主控密钥
		DEBUG_MSG("*********替换卡片主控密钥********\r\n");
		
		if(!UpdateKey_Main(keycardslot, key_card_main, xsDIV_SN, xsDIV_SN))
			DEBUG_MSG("更新卡片主控密钥失败。\r\n");
	}
		
	boolean bSucc=Obu_EnterDir(ChannelID,"3F00");
	if(!bSucc) return DsrcStatus.ERR_ENTERDIR;
	
	DEBUG_MSG("*********替换卡片维护密钥**********\r\n");
	
	if(!UpdateKey(keycardslot, key_card_main, xsDIV_SN, xsISSUE_ID))	{
		DEBUG_MSG("更新卡片维护密钥失败\r\n");
		return DsrcStatus.ERR_UPDATEFILE;
	}
	DEBUG_MSG("－－更新系统信息－－\r\n");
	
	// 写入数据，目录，01号文件
	start=0x08;
	// For a fresh OBU, the write starts at offset 0 and prefixes the data with the key area code
	// and system-info bytes 4 to 7 (8 bytes). Otherwise only the caller's data is written,
	// starting at offset 8, so those first 8 bytes stay untouched.
	if(xsSYSTEMINFO.substring(0, 8).equals(sInitCode))	{
		xsFILEDATA=sKeyAreaCode+xsSYSTEMINFO.substring(8,16)+xsFILEDATA;
		start=0x00;
	}
	if(!UpdateFile_1(keycardslot, key_card_main, 0x01, start, xsISSUE_ID, xsFILEDATA)){
		DEBUG_MSG("更新系统信息失败\r\n");
		return DsrcStatus.ERR_UPDATEFILE;
	}
	
	
	bSucc=Obu_EnterDir(ChannelID, "DF01");
	if (!bSucc) return DsrcStatus.ERR_ENTERDIR;
	
	if(xsSYSTEMINFO.substring(0, 8).equals(sInitCode))	{
		DEBUG_MSG("替换应用主控\r\n");
		
		if(!UpdateKey_Main(keycardslot, key_app_main, xsDIV_SN, xsDIV_SN))
			DEBUG_MSG("更新应用主控密钥失败\r\n");
	}
	
	// Index 1 addresses row 1 of UpdateKey's tables, which is distinct from the row used by
	// UpdateKey_Main above.
	if (!UpdateOtherKey(keycardslot, key_app_main, xsDIV_SN, xsISSUE_ID)) {
		DEBUG_MSG("更新卡片维护密钥失败\r\n");
		return DsrcStatus.ERR_UPDATEFILE;
	}

	//中间密钥的更新
	DEBUG_MSG("更新认证密钥\r\n");
	if(!UpdateOtherKey(keycardslot, key_authen, xsDIV_SN, xsISSUE_ID))
		return DsrcStatus.ERR_UPDATEFILE;
	
	DEBUG_MSG("更新加密密钥1\r\n");
	if(!UpdateOtherKey(keycardslot, key_encrypt1, xsDIV_SN, xsISSUE_ID))
		return DsrcStatus.ERR_UPDATEFILE;
	
	DEBUG_MSG("更新加密密钥2\r\n");
	if(!UpdateOtherKey(keycardslot, key_encrypt2, xsDIV_SN, xsISSUE_ID))
		return DsrcStatus.ERR_UPDATEFILE;
	
	DEBUG_MSG("更新加密密钥3\r\n");
	if(!UpdateOtherKey(keycardslot, key_encrypt3, xsDIV_SN, xsISSUE_ID))
		return DsrcStatus.ERR_UPDATEFILE;
	
	DsrcApi.release_obu(true, true);
	
	DEBUG_MSG("一次发行成功\r\n");
	return DsrcStatus.OK;
	}
	
	/********************
	 * 进入某个文件目录
	 * @param ChannelID
	 * @param sDir 文件目录名
	 * @return 成功返回true，否则返回false。
	 */
	private boolean Obu_EnterDir(int ChannelID,String sDir)
	{
		// Uses a SELECT by file id; sDir must be a 4-hex-digit id such as "3F00" or "DF01".
		String commands[]=new String[1];
		int status;
	
		commands[0]="00A4000002"+sDir;
		status=DsrcApi.obuCosCommand(ChannelID, 1, commands);
		if(status!=0)	return false;
		
		status=DsrcApi.judgeResp(1, commands);
		if(status!=0x9000)	return false;
		return true;
	}
	
	/************************************
	 * 传出参数：ObuVehicleInformation vehInfo=车辆信息文件
	 * 传入参数：ObuSystemInformation sysInfo=系统信息
	 * 
	 * 读取车辆信息
	 * 
	 * sysInfo	系统信息 
	 * slot		int PSAM卡插座
	 * psam_dir	String 用来决定将某个DF下的车辆信息文件读出
	 * keyid	String 密钥索引
	 * @return
	 */
	public int Obu_ReadVehicleFile(int slot,String sPsamDir,String keyid,ObuSystemInformation sysInfo,ObuVehicleInformation vehInfo)
	{
		// Returns 0 on success, -1 when no vehicle file comes back, -2 when the MACs differ, and
		// otherwise the transport code or the status word. It uses the sysInfo argument rather
		// than the field, and vehInfo keeps status false on every early return.
		String commands[]=new String[3];
		String response=null;
	
		String xsVEHFILE;
	
		vehInfo.setStatus(false);

		commands[0]="00A40000023F00";
		commands[1]="00A4000002"+sPsamDir;
		commands[2]="0084000008";
	
		int status=DsrcApi.cosCommand((byte)slot, 3, commands);
		if(status!=0) return status;
		
		status =DsrcApi.judgeResp(3, commands);
		if(status!=0x9000)	return status;
	
		response=commands[2];
		// The full 8-byte PSAM challenge, without its trailing two bytes, is passed to the OBU
		// read and later reused as the MAC prefix.
		String xsRAND=response.substring(0, response.length()-4);
	
		String substr=sysInfo.getxsSysInfo().substring(0, 8);
		String xsDIV_ID=sysInfo.getSerialNumber()+substr+substr;
	
		xsVEHFILE=DsrcApi.Obu_GetVehicleFile(xsRAND);
	if (xsVEHFILE==null)	return -1;
	
		//增加用分散密钥进行加密
	
		if (keyid.charAt(0)=='3')
			commands[0]="801A"+keyid+"08"+xsDIV_ID.substring(0, 16);
		else
			commands[0]="801A"+keyid+"10"+xsDIV_ID;
	
	
		commands[1]=String.format("80FA8000%02X%s", xsVEHFILE.length()/2,xsVEHFILE);
	
		status=DsrcApi.cosCommand((byte)slot, 2, commands);
	if(status!=0)	return status;
	status = DsrcApi.judgeResp(2, commands);
	if (status!=0x9000)	return status;
		response=commands[1];
		// Reply bytes 1 to 8 are taken as the MAC that came with the file, and bytes 9 to 67 as
		// the 59-byte vehicle file.
		String xsMAC=response.substring(2, 18);
		xsVEHFILE=response.substring(18, 136);
	
		//用分散密钥计算MAC，与上面取得的MAC比对
		if (keyid.charAt(0)=='3')
			commands[0]="801A"+keyid+"08"+xsDIV_ID.substring(0, 16);
		else
			commands[0]="801A"+keyid+"10"+xsDIV_ID;
		
		// The PSAM is diversified again and computes a MAC over the challenge and file, and the
		// result must match the received MAC exactly for the file to be accepted.
		String macInput=xsRAND+xsVEHFILE;
	
		commands[1]=String.format("80FA0800%02X%s", macInput.length()/2,macInput);
	
		status=DsrcApi.cosCommand((byte)slot, 2, commands);
		if(status!=0)	return status;
	
		status=DsrcApi.judgeResp(2, commands);
	if (status!=0x9000)	return status;
	
		response=commands[1];
	
		String xsMAC1=response.substring(0, response.length()-4);
		if (!xsMAC1.equals(xsMAC))	return -2;
	
		vehInfo.setStatus(true);
		vehInfo.setVehInfo(MyUtil.hexToBin(xsVEHFILE));

		return 0;
	}
	
    /***********
     * 二次发行.
	 * sys_slot			int PSAM卡插座
	 * sys_psam_dir 	String 系统信息文件所用的PSAM卡目录
	 * sys_keyid		String 密钥索引
	 * veh_slot			int PSAM卡插座
	 * veh_psam_dir		String 车辆信息文件所用的PSAM卡目录
	 * veh_keyid		String 密钥索引
	 * xsEXPDATE		String 发行日期等信息
	 * vehinfo			ObuVehicleInformation 车辆信息
	 */
	public DsrcStatus MakeObu2(int sys_slot,String sys_psam_dir,String sys_keyid,int veh_slot,String veh_psam_dir,String veh_keyid,String xsEXPDATE,ObuVehicleInformation vehinfo)	{
		// Writes the expiry data into the system file under the system PSAM key, then writes the
		// vehicle file in DF01 under the vehicle PSAM key. Both writes use the same
		// diversification ID.
		String[]commands=new String[2];
		int status;
		int ChannelID=ESAM_CHANNEL;
		String substr;

		DEBUG_MSG("***************开始二次发行*********************\r\n");
		

		DEBUG_MSG("（系统）PSAM初始化进入DF0x\r\n");
		// The expiry data must have at least 16 hex characters (8 bytes); it is written to file
		// 0x01 at offset 0x12.
		if(xsEXPDATE==null || xsEXPDATE.length()<16)	{
			return DsrcStatus.ERR_OTHER;
		}
		commands[0]="00A4000C023F00";
		commands[1]="00A4000002"+sys_psam_dir;
		
		status=DsrcApi.cosCommand((byte)sys_slot, 2, commands);
		if(status!=0) return DsrcStatus.ERR_COMMUNICATION;
		
		status=DsrcApi.judgeResp(2, commands);
		if (status!=0x9000)	return DsrcStatus.ERR_ACKSTATUS;
		
		DEBUG_MSG("搜索唤醒OBU，并初始化进入目录，取芯片号\r\n");
		if(!InitObuStart(false))	{
			DEBUG_MSG("没有找到OBU\r\n");
			return DsrcStatus.ERR_NOOBU;
		}
		
		boolean bSucc=Obu_EnterDir(ChannelID,"3F00");
		if(!bSucc)	return DsrcStatus.ERR_ENTERDIR;
	
	
	DEBUG_MSG("OBU更新系统信息文件\r\n");
	substr=sysInfo.getxsSysInfo().substring(0, 8);
	String xs_div_id=sysInfo.getSerialNumber()+substr+substr;
	if (!UpdateFile_2(sys_slot, sys_psam_dir, sys_keyid, 0x01, 0x12, xs_div_id, xsEXPDATE)) {
		DEBUG_MSG("更新系统信息文件失败\r\n");
		return DsrcStatus.ERR_UPDATEFILE;
	}


	// The vehicle PSAM directory is selected only when its slot or directory differs from the
	// system PSAM's, which avoids reselecting a card that is already positioned there.
	if(!(sys_slot==veh_slot && sys_psam_dir.equals(veh_psam_dir)))	{
		commands[0]="00A4000C023F00";
		commands[1]="00A4000002"+veh_psam_dir;
		
		status=DsrcApi.cosCommand((byte)veh_slot, 2, commands);
		if(status!=0) return DsrcStatus.ERR_COMMUNICATION;
		status=DsrcApi.judgeResp(2, commands);
		if(status!=0x9000)	return DsrcStatus.ERR_ENTERDIR;
	}
	
	bSucc=Obu_EnterDir(ChannelID, "DF01");
	if (!bSucc)	return DsrcStatus.ERR_ENTERDIR;
	
	
	DEBUG_MSG("---OBU更新车辆信息文件--\r\n");

	String xsVEHFILE=vehinfo.getxsVehInfo();
	// The vehicle info is written as a whole to file 1 at offset 0 in DF01, with its length taken
	// from the hex string.
	if(!UpdateFile_2(veh_slot, veh_psam_dir, veh_keyid, 1, 0, xs_div_id, xsVEHFILE)){
		DEBUG_MSG("更新车辆信息文件失败\r\n");
		return DsrcStatus.ERR_UPDATEFILE;
	}

	DsrcApi.release_obu(true, true);
	
	DEBUG_MSG("二次发行成功\r\n");
	return DsrcStatus.OK;
    }

}
