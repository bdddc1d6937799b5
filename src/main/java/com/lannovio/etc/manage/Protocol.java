/*
 * Frames requests for a reader device reached through M910bLib.DoCommand and unpacks its replies.
 * Every exchange passes through doCommand, which refuses all frames but firmware-update frames
 * (0xC6) while DsrcApi.gRetStatus reports UPDATE_PROGRESS, and records each outcome in that shared
 * status. The wrappers put a command byte and a little-endian payload length ahead of the payload
 * and accept a reply only if its first byte matches (0xC1 to 0xD1 and so on); all but doUpdate
 * also require a zero status byte. Device settings, firmware upload and the OBU transaction
 * commands are built on them. The OBU commands share static state: INITIALISATION stores the OBU
 * id that later frames address and replies are checked against, and a frame flag flips its top bit
 * on each use.
 */
package com.lannovio.etc.manage;

import com.android.util.MyUtil;

import etc.lannovio.lib.M910bLib;
import etc.obu.data.ObuVstInformation;
import etc.obu.data.ReturnStatus;

public class Protocol {
	// 命令响应协议的最大长度
	private static int maxDataLen = 512;

	/**
	 * Returns the native result unchanged: a negative value is an error code, otherwise the reply
	 * length written into resData. While an update is running, any frame not starting with 0xC6 is
	 * refused with UPDATE_PROGRESS, so only doUpdate frames get through.
	 */
	public static int doCommand(byte[] reqData, int reqDataLen, byte[] resData) {
		int result;

		if (reqData[0] != (byte)0xC6
				&& DsrcApi.gRetStatus.getStatus() == ReturnStatus.UPDATE_PROGRESS) {
			// 正在更新
			MyUtil.writeLog("UPDATE_PROGRESS");
			return ReturnStatus.UPDATE_PROGRESS;
		}

		result = M910bLib.DoCommand(reqData, reqDataLen, resData);

		// result 是返回真正的长度
		if (result < 0) {
			DsrcApi.gRetStatus.setStatus(result, 0);
		} else {
			// A non-negative result is recorded with ACK_ERROR as the status and the reply's
			// status byte as detail, even when that byte is zero.
			DsrcApi.gRetStatus.setStatus(ReturnStatus.ACK_ERROR,
					resData[1] & 0xFF);
		}

		MyUtil.writeLog("doCommand:result = " + result);
		return result;
	}

	// *************************************************************
	// ** Function: doDevCommand
	// ** Description: 设备命令
	// ** IN: apdu[]
	// ** N
	// ** OUT: 设备接收的命令
	// ** N
	// ** RETURN: 设备回应,失败的话返回空
	// *************************************************************
	public static byte[] doDevCommand(byte[] apdu, int apduLen) {
		// The full 512-byte resData is returned, so callers read the sub-reply at fixed offsets:
		// bytes 2-3 length (low byte first, counting the echoed sub-command), byte 4 the echoed
		// sub-command, data from byte 5.
		byte[] reqData = new byte[maxDataLen];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen;
		int ret;

		// 判断参数的有效性
		if (apduLen == 0 || apdu == null)
			return null;

		// Command byte, then 16-bit payload length low byte first; e.g. apduLen 300 (0x012C) is
		// sent as 0x2C, 0x01.
		reqData[0] = (byte) 0xC1; // 命令ID
		reqData[1] = (byte) (apduLen & 0xFF); // 命令长度
		reqData[2] = (byte) ((apduLen >> 8) & 0xFF);// 命令长度
		// apduLen must not exceed apdu.length or 509 (512 minus the 3-byte header), or arraycopy
		// throws.
		System.arraycopy(apdu, 0, reqData, 3, apduLen);
		reqDataLen = 3 + apduLen;

		ret = doCommand(reqData, reqDataLen, resData);

		// Zero or negative means no usable reply; the error is already stored in
		// DsrcApi.gRetStatus.
		if (ret <= 0)
			return null;

		if (resData[0] != (byte) 0xD1) {
			return null;
		}

		if (resData[1] != 0) { // 有错误
			return null;
		}

		return resData;
	}

	// Cos命令, 返回数据的十六进制字符串
	public static String doCosCommand(byte module, boolean bEncryption,
			byte[] tlv) {
		byte[] reqData = new byte[maxDataLen];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen;
		byte dataType;
		int resLen, ret;

		if (bEncryption) {
			dataType = 0x1;
		} else {
			dataType = 0x0;
		}

		// Module goes in the high nibble and the encryption flag in bit 0; e.g. module 2 with
		// encryption gives 0x21.
		dataType |= module << 4;
		reqData[0] = (byte) 0xC2;
		reqData[1] = dataType;
		// tlv must be non-null and at most 508 bytes so that 4 + tlv.length fits the 512-byte
		// request.
		reqData[2] = (byte) (tlv.length & 0xFF); // 命令长度
		reqData[3] = (byte) ((tlv.length >> 8) & 0xFF);// 命令长度
		System.arraycopy(tlv, 0, reqData, 4, tlv.length);
		reqDataLen = 4 + tlv.length;

		ret = doCommand(reqData, reqDataLen, resData);

		if (ret <= 0)
			return null;

		if (resData[0] != (byte) 0xD2) {
			return null;
		}

		if (resData[1] != 0) { // 有错误
			return null;
		}

		// The reply's data length sits in bytes 3-4, low byte first, and data starts at byte 5;
		// byte 2 is not read. E.g. 0x10, 0x00 gives 16 data bytes, hex-encoded from offset 5.
		resLen = resData[3] & 0xFF;
		resLen |= (resData[4] << 8) & 0xFF00;

		if (resLen == 0) { // 无数据
			return null;
		}

		// Rejects lengths running past the 512-byte buffer, so at most 507 bytes are encoded.
		if (resLen > resData.length - 5) {
			return null;
		}

		return MyUtil.binToHex(resData, 5, resLen);
	}

