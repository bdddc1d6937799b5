/*
 * Serial-link layer for the reader. It sends APDUs either one per frame to a reader module through
 * Protocol.doCosCommand, or as a length-prefixed list through an OBU channel with
 * Protocol.TransferChannel. On top of this it builds card reads, credit loading with local MAC1
 * checking and MAC2 generation, OBU search and release, the vehicle-file fetch and firmware
 * updates. Commands travel as hex strings in an array that is overwritten with the hex responses,
 * and judgeResp and judgeCard then check the status words. The fail helper keeps an error Protocol
 * already recorded in gRetStatus and adds its own code only while the status still reads SUCCESS.
 */
package com.lannovio.etc.manage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import com.android.recharge.DES;
import com.android.util.MyUtil;

import etc.obu.data.CardConsumeRecord;
import etc.obu.data.CardInformation;
import etc.obu.data.CardOwner;
import etc.obu.data.CardTransactionRecord;
import etc.obu.data.ObuSystemInformation;
import etc.obu.data.ObuVstInformation;
import etc.obu.data.ReturnStatus;
import etc.obu.util.AnalyzeHexFile;
import etc.obu.util.XData;
import etc.obu.util.XTimer;

/**
 * 串口(M910b)层: ObuInterface, InterfaceApi, obuApi 经此调用 Protocol 的命令.
 * 每个函数把结果状态留在 gRetStatus: 传输错误由 Protocol 设置, 卡片状态字记为 COS_ERROR(9000 即成功),
 * 其余错误记为负数的 ReturnStatus 码.
 *
 * 线上格式:
 * - 读写器模块(C2): 每条 APDU 单独一帧, tlv 即 APDU 字节; 回应数据为 数据 + 2 字节状态字.
 * - OBU 通道(TransferChannel): APDU 列表为 每条 [长度 1 字节][APDU], 回应列表同样格式.
 */
public class DsrcApi {
	public static ReturnStatus gRetStatus = new ReturnStatus();

	// 用户卡所在的读写器模块
	private static final byte CARD_MODULE = 0;
	// OBU 的 ETC 应用
	private static final int DID_ETC = 1;
	// OBU 中 IC 卡的通道
	private static final int ICC_CHANNEL = 1;
	// 车辆信息文件: 文件号 1, 59 字节; GetSecure 回应为 (长度1 + 鉴别码8 + 数据59) 加 80 00.. 填充后的密文, 72 字节
	private static final int VEHICLE_FID = 1;
	private static final int VEHICLE_FILE_LEN = 59;
	/**
	 * For 59 data bytes: 1+8+59 = 68, 68/8 = 8, (8+1)*8 = 72. An exact multiple of 8 would still
	 * gain a whole block, which the 80 padding byte needs.
	 */
	private static final int VEHICLE_SECURE_LEN = ((1 + 8 + VEHICLE_FILE_LEN) / 8 + 1) * 8;
	// 圈存主密钥(PBOC 分散得到卡片圈存子密钥)
	private static final String CREDIT_MASTER_KEY = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
	// 升级: 单元号, 每段最大长度, 每包数据长度
	private static final int UPDATE_UNIT = 0;
	private static final int UPDATE_SECTION_LEN = 1024;
	private static final int UPDATE_PACKET_LEN = 256;

	// 传输成功但后续检查失败时, 记下错误码
	private static int fail(int ret) {
		// Keeps an error already recorded: after a transfer error set by Protocol,
		// fail(ERR_RXDATA) returns that transfer code.
		if (gRetStatus.getStatus() == ReturnStatus.SUCCESS) {
			gRetStatus.setStatus(ret, 0);
		}
		return gRetStatus.getStatus();
	}

	// 每条回应为 数据 + 状态字; 返回第一个不是 9000 的状态字, 全部成功返回 0x9000
	public static int judgeResp(int num, String[] commands) {
		for (int i = 0; i < num; i++) {
			String resp = commands[i];
			// Each entry must be at least four characters; the last four are the status word.
			int sw = Integer.parseInt(resp.substring(resp.length() - 4), 16);
			if (sw != 0x9000) {
				return sw;
			}
		}
		return 0x9000;
	}

