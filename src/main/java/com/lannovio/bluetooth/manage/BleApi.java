/*
 * Routes APDU exchanges with the user card or the box's ESAM to the box protocol chosen by the
 * static mAreaFlag. Card operations are built on top: issue info and balance, credit-load
 * initialisation and writing, record reads and cardholder info. Each operation fills a String
 * array with hex commands, apduCommands replaces them in place with hex responses, and
 * iccCommandJudge checks the last four hex digits of each for 9000. The static gRetStatus, shared
 * by all callers, holds the last error or status word for callers to read after a failure.
 */
package com.lannovio.bluetooth.manage;

import java.util.List;

import com.android.util.MyUtil;

import etc.obu.data.CardConsumeRecord;
import etc.obu.data.CardInformation;
import etc.obu.data.CardOwner;
import etc.obu.data.CardTransactionRecord;
import etc.obu.data.ReturnStatus;
import etc.obu.util.XData;

/*
 * 蓝牙层: 按地区标志把APDU交给对应的盒子协议
 * 0通用 -> TyProtocol, 2广东 -> GdProtocol, 1贵州/3测试/4江西(及其它) -> JxProtocol
 */
public class BleApi {
	public static ReturnStatus gRetStatus = new ReturnStatus();
	/**
	 * Read on every command, so changing it switches the protocol for the next exchange.
	 */
	public static byte mAreaFlag = 0; // 0通用 1贵州 2广东 3测试 4江西

	// JxProtocol.doCosCommand的通道: 0 用户卡(模块1), 2 ESAM(模块2)
	private static final byte JX_ICC_CHANNEL = 0;
	private static final byte JX_ESAM_CHANNEL = 2;

	/*
	 * 发送一条APDU(十六进制)到用户卡(bIcc)或盒子的安全模块(ESAM), 返回应答(数据+状态字)的十六进制, 失败返回null
	 * 通用: TyProtocol.proCommand/samCommand (命令0x03/0x02, 数据为 条数1,长度,APDU)
	 * 广东: GdProtocol.doIccCommand/doEsamCommand (命令0xa3/0xa4, 数据域为一条APDU原样)
	 * 其它: JxProtocol.doCosCommand (命令0xc2, 用户卡通道0/ESAM通道2, 数据域为一条APDU原样)
	 */
	private static String apduCommand(boolean bIcc, String command) {
		// Parsed to validate the hex and to pass bytes to the Gd and Jx paths; the Ty path takes
		// the hex string as given.
		byte[] apdu = MyUtil.hexToBin(command);
		if (apdu == null || apdu.length == 0) {
			gRetStatus.setStatus(ReturnStatus.ERR_PARA, 0);
			return null;
		}
		if (mAreaFlag == 0) {
			return bIcc ? TyProtocol.proCommand(command) : TyProtocol.samCommand(command);
		} else if (mAreaFlag == 2) {
			return bIcc ? GdProtocol.doIccCommand(false, apdu) : GdProtocol.doEsamCommand(false, apdu);
		} else {
			return JxProtocol.doCosCommand(bIcc ? JX_ICC_CHANNEL : JX_ESAM_CHANNEL, false, apdu);
		}
	}

	// 依次发送commands[0..num-1], 应答写回原位置; 成功返回0, 否则返回错误
	private static int apduCommands(boolean bIcc, int num, String[] commands) {
		for (int i = 0; i < num; i++) {
			// Reset before each command so a null response can be told apart: if the protocol
			// recorded no error itself, the failure is recorded as ERR_RXDATA.
			gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
			String response = apduCommand(bIcc, commands[i]);
			// The response replaces its command even when null, so after a failure commands[i] is
			// null and later slots still hold command text.
			commands[i] = response;
			if (response == null) {
				int status = gRetStatus.getStatus();
				if (status == ReturnStatus.SUCCESS) {
					status = ReturnStatus.ERR_RXDATA;
					gRetStatus.setStatus(status, 0);
				}
				return status;
			}
		}
		return 0;
	}

	// 盒子安全模块(ESAM)指令
	public static int samCommand(int num, String[] commands) {
		return apduCommands(false, num, commands);
	}