	// 人机接口指令
	public static boolean doMMICommand(byte[] tlv) {
		// Succeeds on a 0xD7 reply with zero status; no reply data is read. tlv must be non-null
		// and fit after the 3-byte header.
		byte[] reqData = new byte[maxDataLen];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen;
		int ret;

		reqData[0] = (byte) 0xC7;
		reqData[1] = (byte) (tlv.length & 0xFF); // 命令长度
		reqData[2] = (byte) ((tlv.length >> 8) & 0xFF);// 命令长度
		System.arraycopy(tlv, 0, reqData, 3, tlv.length);
		reqDataLen = 3 + tlv.length;

		ret = doCommand(reqData, reqDataLen, resData);

		if (ret <= 0)
			return false;

		if (resData[0] != (byte) 0xD7) {
			return false;
		}

		if (resData[1] != 0) { // 有错误
			return false;
		}

		return true;
	}

	// *************************************************************
	// ** Function: doObuCommand
	// ** Description: 设备接收的命令, 并解析回应(此处是obu收到的回应)
	// ** IN: apdu[]
	// ** N
	// ** OUT: 设备接收的命令
	// ** N
	// ** RETURN:obu收到的回应,失败的话返回空
	// *************************************************************
	public static byte[] doObuCommand(byte[] apdu, int apduLen) {
		// Same framing as doDevCommand with command 0xC3 and reply 0xD3; the OBU transaction
		// methods below send their frames through it and parse the returned buffer from byte 2.
		byte[] reqData = new byte[maxDataLen];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen;
		int ret;

		// 判断参数的有效性
		if (apduLen == 0 || apdu == null)
			return null;

		reqData[0] = (byte) 0xC3; // 命令ID
		reqData[1] = (byte) (apduLen & 0xFF); // 命令长度
		reqData[2] = (byte) ((apduLen >> 8) & 0xFF);// 命令长度
		System.arraycopy(apdu, 0, reqData, 3, apduLen);
		reqDataLen = 3 + apduLen;

		ret = doCommand(reqData, reqDataLen, resData);

		if (ret <= 0)
			return null;

		if (resData[0] != (byte) 0xD3) {
			return null;
		}

		if (resData[1] != 0) { // 有错误
			return null;
		}

		return resData;
	}

	// *************************************************************
	// ** Function: do433Command
	// ** Description: 设备接收的命令, 并解析回应(此处是obu收到的回应)
	// ** IN: apdu[]
	// ** N
	// ** OUT: 设备接收的命令
	// ** N
	// ** RETURN:obu收到的回应,失败的话返回空
	// *************************************************************
	public static byte[] do433Command(byte[] apdu, int apduLen) {
		// Same as doObuCommand apart from command 0xC4 and expected reply 0xD4.
		byte[] reqData = new byte[maxDataLen];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen;
		int ret;

		// 判断参数的有效性
		if (apduLen == 0 || apdu == null)
			return null;

		reqData[0] = (byte) 0xC4; // 命令ID
		reqData[1] = (byte) (apduLen & 0xFF); // 命令长度
		reqData[2] = (byte) ((apduLen >> 8) & 0xFF);// 命令长度
		System.arraycopy(apdu, 0, reqData, 3, apduLen);
		reqDataLen = 3 + apduLen;

		ret = doCommand(reqData, reqDataLen, resData);

		if (ret <= 0)
			return null;

		if (resData[0] != (byte) 0xD4) {
			return null;
		}

		if (resData[1] != 0) { // 有错误
			return null;
		}

		return resData;
	}

	// MF1卡命令
	public static String doMF1Command(boolean bEncryption, byte[] tlv) {
		// Same request and reply layout as doCosCommand, except byte 1 carries only the encryption
		// flag, with command 0xC5 and reply 0xD5.
		byte[] reqData = new byte[maxDataLen];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen;
		int resLen, ret;

		reqData[0] = (byte) 0xC5;
		if (bEncryption) {
			reqData[1] = (byte) 0x1;
		} else {
			reqData[1] = (byte) 0x0;
		}

		reqData[2] = (byte) (tlv.length & 0xFF); // 命令长度
		reqData[3] = (byte) ((tlv.length >> 8) & 0xFF);// 命令长度
		System.arraycopy(tlv, 0, reqData, 4, tlv.length);
		reqDataLen = 4 + tlv.length;

		ret = doCommand(reqData, reqDataLen, resData);

		if (ret <= 0)
			return null;

		if (resData[0] != (byte) 0xD5) {
			return null;
		}

		if (resData[1] != 0) { // 有错误
			return null;
		}

		resLen = resData[3] & 0xFF;
		resLen |= (resData[4] << 8) & 0xFF00;

		if (resLen == 0) { // 无数据
			return null;
		}

		if (resLen > resData.length - 5) {
			return null;
		}

		return MyUtil.binToHex(resData, 5, resLen);
	}