	// 向读写器模块逐条发送 APDU, 回应写回原位置; 成功返回 0
	public static int cosCommand(byte module, int num, String[] commands) {
		for (int i = 0; i < num; i++) {
			byte[] apdu = MyUtil.hexToBin(commands[i]);
			if (apdu == null || apdu.length == 0) {
				gRetStatus.setStatus(ReturnStatus.ERR_PARA, 0);
				return ReturnStatus.ERR_PARA;
			}
			String resp = Protocol.doCosCommand(module, false, apdu);
			if (resp == null) {
				return fail(ReturnStatus.ERR_RXDATA);
			}
			// Responses replace commands one by one; after a failure, earlier entries hold
			// responses and the failing and later ones still hold commands.
			commands[i] = resp;
		}
		return 0;
	}

	// 经 DSRC 向 OBU 的通道发送 APDU 列表, 回应写回原位置; 成功返回 0
	public static int obuCosCommand(int ChannelID, int num, String[] commands) {
		// One 512-byte buffer carries both directions: TransferChannel reads the packed APDUs from
		// it, and the packed replies are parsed back out of it.
		byte[] apdus = new byte[512];
		int index = 0;
		for (int i = 0; i < num; i++) {
			byte[] apdu = MyUtil.hexToBin(commands[i]);
			// The request is capped at 240 bytes: two 100-byte APDUs use 202, so a third of 40
			// bytes (243) is rejected as ERR_PARA before anything is sent.
			if (apdu == null || apdu.length == 0 || index + 1 + apdu.length > 240) {
				gRetStatus.setStatus(ReturnStatus.ERR_PARA, 0);
				return ReturnStatus.ERR_PARA;
			}
			apdus[index++] = (byte) apdu.length;
			System.arraycopy(apdu, 0, apdus, index, apdu.length);
			index += apdu.length;
		}
		// A one-element array lets TransferChannel return the reply count; a count other than num
		// is treated as an incomplete reply.
		int[] list = new int[] { num };
		int ret = Protocol.TransferChannel(DID_ETC, ChannelID, list, apdus);
		if (ret != 0) {
			return fail(ret);
		}
		if (list[0] != num) {
			return fail(ReturnStatus.ERR_RXDATA);
		}
		index = 0;
		for (int i = 0; i < num; i++) {
			// Each reply is a length byte, read unsigned, followed by data plus status word.
			int len = apdus[index++] & 0xFF;
			commands[i] = MyUtil.binToHex(apdus, index, len);
			index += len;
		}
		return 0;
	}

	// 卡片命令: 传输错误返回错误码, 状态字不是 9000 记为 COS_ERROR 并返回状态字, 成功返回 0
	private static int cardCommand(byte module, int num, String[] commands) {
		int ret = cosCommand(module, num, commands);
		if (ret != 0) {
			return ret;
		}
		// cosCommand sends every command before any status word is checked, so later commands
		// still go out after an earlier one answered with an error.
		return judgeCard(num, commands);
	}

	private static int judgeCard(int num, String[] commands) {
		int sw = judgeResp(num, commands);
		// The result comes from gRetStatus rather than sw, so it is 0 only when, as the class
		// comment says, COS_ERROR with 9000 counts as success.
		gRetStatus.setStatus(ReturnStatus.COS_ERROR, sw);
		return gRetStatus.getStatus();
	}

	// 去掉状态字
	private static String data(String resp) {
		return resp.substring(0, resp.length() - 4);
	}

	private static String pinCommand(String pinCode) {
		// Lc is half the hex length: "123456" gives "0020000003123456". An empty PIN is not
		// skipped; it becomes "0020000000" and is sent like any other.
		return String.format("00200000%02X%s", pinCode.length() / 2, pinCode);
	}