	// 用户卡指令
	private static int iccCommand(int num, String[] commands) {
		return apduCommands(true, num, commands);
	}

	// 返回第一个非9000的状态字, 全部为9000时返回0x9000
	public static int judgeResp(int num, String[] commands) {
		for (int i = 0; i < num; i++) {
			String response = commands[i];
			if (response == null || response.length() < 4) {
				gRetStatus.setStatus(ReturnStatus.ERR_RXDATA, 0);
				return ReturnStatus.ERR_RXDATA;
			}
			// The status word is the last four hex digits: "0102039000" gives 0x9000, "6A82" gives
			// 0x6A82.
			int status = Integer.parseInt(response.substring(response.length() - 4), 16);
			if (status != 0x9000) {
				gRetStatus.setStatus(ReturnStatus.COS_ERROR, status);
				return status;
			}
		}
		// Full success is recorded as COS_ERROR with sub-code 0x9000, not as SUCCESS.
		gRetStatus.setStatus(ReturnStatus.COS_ERROR, 0x9000);
		return 0x9000;
	}

	// 用户卡指令并检查状态字: 成功返回0, 否则返回错误(通讯错误或状态字)
	private static int iccCommandJudge(int num, String[] commands) {
		int status = iccCommand(num, commands);
		if (status != 0) {
			return status;
		}
		// Reached only when every command got a response, so no entry is null here.
		status = judgeResp(num, commands);
		if (status != 0x9000) {
			return status;
		}
		return 0;
	}

	// 去掉应答末尾的状态字
	private static String respData(String response) {
		// Expects at least four characters, which judgeResp has already checked for every response
		// it passed.
		return response.substring(0, response.length() - 4);
	}

	// 校验PIN, pinCode为空时不校验
	private static int verifyPin(String pinCode) {
		if (pinCode == null || pinCode.length() == 0) {
			return 0;
		}
		String[] commands = new String[1];
		// Lc is the PIN's byte count: "123456" is 3 bytes, giving "0020000003123456".
		commands[0] = String.format("00200000%02X", pinCode.length() / 2) + pinCode;
		return iccCommandJudge(1, commands);
	}

	// 认证指令(广东协议0xa6), 返回应答帧数据
	public static byte[] doAuthenticate(int len, byte[] apdu) {
		// Only the area-2 protocol has this command, so any other area fails with ERR_PARA.
		if (mAreaFlag != 2) {
			gRetStatus.setStatus(ReturnStatus.ERR_PARA, 0);
			return null;
		}
		return GdProtocol.doAuthenticate(len, apdu);
	}

	// 读用户卡: 0015发行信息文件及余额
	public static int ReadCpuCard(CpuCardInfo card) {
		String[] commands = new String[4];
		card.init();
		commands[0] = "00A40000023F00";
		commands[1] = "00A40000021001";
		commands[2] = "00B095002B";
		commands[3] = "805C000204";
		int status = iccCommandJudge(4, commands);
		if (status != 0) {
			return status;
		}
		CardInformation info = new CardInformation();
		info.setCardInfo(MyUtil.hexToBin(respData(commands[2])));
		// The balance reply must hold 4 data bytes plus the status word, at least 12 hex
		// characters.
		if (info.getxsCardInfo() == null || commands[3].length() < 12) {
			gRetStatus.setStatus(ReturnStatus.ERR_RXDATA, 0);
			return ReturnStatus.ERR_RXDATA;
		}
		card.Provider = info.getProvider();
		card.CardType = info.getCardType();
		card.CardVersion = info.getCardVersion();
		card.CardID = info.getCardId();
		card.SignedDate = info.getSignedDate();
		card.ExpiredDate = info.getExpiredDate();
		card.LicencePlateNumber = info.getVehicleNumber();
		card.UserType = info.getUserType();
		card.PlateColor = info.getPlateColor();
		card.VehicleModel = info.getVehicleModel();
		// The first 8 hex characters are read big-endian: "000001F4" gives Money 500, and Balance
		// is XData's string form of that value.
		card.Money = MyUtil.bigBytesToInt(MyUtil.hexToBin(commands[3].substring(0, 8)), 4);
		card.Balance = XData.stringMoneyCentToYuan(card.Money);
		return 0;
	}