	/**
	 * Returns the device's status byte from a 0xD6 reply, which doUpdate3 treats as success when
	 * zero, or -1 when nothing usable came back; a non-zero status is handed to the caller rather
	 * than turned into -1. apdu must be non-null and at most 509 bytes.
	 */
	private static int doUpdate(byte[] apdu, int apduLen) {
		byte[] reqData = new byte[maxDataLen];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 3 + apduLen;
		int result;

		reqData[0] = (byte) 0xC6; // 命令ID
		reqData[1] = (byte) (apduLen & 0xFF); // 命令长度
		reqData[2] = (byte) ((apduLen >> 8) & 0xFF);// 命令长度
		System.arraycopy(apdu, 0, reqData, 3, apduLen);

		result = doCommand(reqData, reqDataLen, resData);

		if (result <= 0)
			return -1;

		if (resData[0] != (byte) 0xD6) {
			return -1;
		}

		return resData[1] & 0xFF;
	}

	public static int doUpdate1(int segmentNum, int unitNo, int startAddr,
			int total, int checksum) {
		// Unit number fills the top 4 bits and the start address the low 28; e.g. unitNo 2,
		// startAddr 0x00012345 gives 0x20012345. Bits of startAddr above bit 27 are dropped.
		int addr = (unitNo << 28) | (startAddr & 0x0FFFFFFF);
		// 17-byte payload: sub-command 0xA0, then address, total, checksum and segment count, 4
		// bytes each in the byte order MyUtil.intToBytes produces.
		byte[] apdu = new byte[1 + 4 + 12];
		int len = apdu.length;

		apdu[0] = (byte) 0xA0;
		byte[] change = MyUtil.intToBytes(addr);
		System.arraycopy(change, 0, apdu, 1, 4);

		change = MyUtil.intToBytes(total);
		System.arraycopy(change, 0, apdu, 1 + 4, 4);

		change = MyUtil.intToBytes(checksum);
		System.arraycopy(change, 0, apdu, 1 + 4 + 4, 4);

		change = MyUtil.intToBytes(segmentNum);
		System.arraycopy(change, 0, apdu, 1 + 4 + 4 + 4, 4);

		return doUpdate(apdu, len);
	}

	/**
	 * Same 17-byte layout as doUpdate1 but with sub-command 0xA2 and a segment number in the last
	 * field.
	 */
	public static int doUpdate2(int segmentNo, int unitNo, int startAddr,
			int total, int checksum) {
		int addr = (unitNo << 28) | (startAddr & 0x0FFFFFFF); // 类型和地址都放在这里
		byte[] apdu = new byte[1 + 4 + 12];
		int len = apdu.length;

		apdu[0] = (byte) 0xA2;
		byte[] change = MyUtil.intToBytes(addr);
		System.arraycopy(change, 0, apdu, 1, 4);

		change = MyUtil.intToBytes(total);
		System.arraycopy(change, 0, apdu, 1 + 4, 4);

		change = MyUtil.intToBytes(checksum);
		System.arraycopy(change, 0, apdu, 1 + 4 + 4, 4);

		change = MyUtil.intToBytes(segmentNo);
		System.arraycopy(change, 0, apdu, 1 + 4 + 4 + 4, 4);

		return doUpdate(apdu, len);
	}

	/**
	 * Sends buffer as a run of 0xA1 packets, each led by a 16-bit sequence number (low byte first)
	 * starting at 0. Stops at the first packet that fails twice and returns its status or -1;
	 * returns 0 once all are sent, also for an empty buffer. E.g. 1000 bytes with maxPacketLen 400
	 * go out as 400, 400 and 200 bytes with sequence 0, 1, 2.
	 */
	public static int doUpdate3(byte[] buffer, int maxPacketLen) {
		if (buffer == null)
			return -1;

		// Reused for every packet; maxPacketLen must be positive and at most 506 so 3 + len fits
		// here and in doUpdate's 512-byte request after its own 3-byte header.
		byte[] apdu = new byte[520];
		int total = buffer.length;
		int index = 0;
		int len, result = 0;
		int seq = 0;

		while (total > 0) {

			apdu[0] = (byte) 0xA1;
			apdu[1] = (byte) (seq & 0xFF);
			apdu[2] = (byte) ((seq >> 8) & 0xFF);
			// Counts packets, not bytes, and wraps the 16-bit field after 65535.
			seq++;

			if (total > maxPacketLen)
				len = maxPacketLen;
			else
				len = total;

			System.arraycopy(buffer, index, apdu, 1 + 2, len);

			// 失败时重发一次
			for (int i = 0; i < 2; i++) {
				// Each packet gets at most two tries; the loop ends early on a zero status.
				result = doUpdate(apdu, 3 + len);
				if (result == 0)
					break;
				else
					MyUtil.writeLog("doUpdate: resend");
			}

			if (result != 0)
				return result;

			// Advances only after a success, so index always marks the first unsent byte.
			total -= len;
			index += len;
		}
		return 0;
	}