	// 寻 OBU: BST/VST, 取系统信息文件和(有的话)卡片信息
	public static boolean FindObu(ObuSystemInformation sysInfo, CardInformation cardInfo) {
		byte[] beaconId = new byte[4];
		// A fresh random 4-byte beacon id for each search.
		new Random().nextBytes(beaconId);
		ObuVstInformation vstInfo = new ObuVstInformation();
		int ret = Protocol.INITIALISATION((byte) 0, beaconId, vstInfo);
		if (ret != 0) {
			fail(ret);
			return false;
		}
		sysInfo.setObuId(MyUtil.binToHex(vstInfo.obuId, 0, 4));
		// Bit 0 of dataStatus marks the system info file as present in the VST and bit 1 the card
		// info file; an absent file leaves that object's status untouched.
		if ((vstInfo.dataStatus & 1) != 0) {
			sysInfo.setSysInfo(vstInfo.sysInfoFile);
			sysInfo.setStatus(true);
		}
		if ((vstInfo.dataStatus & 2) != 0) {
			cardInfo.setCardInfo(vstInfo.cardInfoFile);
			cardInfo.setStatus(true);
		}
		return true;
	}

	// 释放 OBU: 可选 SetMMI(交易成功) 和 EVENT_REPORT(释放)
	public static int release_obu(boolean set_mmi, boolean event_report) {
		int ret;
		if (set_mmi) {
			ret = Protocol.SetMMI(DID_ETC, 0);
			if (ret != 0) {
				return fail(ret);
			}
		}
		if (event_report) {
			ret = Protocol.EVENT_REPORT(0);
			if (ret != 0) {
				return fail(ret);
			}
		}
		return 0;
	}

	// 经 ICC 通道读 OBU 中的卡: 进入 1001, 读 0015 和余额
	public static int Obu_ReadCpuCard(CardInformation cardInfo) {
		String[] commands = { "00A40000021001", "00B095002B", "805C000204" };
		int ret = obuCosCommand(ICC_CHANNEL, 3, commands);
		if (ret != 0) {
			return ret;
		}
		// obuCosCommand does not check status words, so judgeCard checks all three replies here.
		ret = judgeCard(3, commands);
		if (ret != 0) {
			return ret;
		}
		cardInfo.setCardInfo(MyUtil.hexToBin(data(commands[1])));
		// The first 4 bytes of the balance reply, read big-endian: "000001F4" gives 500.
		int money = MyUtil.bigBytesToInt(MyUtil.hexToBin(data(commands[2])), 4);
		cardInfo.setBalance(money);
		cardInfo.setBalanceString(XData.stringMoneyCentToYuan(money));
		cardInfo.setStatus(true);
		return 0;
	}

	// GetSecure 读车辆信息文件(密文), 失败返回 null
	public static String Obu_GetVehicleFile(String sRand) {
		byte[] rand = MyUtil.hexToBin(sRand);
		if (rand == null || rand.length != 8) {
			gRetStatus.setStatus(ReturnStatus.ERR_PARA, 0);
			return null;
		}
		byte[] file = new byte[512];
		int ret = Protocol.GetSecure(DID_ETC, VEHICLE_FID, false, null, true, 0,
				VEHICLE_FILE_LEN, rand, 0, 0, file);
		if (ret != 0) {
			fail(ret);
			return null;
		}
		return MyUtil.binToHex(file, 0, VEHICLE_SECURE_LEN);
	}

	public static String readVersion() {
		return Protocol.readVersion();
	}

	public static byte getElectricity() {
		return Protocol.getElectricity();
	}

	public static String readSn() {
		return Protocol.writeDeviceId(null);
	}

	public static boolean setTxPower(int channel, int txPower) {
		return Protocol.setTxPower(channel, txPower);
	}

	public static boolean ModuleReset(byte module) {
		// Only a non-null reply counts as a reset.
		return Protocol.doModuleReset(module) != null;
	}