	/*
	 * 圈存初始化: 校验PIN, 8050取MAC1
	 * 返回: 旧余额, 交易序号, 密钥版本, 算法标识, 随机数, MAC1 (不含状态字); 失败返回null
	 */
	public static String loadCreditGetMac1(int credit, String terminalNo, String pinCode, String procType, String keyIndex) {
		String[] commands = new String[1];
		commands[0] = "00A40000021001";
		if (iccCommandJudge(1, commands) != 0) {
			return null;
		}
		if (verifyPin(pinCode) != 0) {
			return null;
		}
		// Credit is packed as 8 hex digits, big-endian: 1000 becomes "000003E8". terminalNo,
		// procType and keyIndex are inserted as given.
		commands[0] = "805000" + procType + "0B" + keyIndex + String.format("%08X", credit) + terminalNo + "10";
		if (iccCommandJudge(1, commands) != 0) {
			return null;
		}
		return respData(commands[0]);
	}

	/*
	 * 圈存: 8052 写卡, sDateMac2 为 日期(4)+时间(3)+MAC2(4)
	 * 返回: TAC; 失败返回null
	 */
	public static String loadCreditWriteCard(String sDateMac2) {
		String[] commands = new String[1];
		commands[0] = "805200000B" + sDateMac2 + "04";
		if (iccCommandJudge(1, commands) != 0) {
			return null;
		}
		return respData(commands[0]);
	}

	// 读0018交易记录 1..maxNumber, 读到第一条不存在(解析失败)的记录为止
	public static int readCardTransactionRecord(String pinCode, int maxNumber, List<CardTransactionRecord> list) {
		String[] commands = new String[1];
		commands[0] = "00A40000021001";
		int status = iccCommandJudge(1, commands);
		if (status != 0) {
			return status;
		}
		status = verifyPin(pinCode);
		if (status != 0) {
			return status;
		}
		for (int i = 1; i <= maxNumber; i++) {
			// Record number i goes into P1 as two hex digits: record 3 gives "00B203C417".
			commands[0] = String.format("00B2%02XC417", i);
			// Only transfer errors stop here; a reply with a non-9000 status word still goes to
			// parseFromString, and a false result ends the loop without an error.
			status = iccCommand(1, commands);
			if (status != 0) {
				return status;
			}
			CardTransactionRecord record = new CardTransactionRecord();
			if (!record.parseFromString(commands[0])) {
				break;
			}
			list.add(record);
		}
		// Overwrites whatever the record reads left, so a loop ended by a parse failure still
		// reports success.
		gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
		return 0;
	}

	// 读0019复合消费记录 1..maxNumber, 读到第一条不存在(解析失败)的记录为止
	public static int readCardConsumeRecord(int maxNumber, List<CardConsumeRecord> list) {
		String[] commands = new String[1];
		commands[0] = "00A40000021001";
		int status = iccCommandJudge(1, commands);
		if (status != 0) {
			return status;
		}
		for (int i = 1; i <= maxNumber; i++) {
			commands[0] = String.format("00B2%02XCC2B", i);
			status = iccCommand(1, commands);
			if (status != 0) {
				return status;
			}
			CardConsumeRecord record = new CardConsumeRecord();
			if (!record.parseFromString(commands[0])) {
				break;
			}
			list.add(record);
		}
		gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
		return 0;
	}

	// 读0016持卡人基本信息
	public static int readCardOwnerRecord(String pinCode, CardOwner owner) {
		String[] commands = new String[1];
		commands[0] = "00A40000023F00";
		int status = iccCommandJudge(1, commands);
		if (status != 0) {
			return status;
		}
		status = verifyPin(pinCode);
		if (status != 0) {
			return status;
		}
		commands[0] = "00B0960037";
		status = iccCommandJudge(1, commands);
		if (status != 0) {
			return status;
		}
		// A reply that does not parse is reported as ERR_RXDATA even though its status word was
		// 9000.
		if (!owner.parseFromString(commands[0])) {
			gRetStatus.setStatus(ReturnStatus.ERR_RXDATA, 0);
			return ReturnStatus.ERR_RXDATA;
		}
		return 0;
	}
}