	// *************************************************************
	// ** Function: writeDeviceId
	// ** Description: 写设备ID
	// ** IN: sDeviceId 设备序列号
	// ** OUT: 设备接收的命令
	// **
	// ** RETURN: null / 序列号
	// *************************************************************
	public static String writeDeviceId(String sDeviceId) {
		// Sends sub-command 0xA0 followed by the id bytes, or the sub-command alone when sDeviceId
		// is null, and returns the string the device reports back. The apdu holds at most 16 id
		// bytes, and the length sent is the string's character count.
		byte[] apdu = new byte[1 + 16];
		int apduLen = 1;
		byte[] resData;

		apdu[0] = (byte) 0xA0;

		if (sDeviceId != null) { // 不为空的情况下
			byte[] bin = MyUtil.stringToByte(sDeviceId);
			System.arraycopy(bin, 0, apdu, 1, bin.length);
			apduLen += sDeviceId.length();
		}

		resData = doDevCommand(apdu, apduLen);
		if (resData == null) { // 无数据
			return null;
		}

		if (resData[4] != (byte) 0xA0) {
			return null;
		}

		// The reply length counts the echoed sub-command byte at offset 4, so the string is resLen
		// - 1 bytes from offset 5; e.g. a length of 9 yields 8 bytes.
		int resLen = resData[2] & 0xFF;
		resLen |= (resData[3] << 8) & 0xFF00;
		if (resLen < 1 || resLen + 4 > resData.length) {
			return null;
		}
		// 获得序列号
		return MyUtil.byteToString(resData, 5, resLen - 1);
	}

	// *************************************************************
	// ** Function: readVersion
	// ** Description: 读取版本信息
	// ** IN: NULL
	// ** OUT: 设备接收的命令
	// **
	// ** RETURN: null / 版本信息
	// *************************************************************
	public static String readVersion() {
		// Sends sub-command 0xA3 alone; the reply is decoded as in writeDeviceId.
		byte[] apdu = new byte[1];
		int apduLen = 1;
		byte[] resData;

		apdu[0] = (byte) 0xA3;

		resData = doDevCommand(apdu, apduLen);
		if (resData == null) { // 无数据
			return null;
		}

		if (resData[4] != (byte) 0xA3) {
			return null;
		}

		int resLen = resData[2] & 0xFF;
		resLen |= (resData[3] << 8) & 0xFF00;

		if (resLen < 1 || resLen + 4 > resData.length) {
			return null;
		}

		return MyUtil.byteToString(resData, 5, resLen - 1);
	}

	// *************************************************************
	// ** Function: getElectricity
	// ** Description: 获取电量
	// ** IN: NULL
	// ** OUT: 设备接收的命令
	// **
	// ** RETURN: electricity
	// *************************************************************
	public static byte getElectricity() {
		// Returns the first data byte of a 0xA2 reply; a failed exchange also returns 0.
		byte[] apdu = new byte[1];
		int apduLen = 1;
		byte[] resData;

		apdu[0] = (byte) 0xA2;

		resData = doDevCommand(apdu, apduLen);
		if (resData == null) { // 无数据
			return 0;
		}

		if (resData[4] != (byte) 0xA2) {
			return 0;
		}

		return resData[5];
	}

	// *************************************************************
	// ** Function: controlModulePower
	// ** Description: 电源管理
	// ** IN: module 模块
	// ** OUT: 设备接收的命令
	// **
	// ** RETURN: false / true
	// *************************************************************
	public static boolean controlModulePower(byte module) {
		// Sends 0xA1 with the module byte; success needs only an accepted 0xD1 reply echoing 0xA1,
		// and no data is read.
		byte[] apdu = new byte[2];
		int apduLen = 2;
		byte[] resData;

		apdu[0] = (byte) 0xA1;
		apdu[1] = module;

		resData = doDevCommand(apdu, apduLen);
		if (resData == null) { // 无数据
			return false;
		}

		if (resData[4] != (byte) 0xA1) {
			return false;
		}

		return true;
	}

	// *************************************************************
	// ** Function: controlDevicePower
	// ** Description: 设备电源管理(休眠、唤醒)
	// ** IN: bWakeup 唤醒：休眠
	// ** OUT: 设备接收的命令
	// **
	// ** RETURN: false / true
	// *************************************************************
	public static boolean controlDevicePower(boolean bWakeup) {
		// Byte 1 is 1 to wake and 0 to sleep; the reply is checked as in controlModulePower, with
		// echo 0xA4.
		byte[] apdu = new byte[2];
		int apduLen = 2;
		byte[] resData;

		apdu[0] = (byte) 0xA4;
		if (bWakeup) {
			apdu[1] = (byte) 0x1;
		} else {
			apdu[1] = (byte) 0x0;
		}

		resData = doDevCommand(apdu, apduLen);
		if (resData == null) { // 无数据
			return false;
		}

		if (resData[4] != (byte) 0xA4) {
			return false;
		}

		return true;
	}