	// 读用户卡: 进入 1001, 读 0015 发行信息和余额
	public static int ReadCpuCard(CpuCardInfo cardInfo) {
		cardInfo.init();
		String[] commands = { "00A40000023F00", "00A40000021001", "00B095002B", "805C000204" };
		// All four replies must carry 9000 before any field is parsed.
		int ret = cardCommand(CARD_MODULE, 4, commands);
		if (ret != 0) {
			return ret;
		}
		CardInformation info = new CardInformation();
		info.setCardInfo(MyUtil.hexToBin(data(commands[2])));
		// A 0015 reply that CardInformation cannot parse leaves getxsCardInfo null and is reported
		// as ERR_RXDATA.
		if (info.getxsCardInfo() == null) {
			return fail(ReturnStatus.ERR_RXDATA);
		}
		cardInfo.Provider = info.getProvider();
		cardInfo.CardType = info.getCardType();
		cardInfo.CardVersion = info.getCardVersion();
		cardInfo.CardID = info.getCardId();
		cardInfo.SignedDate = info.getSignedDate();
		cardInfo.ExpiredDate = info.getExpiredDate();
		cardInfo.LicencePlateNumber = info.getVehicleNumber();
		cardInfo.UserType = info.getUserType();
		cardInfo.PlateColor = info.getPlateColor();
		cardInfo.VehicleModel = info.getVehicleModel();
		cardInfo.Money = MyUtil.bigBytesToInt(MyUtil.hexToBin(data(commands[3])), 4);
		cardInfo.Balance = XData.stringMoneyCentToYuan(cardInfo.Money);
		return 0;
	}

	// 圈存初始化: 进入 1001, 校验 PIN, 8050; 返回回应数据(旧余额..MAC1), 失败返回 null
	public static String loadCreditGetMac1(int credit, String terminalNo, String pinCode,
			String procType, String keyIndex) {
		String[] commands = new String[3];
		commands[0] = "00A40000021001";
		commands[1] = pinCommand(pinCode);
		// The credit is packed as 4 big-endian bytes: 1000 gives "000003E8". All three commands
		// are sent before any status is checked, so a failed PIN verify still ends in null.
		commands[2] = "805000" + procType + "0B" + keyIndex
				+ MyUtil.binToHex(MyUtil.bigIntToBytes(credit), 0, 4) + terminalNo + "10";
		if (cardCommand(CARD_MODULE, 3, commands) != 0) {
			return null;
		}
		return data(commands[2]);
	}

	// 圈存: 8052 日期时间 + MAC2, 返回 TAC, 失败返回 null
	public static String loadCreditWriteCard(String sDateMac2) {
		String[] commands = { "805200000B" + sDateMac2 + "04" };
		if (cardCommand(CARD_MODULE, 1, commands) != 0) {
			return null;
		}
		return data(commands[0]);
	}

	// 卡片圈存子密钥: 主密钥按卡号后 8 字节分散
	public static String genCreditKey(String cardId) {
		// Uses the last 16 hex characters of the card id, so cardId must be at least that long.
		return DES.DesDiversify(cardId.substring(cardId.length() - 16), CREDIT_MASTER_KEY);
	}

	// 校验 MAC1 后算 MAC2; 返回 日期(4) + 时间(3) + MAC2(4), MAC1 不符或计算失败返回 null
	public static String FormDataMac2(String cardId, String sKey, String sTerminalNo,
			String procType, String sPayMoney, String sRand, String sOldMoney, String sMac1,
			String sPaySerial) {
		// Session key: random + transaction serial + "8000" run through TripleDes under the card
		// key; a null result is ERR_DES.
		String sSessionKey = DES.TripleDes((byte) 0, (byte) 0, sRand + sPaySerial + "8000", sKey);
		if (sSessionKey == null) {
			gRetStatus.setStatus(ReturnStatus.ERR_DES, 0);
			return null;
		}
		// Recomputes MAC1 over old balance, amount, type and terminal number with a zero start
		// value, and compares its first 8 hex characters with the card's, ignoring case. A
		// mismatch ends with ERR_MAC before any MAC2 is made.
		String mac1 = DES.CalcSingleMac(sSessionKey, "0000000000000000",
				sOldMoney + sPayMoney + procType + sTerminalNo);
		if (mac1 == null || !mac1.substring(0, 8).equalsIgnoreCase(sMac1)) {
			gRetStatus.setStatus(ReturnStatus.ERR_MAC, 0);
			return null;
		}
		// The same 14-digit date-time is both covered by MAC2 and returned, so the card gets
		// exactly the time the MAC was computed over.
		String sDateTime = XTimer.datetimeString("yyyyMMddHHmmss");
		String mac2 = DES.CalcSingleMac(sSessionKey, "0000000000000000",
				sPayMoney + procType + sTerminalNo + sDateTime);
		if (mac2 == null) {
			gRetStatus.setStatus(ReturnStatus.ERR_DES, 0);
			return null;
		}
		// 14 digits of date-time plus 8 hex MAC2 characters, 22 in all, the form
		// loadCreditWriteCard expects.
		return sDateTime + mac2.substring(0, 8);
	}