	// *************************************************************
	// ** Function: testWave
	// ** Description: 测试波
	// ** IN: channel 通道
	// ** type 波动方式
	// ** OUT: 设备接收的命令
	// **
	// ** RETURN: false / true
	// *************************************************************
	public static boolean testWave(int channel, int type) {
		// channel and type are cut to their low byte.
		byte[] apdu = new byte[3];
		int apduLen = 3;
		byte[] resData;

		apdu[0] = (byte) 0xA5;
		apdu[1] = (byte) channel;
		apdu[2] = (byte) type;

		resData = doDevCommand(apdu, apduLen);
		if (resData == null) { // 无数据
			return false;
		}

		if (resData[4] != (byte) 0xA5) {
			return false;
		}

		return true;
	}

	// *************************************************************
	// ** Function: setTxPower
	// ** Description: 设置功率
	// ** IN: channel 通道
	// ** txPower 功率
	// ** OUT: 设备接收的命令
	// **
	// ** RETURN: false / true
	// *************************************************************
	public static boolean setTxPower(int channel, int txPower) {
		byte[] apdu = new byte[3];
		int apduLen = 3;
		byte[] resData;

		apdu[0] = (byte) 0xA6;
		// txPower goes before channel in the payload, the reverse of the parameter order.
		apdu[1] = (byte) txPower;
		apdu[2] = (byte) channel;

		resData = doDevCommand(apdu, apduLen);
		if (resData == null) { // 无数据
			return false;
		}

		if (resData[4] != (byte) 0xA6) {
			return false;
		}

		return true;
	}

	// *************************************************************
	// ** Function: doModuleReset
	// ** Description: 复位模块
	// ** IN: moduleNo 模块
	// **
	// ** RETURN: null / 设备回应
	// *************************************************************
	public static byte[] doModuleReset(byte moduleNo) {
		// Returns the whole 512-byte reply buffer, so the caller reads any data from offset 5.
		byte[] apdu = new byte[2];
		int apduLen = 2;
		byte[] resData;

		apdu[0] = (byte) 0xA8;
		apdu[1] = moduleNo;

		resData = doDevCommand(apdu, apduLen);
		if (resData == null) { // 无数据
			return null;
		}

		if (resData[4] != (byte) 0xA8) {
			return null;
		}
		return resData;
	}

	// *************************************************************
	// ** Function: getDsrcRssi
	// ** Description: 获取dsrc场强
	// ** IN: null
	// ** OUT: 设备接收的命令
	// **
	// ** RETURN: rssi
	// *************************************************************
	public static int getDsrcRssi() {
		byte[] apdu = new byte[2];
		// Only the sub-command byte is sent, although apdu has room for two.
		int apduLen = 1;
		byte[] resData;

		apdu[0] = (byte) 0xA9;

		resData = doDevCommand(apdu, apduLen);
		if (resData == null) { // 无数据
			return 0;
		}

		if (resData[4] != (byte) 0xA9) {
			return 0;
		}

		// Reads four bytes from offset 5 in MyUtil.bytesToInt's byte order; a failed exchange
		// returns 0.
		return MyUtil.bytesToInt(resData, 5, 4);
	}

	// **************ETC_NOCARD********************

	// frame_flag 最高位每次取反
	private static byte frame_flag = 0x77;

	/**
	 * Flips bit 7 of the shared flag and returns the new value, so calls alternate 0xF7, 0x77,
	 * 0xF7 starting from 0x77. GetSecure, TransferChannel, SetMMI and GetRand use it;
	 * INITIALISATION and EVENT_REPORT send a fixed 0x03 in that position.
	 */
	private static byte get_frame_flag() {
		frame_flag ^= 0x80;
		return frame_flag;
	}

	/**
	 * Sent as byte 9 of the INITIALISATION frame.
	 */
	private static byte ManufactureorId = 2;
	/**
	 * Filled from bytes 5-8 of the INITIALISATION reply; later OBU frames send it in bytes 1-4 and
	 * judgeObuMac checks replies against it, so INITIALISATION must succeed first.
	 */
	private static byte[] ObuId = new byte[4];

	/**
	 * True only if the four reply bytes from index equal ObuId; every caller passes 5, right after
	 * the echoed sub-command byte.
	 */
	private static boolean judgeObuMac(byte[] resData, int index) {
		for (int j = 0; j < 4; j++) {
			if (resData[index + j] != ObuId[j])
				return false;
		}
		return true;
	}

	/**
	 * Sends a 0xA0 frame carrying four 0xFF bytes where later frames put ObuId, and parses the
	 * OBU's reply into vstInfo and ObuId. Returns 0 on success, -1 with no reply, -4 when the
	 * reply is too short or runs past the buffer, -5 when the echo is not 0xA0.
	 */
	public static int INITIALISATION(byte PllChannelId, byte[] BeaconID,
			ObuVstInformation vstInfo) {
		byte[] data = new byte[256];
		long now;
		int index = 0;
		byte flag;
		int headLen = 5;
		int total, bst_len, vst_len;
		byte[] resData;

		data[index++] = (byte) 0xA0;
		data[index++] = (byte) 0xFF;
		data[index++] = (byte) 0xFF;
		data[index++] = (byte) 0xFF;
		data[index++] = (byte) 0xFF;
		data[index++] = (byte) 0x50;
		data[index++] = (byte) 0x03;
		data[index++] = (byte) 0x91;
		data[index++] = (byte) 0xC0;
		data[index++] = ManufactureorId;
		// Only bytes 1-3 of BeaconID are sent, so it needs at least four elements.
		data[index++] = BeaconID[1];
		data[index++] = BeaconID[2];
		data[index++] = BeaconID[3];
		now = System.currentTimeMillis();
		// Bits 16-31 of the current time in milliseconds go in as two bytes.
		data[index++] = (byte) (now >> 24);
		data[index++] = (byte) (now >> 16);
		data[index++] = (byte) 0x03;
		data[index++] = (byte) 0x04;
		data[index++] = PllChannelId;
		data[index++] = (byte) 0x01;
		data[index++] = (byte) 'A';
		data[index++] = (byte) 0x83;
		data[index++] = (byte) 0x29;
		data[index++] = (byte) 0x20;
		data[index++] = (byte) 0x1A;
		data[index++] = (byte) 0x00;
		data[index++] = (byte) 0x2B;
		data[index++] = (byte) 0x00;
		bst_len = index;

		resData = doObuCommand(data, bst_len);
		if (resData == null) {
			return -1;
		}

		// The length at bytes 2-3 counts the echoed 0xA0 at byte 4, so the VST is length - 1 bytes
		// from byte 5, and total is the index just past it.
		vst_len = resData[2] & 0xFF;
		vst_len |= (resData[3] << 8) & 0xFF00;
		vst_len--; // 长度标记本身去掉

		if (vst_len < 18) {
			System.out
					.println("-------收到VST, 但是数据不完整，长度描述少于18------");
			return -4;
		}

		if (resData[4] != (byte) 0xA0) {
			return -5;
		}

		total = headLen + vst_len;
		if (total > resData.length) {
			return -4;
		}
		MyUtil.writeLog("resLen = " + resData.length);
		MyUtil.writeLog("total = " + total);
		MyUtil.writeLog("vstLen = " + vst_len);
		System.arraycopy(resData, 5, ObuId, 0, 4);

		// Parsing starts at 13: bytes 5-8 are the OBU id and the next four are skipped, then
		// profile, application list, DID option, DID and indicator at 13-17 and a tag byte at 18.
		index = headLen + 4 + 4;

		vstInfo.vstData = new byte[vst_len];
		System.arraycopy(resData, 5, vstInfo.vstData, 0, vst_len);

		System.arraycopy(resData, 5, vstInfo.obuId, 0, 4);
		vstInfo.profile = resData[index++];
		vstInfo.applicationlist = resData[index++];
		vstInfo.didOptional = resData[index++];
		vstInfo.did = resData[index++];
		vstInfo.indicator = resData[index++];

		flag = resData[index++];
		// Tag 0x27 marks a system-info block of 26 following bytes; the 27th stored byte is taken
		// from resData[total - 2]. Bit 0 of dataStatus records it.
		if (flag == ((byte) 0x27)) {
			vstInfo.dataStatus |= 1;
			vstInfo.sysInfoFile = new byte[27];
			System.arraycopy(resData, index, vstInfo.sysInfoFile, 0, 26);
			index += 26;

			vstInfo.sysInfoFile[26] = resData[total - 2];
		}
		flag = resData[index++];
		// The 43-byte card-info block (dataStatus bit 1) is read only when indicator bit 0x20 is
		// set, the VST is at least 91 bytes and the next tag is 0x28. That tag byte is consumed
		// even when no system-info block came before it.
		if ((vstInfo.indicator & 0x20) == 0x20 && vst_len >= 91
				&& flag == ((byte) 0x28)) {
			vstInfo.dataStatus |= 2;
			vstInfo.cardInfoFile = new byte[43];
			System.arraycopy(resData, index, vstInfo.cardInfoFile, 0, 43);
			index += 43;
		}

		// The last 7 VST bytes are the configuration; e.g. a length field of 92 gives vst_len 91
		// and total 96, so bytes 89-95 are copied and sysInfoFile[26] came from byte 94.
		System.arraycopy(resData, total - 7, vstInfo.obuConfiguration, 0, 7);

		return 0;
	}