	// 读 0018 交易明细(需 PIN), 读到第一个失败的记录为止
	public static int readCardTransactionRecord(String pinCode, int maxNumber,
			List<CardTransactionRecord> list) {
		String[] commands = { "00A40000021001", pinCommand(pinCode) };
		int ret = cardCommand(CARD_MODULE, 2, commands);
		if (ret != 0) {
			return ret;
		}
		for (int i = 1; i <= maxNumber; i++) {
			commands[0] = String.format("00B2%02XC417", i);
			// Record replies are not status-checked here; parseFromString decides, and a false
			// result ends the loop with 0.
			ret = cosCommand(CARD_MODULE, 1, commands);
			if (ret != 0) {
				return ret;
			}
			CardTransactionRecord record = new CardTransactionRecord();
			if (!record.parseFromString(commands[0])) {
				break;
			}
			list.add(record);
		}
		// gRetStatus still holds the 9000 result of the select and PIN step.
		return 0;
	}

	// 读 0019 复合消费记录, 读到第一个失败的记录为止
	public static int readCardConsumeRecord(int maxNumber, List<CardConsumeRecord> list) {
		String[] commands = { "00A40000021001" };
		int ret = cardCommand(CARD_MODULE, 1, commands);
		if (ret != 0) {
			return ret;
		}
		for (int i = 1; i <= maxNumber; i++) {
			commands[0] = String.format("00B2%02XCC2B", i);
			ret = cosCommand(CARD_MODULE, 1, commands);
			if (ret != 0) {
				return ret;
			}
			CardConsumeRecord record = new CardConsumeRecord();
			if (!record.parseFromString(commands[0])) {
				break;
			}
			list.add(record);
		}
		return 0;
	}

	// 读 0016 持卡人信息: 主目录, 校验 PIN, 读 55 字节
	public static int readCardOwnerRecord(String pinCode, CardOwner owner) {
		String[] commands = { "00A40000023F00", pinCommand(pinCode), "00B0960037" };
		int ret = cardCommand(CARD_MODULE, 3, commands);
		if (ret != 0) {
			return ret;
		}
		// The reply is passed with its status word, as in the record reads.
		if (!owner.parseFromString(commands[2])) {
			return fail(ReturnStatus.ERR_RXDATA);
		}
		return 0;
	}

	// 按 AnalyzeHexFile 分好的段升级
	public static int UpdateDsrcHex(String file) {
		AnalyzeHexFile hex = new AnalyzeHexFile(file);
		int num = hex.getSectionNum();
		if (num == 0) {
			gRetStatus.setStatus(ReturnStatus.ERR_FILE, 0);
			return ReturnStatus.ERR_FILE;
		}
		int[] addr = hex.getSectionAddressList();
		String[] content = hex.getSectionContentList();
		byte[][] sections = new byte[num][];
		for (int i = 0; i < num; i++) {
			// Contents and addresses share indexes, so section i is written at addr[i].
			sections[i] = MyUtil.hexToBin(content[i]);
		}
		return update(addr, sections);
	}