	/**
	 * Sends a 0xA1 read request to the OBU found by INITIALISATION and copies the returned file
	 * data into File. Returns -1000 if credentials are requested but null or RandRSU is null, -1
	 * with no reply, -5 on a wrong echo, -6 if the reply comes from another OBU, -2 if the tag is
	 * not 0x15, -4 if the data does not fit, otherwise 0.
	 */
	public static int GetSecure(int DID, int FID, boolean accessCredentialOp,
			byte[] AccessCridentials, boolean keyIdForEncrypyOp, int Offset,
			int Length, byte[] RandRSU, int keyIdForAuthen,
			int keyIdForEncrpyt, byte[] File) {
		if ((accessCredentialOp == true && AccessCridentials == null)
				|| RandRSU == null)
			return -1000;

		byte[] data = new byte[256];
		int index = 0;
		int headLen = 5;
		int total, filelen, cmd_len, ack_len;
		byte[] resData;

		data[index++] = (byte) 0xA1;
		data[index++] = ObuId[0];
		data[index++] = ObuId[1];
		data[index++] = ObuId[2];
		data[index++] = ObuId[3];

		data[index++] = (byte) 0x40;
		data[index++] = get_frame_flag();
		data[index++] = (byte) 0x91;
		// 5, or 13 when the 8 credential bytes follow.
		data[index++] = (byte) (5 + (accessCredentialOp == true ? 8 : 0));
		data[index++] = (byte) DID;
		data[index++] = (byte) 0;

		if (accessCredentialOp == true) {
			System.arraycopy(AccessCridentials, 0, data, index, 8);
			index += 8;
		}

		data[index++] = (byte) 0x14;
		data[index++] = (byte) (keyIdForEncrypyOp == true ? 0x80 : 0);
		data[index++] = (byte) FID;
		// Offset is sent high byte first, unlike the frame length fields; Length is cut to one
		// byte.
		data[index++] = (byte) (Offset >> 8);
		data[index++] = (byte) (Offset & 0xFF);
		data[index++] = (byte) Length;

		// RandRSU must hold at least 8 bytes; keyIdForEncrpyt is appended only when
		// keyIdForEncrypyOp is set, matching the 0x80 above.
		System.arraycopy(RandRSU, 0, data, index, 8);
		index += 8;

		data[index++] = (byte) keyIdForAuthen;
		if (keyIdForEncrypyOp == true) {
			data[index++] = (byte) keyIdForEncrpyt;
		}

		cmd_len = index;

		resData = doObuCommand(data, cmd_len);
		if (resData == null) {
			return -1;
		}

		ack_len = resData[2] & 0xFF;
		ack_len |= (resData[3] << 8) & 0xFF00;
		ack_len--;

		if (resData[4] != (byte) 0xA1) {
			return -5;
		}

		if (judgeObuMac(resData, headLen) == false) {
			return -6;
		}

		total = headLen + ack_len;
		// Reply fields start at 14: byte 4 echo, 5-8 OBU id, five more bytes, then DID, the
		// response tag and FID.
		index = headLen + 4 + 5;

		DID = resData[index++];
		if (resData[index++] != ((byte) 0x15)) {
			return -2;
		}
		FID = resData[index++];
		// Everything after FID except the last VST byte is file data; e.g. a length field of 30
		// gives ack_len 29 and total 34, and with index 17 here 16 bytes are copied.
		filelen = total - index - 1;
		if (filelen > 0) {
			if (index + filelen > resData.length || File == null
					|| filelen > File.length) {
				return -4;
			}
			System.arraycopy(resData, index, File, 0, filelen);
			index += filelen;
		}

		return 0;
	}

	/**
	 * Sends a batch of APDUs over the given channel and overwrites APDU and APDUList[0] with the
	 * reply batch and its count. Return codes follow GetSecure, with response tag 25 and no -1000
	 * check.
	 */
	public static int TransferChannel(int DID, int ChannelID, int[] APDUList,
			byte[] APDU) {
		byte[] data = new byte[256];
		int index = 0;
		int headLen = 5;
		int total, cmd_len, ack_len, apdul;
		byte[] resData;

		data[index++] = (byte) 0xA2;
		data[index++] = ObuId[0];
		data[index++] = ObuId[1];
		data[index++] = ObuId[2];
		data[index++] = ObuId[3];

		data[index++] = (byte) 0x40;
		data[index++] = get_frame_flag();
		data[index++] = (byte) 0x91;
		data[index++] = (byte) 5;

		data[index++] = (byte) DID;
		data[index++] = (byte) (3);
		data[index++] = (byte) (24);
		data[index++] = (byte) ChannelID;
		data[index++] = (byte) APDUList[0];

		// 每条APDU前带1字节长度, 累计总长度
		apdul = 0;
		// E.g. count 2 with APDU starting 0x05, five bytes, 0x03, three bytes: apdul goes 0, 6,
		// 10, so 10 bytes are copied. The batch must fit the 256-byte frame after its 14 leading
		// bytes.
		for (int i = 0; i < APDUList[0]; i++) {
			apdul += APDU[apdul] & 0xFF;
			apdul++;
		}

		System.arraycopy(APDU, 0, data, index, apdul);
		index += apdul;

		cmd_len = index;

		resData = doObuCommand(data, cmd_len);
		if (resData == null) {
			return -1;
		}

		ack_len = resData[2] & 0xFF;
		ack_len |= (resData[3] << 8) & 0xFF00;
		ack_len--;
		if (resData[4] != ((byte) 0xA2)) {
			return -5;
		}

		if (judgeObuMac(resData, headLen) == false) {
			return -6;
		}

		total = headLen + ack_len;
		index = headLen + 4 + 5;

		DID = resData[index++];
		if (resData[index++] != ((byte) 25)) {
			return -2;
		}
		ChannelID = resData[index++];
		// The reply's count replaces APDUList[0]; the entries after it, up to but not including
		// the last VST byte, overwrite the start of APDU.
		APDUList[0] = resData[index++];
		apdul = total - index - 1;
		if (apdul > 0) {
			if (index + apdul > resData.length || apdul > APDU.length) {
				return -4;
			}
			System.arraycopy(resData, index, APDU, 0, apdul);
			index += apdul;
		}

		return 0;
	}