	// 二进制文件从地址 0 起, 按每段 1024 字节升级
	public static int UpdateDsrcBin(String file) {
		byte[] bin;
		try {
			File f = new File(file);
			// The whole file is read into memory, its length cast to int.
			bin = new byte[(int) f.length()];
			FileInputStream in = new FileInputStream(f);
			try {
				int off = 0;
				while (off < bin.length) {
					int n = in.read(bin, off, bin.length - off);
					// Stops at end of stream; any unread tail stays zero.
					if (n < 0) break;
					off += n;
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			gRetStatus.setStatus(ReturnStatus.ERR_FILE, 0);
			return ReturnStatus.ERR_FILE;
		}
		if (bin.length == 0) {
			gRetStatus.setStatus(ReturnStatus.ERR_FILE, 0);
			return ReturnStatus.ERR_FILE;
		}
		// Ceiling division: a 2500-byte file gives 3 sections at 0, 1024 and 2048, the last one
		// 452 bytes long.
		int num = (bin.length + UPDATE_SECTION_LEN - 1) / UPDATE_SECTION_LEN;
		int[] addr = new int[num];
		byte[][] sections = new byte[num][];
		for (int i = 0; i < num; i++) {
			int start = i * UPDATE_SECTION_LEN;
			int len = Math.min(UPDATE_SECTION_LEN, bin.length - start);
			addr[i] = start;
			sections[i] = new byte[len];
			System.arraycopy(bin, start, sections[i], 0, len);
		}
		return update(addr, sections);
	}

	private static int checksum(byte[] data) {
		int sum = 0;
		for (int i = 0; i < data.length; i++) {
			// Unsigned byte sum kept in an int; a 1024-byte section of 0xFF sums to 261120, with
			// no truncation here.
			sum += data[i] & 0xFF;
		}
		return sum;
	}

	/*
	 * 升级流程(C6): A0 开始(段数, 首段地址, 总长, 总校验和), 每段先 A2(段号, 地址, 段长, 段校验和)
	 * 再 A1 数据包(序号每段从 0 起). 校验和为字节无符号累加. 升级期间 gRetStatus 为 -13,
	 * Protocol 拒绝其它命令; 结束时放回结果.
	 */
	private static int update(int[] addr, byte[][] sections) {
		int total = 0;
		int sum = 0;
		for (int i = 0; i < sections.length; i++) {
			total += sections[i].length;
			// The total checksum equals the sum of the section checksums, the same as summing
			// every byte once.
			sum += checksum(sections[i]);
		}
		int ret;
		// Set before each step, so a failure that Protocol does not record still reads
		// UPDATE_PROGRESS and is turned into ERR_UPDATE below.
		gRetStatus.setStatus(ReturnStatus.UPDATE_PROGRESS, 0);
		ret = Protocol.doUpdate1(sections.length, UPDATE_UNIT, addr[0], total, sum);
		// Stops at the first failing step; each section gets its A2 header before doUpdate3 sends
		// its data with UPDATE_PACKET_LEN.
		for (int i = 0; ret == 0 && i < sections.length; i++) {
			gRetStatus.setStatus(ReturnStatus.UPDATE_PROGRESS, 0);
			ret = Protocol.doUpdate2(i, UPDATE_UNIT, addr[i], sections[i].length,
					checksum(sections[i]));
			if (ret == 0) {
				gRetStatus.setStatus(ReturnStatus.UPDATE_PROGRESS, 0);
				ret = Protocol.doUpdate3(sections[i], UPDATE_PACKET_LEN);
			}
		}
		if (ret != 0) {
			// 传输错误码或读写器回应的状态, 否则记为升级失败
			ret = gRetStatus.getStatus();
			if (ret == 0 || ret == ReturnStatus.UPDATE_PROGRESS) {
				ret = ReturnStatus.ERR_UPDATE;
			}
		}
		// The final result replaces UPDATE_PROGRESS, which ends the update state; on success ret
		// is 0.
		gRetStatus.setStatus(ret, 0);
		return ret;
	}
}