	/**
	 * Sends tag 26 with one parameter byte and succeeds on a reply from the same OBU carrying tag
	 * 27; the reply length is not read.
	 */
	public static int SetMMI(int DID, int SetMMIPara) {
		byte[] data = new byte[256];
		int index = 0;
		int headLen = 5;
		byte[] resData;
		int cmd_len;

		data[index++] = (byte) 0xA3;
		data[index++] = ObuId[0];
		data[index++] = ObuId[1];
		data[index++] = ObuId[2];
		data[index++] = ObuId[3];

		data[index++] = (byte) 0x40;
		data[index++] = get_frame_flag();
		data[index++] = (byte) 0x91;
		data[index++] = (byte) 5;

		data[index++] = (byte) DID;
		data[index++] = (byte) (4);
		data[index++] = (byte) (26);
		data[index++] = (byte) SetMMIPara;

		cmd_len = index;

		resData = doObuCommand(data, cmd_len);

		if (resData == null) {
			return -1;
		}

		if (resData[4] != ((byte) 0xA3)) {
			return -5;
		}

		if (judgeObuMac(resData, headLen) == false) {
			return -6;
		}

		index = headLen + 4 + 5;
		DID = resData[index++];
		if (resData[index++] != ((byte) 27)) {
			return -2;
		}

		return 0;
	}

	/**
	 * Sends a fixed 0x03 rather than get_frame_flag, and 0x60 at byte 8; the reply is checked only
	 * for the 0xA4 echo, not for the OBU id.
	 */
	public static int EVENT_REPORT(int DID) {
		byte[] data = new byte[256];
		int index = 0;
		byte[] resData;
		int cmd_len;

		data[index++] = (byte) 0xA4;
		data[index++] = ObuId[0];
		data[index++] = ObuId[1];
		data[index++] = ObuId[2];
		data[index++] = ObuId[3];

		data[index++] = (byte) 0x40;
		data[index++] = (byte) 0x03;
		data[index++] = (byte) 0x91;
		data[index++] = (byte) 0x60;

		data[index++] = (byte) DID;
		data[index++] = (byte) (0);

		cmd_len = index;

		resData = doObuCommand(data, cmd_len);
		if (resData == null) {
			return -1;
		}

		if (resData[4] != (byte) 0xA4) {
			return -5;
		}

		return 0;
	}

	/**
	 * Asks the OBU for randlen random bytes (tag 2) and copies the returned bytes, tag 29, into
	 * Rand; return codes as in GetSecure.
	 */
	public static int GetRand(int DID, int randlen, byte[] Rand) {
		byte[] data = new byte[256];
		int index = 0;
		int headLen = 5;
		int total, ack_len, cmd_len;
		byte[] resData;

		data[index++] = (byte) 0xA5;
		data[index++] = ObuId[0];
		data[index++] = ObuId[1];
		data[index++] = ObuId[2];
		data[index++] = ObuId[3];

		data[index++] = (byte) 0x40;
		data[index++] = get_frame_flag();
		data[index++] = (byte) 0x91;
		data[index++] = (byte) 4;
		data[index++] = (byte) DID;

		data[index++] = (byte) (2);
		data[index++] = (byte) randlen;

		cmd_len = index;

		resData = doObuCommand(data, cmd_len);
		if (resData == null) {
			return -1;
		}

		ack_len = resData[2] & 0xFF;
		ack_len |= (resData[3] << 8) & 0xFF00;

		ack_len--;

		if (resData[4] != ((byte) 0xA5)) {
			return -5;
		}

		if (judgeObuMac(resData, headLen) == false) {
			return -6;
		}

		total = headLen + ack_len;
		index = headLen + 4 + 5;

		DID = resData[index++];
		if (resData[index++] != ((byte) 29)) {
			return -2;
		}

		// randlen is reused for the received count; e.g. a length field of 17 gives ack_len 16 and
		// total 21, and with index 16 here 4 bytes are copied.
		randlen = total - index - 1;
		if (randlen > 0) {
			if (index + randlen > resData.length || Rand == null
					|| randlen > Rand.length) {
				return -4;
			}
			System.arraycopy(resData, index, Rand, 0, randlen);
			index += randlen;
		}

		return 0;
	}

}
