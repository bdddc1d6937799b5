/*
 * Front end for an ETC reader and its OBU. It opens and closes the device through M910bLib, and
 * through DsrcApi and InterfaceApi it reads cards, records and device details, runs pass-through
 * commands and firmware updates, and drives the card load sequence. Most int-returning methods
 * share the static status DsrcApi.gRetStatus: they set it to SUCCESS when the library call
 * succeeds, otherwise leave it as it was, and return its code either way. Where a call sits inside
 * a try block, exceptions are printed and the method falls back to that status, -1 or null. A load
 * runs loadCreditGetMac1, then FormDataMac2, then loadCreditWriteCard with the MAC2 data.
 */
package com.android.recharge;

import android.content.Context;

import com.android.util.MyUtil;
import com.lannovio.etc.manage.DsrcApi;
import com.lannovio.etc.manage.InterfaceApi;
import com.lannovio.etc.manage.Protocol;

import etc.lannovio.lib.M910bLib;
import etc.obu.data.CardConsumeRecord;
import etc.obu.data.CardInformation;
import etc.obu.data.CardOwner;
import etc.obu.data.CardTransactionRecord;
import etc.obu.data.CreditForLoadResult;
import etc.obu.data.DeviceInformation;
import etc.obu.data.ObuSystemInformation;
import etc.obu.data.ReturnStatus;
import etc.obu.data.ServiceStatus;
import etc.obu.util.XData;

import java.util.List;

public class ObuInterface {

	private Context mContext = null;
	
	public ObuInterface(Context context) {
		this.mContext = context;
		// The log files are created when the interface is built, before any device call.
		MyUtil.CreateEtcFile("com.log");
		MyUtil.CreateFile("M910bLog.txt");	
	}
	
	public int dsrcOpen() {
		int ret = -1;
		try {
			// A non-negative result counts as opened, and the raw code is returned; it stays -1 if
			// the call throws.
			ret = M910bLib.DsrcOpen();
			if(ret >= 0) {
				MyUtil.writeLog("打开服务成功");
			} else {
				MyUtil.writeLog("打开服务失败");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public ReturnStatus getErrCode() {
		// This returns the shared status object itself, so it reflects the last call that set it.
		return DsrcApi.gRetStatus;
	}
	
	public int getCardInformation(CardInformation cardInfo) {
		int ret = 0;
		try {
			ret = InterfaceApi.getCardInformation(cardInfo);
			// Only a 0 result sets SUCCESS; on any other result the returned code is whatever
			// gRetStatus already held.
			if(ret == 0) {
				DsrcApi.gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
			}				
		} catch (Exception e) {
			e.printStackTrace();			
		}
		return DsrcApi.gRetStatus.getStatus();
	}	
	
	//计算mac2
	public String FormDataMac2(String cardId, String sTerminalNo, String procType, String sPayMoney, String sRand, String sOldMoney, String sMac1, String sPaySerial) {
		// The credit key is derived from the card number. Both amounts are parsed to int and
		// re-encoded as 4 bytes of hex before the MAC2 data is formed.
		String sKey = DsrcApi.genCreditKey(cardId);
		int balance = XData.str_to_int(sOldMoney);
		byte[] bBalance = MyUtil.bigIntToBytes(balance);
		sOldMoney = MyUtil.binToHex(bBalance, 0, 4);
		
		int pay = XData.str_to_int(sPayMoney);
		byte[] bMoney = MyUtil.bigIntToBytes(pay);
		sPayMoney = MyUtil.binToHex(bMoney, 0, 4);
		
		return DsrcApi.FormDataMac2(cardId, sKey, sTerminalNo, procType, sPayMoney, sRand, sOldMoney, sMac1, sPaySerial);
		
	}
	
	//圈存初始化，获取MAC1并拼成请求参数
	public ServiceStatus loadCreditGetMac1(String cardId, int credit, String terminalNo, String pinCode, String procType, String keyIndex) {
		ServiceStatus serviceStatus = new ServiceStatus();
		CreditForLoadResult creditResult = new CreditForLoadResult();
		try {			
			int ret = InterfaceApi.loadCreditGetMac1(credit, terminalNo, pinCode, procType, keyIndex, creditResult);
			if(ret == 0) {				
				String sOldMoney = creditResult.creditGetOldMoney();
				byte[] sbin = MyUtil.hexToBin(sOldMoney);
				// The old balance arrives as hex and is sent in the request as the integer read
				// from its 4 bytes.
				int balance = MyUtil.bigBytesToInt(sbin, 4);
				
				String urlParam = "";
				// A 16-character card number is sent as is; a longer one drops its first 4
				// characters, so a 20-character number leaves its last 16.
				if(cardId.length() == 16) {
					urlParam += "a_cid=" + cardId; 
				} else {
					urlParam += "a_cid=" + cardId.substring(4);
				}
				
				urlParam += "&a_pt=" + credit; 
				urlParam += "&a_rnd=" + creditResult.creditGetRand(); 
				urlParam += "&a_cbb=" + balance; 
				urlParam += "&a_m1=" + creditResult.creditGetMac1();
				urlParam += "&a_on=" + creditResult.creditGetPaySerial();
				
				DsrcApi.gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
				
				serviceStatus.setServiceInfo(urlParam);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The service code is set on every path, but the parameter string is set only when the
		// card step returned 0.
		serviceStatus.setServiceCode(DsrcApi.gRetStatus.getStatus());	
		return serviceStatus;
	}
	
	//用MAC2数据写卡完成圈存，返回TAC
	public ServiceStatus loadCreditWriteCard(String sDateMac2) {
		ServiceStatus serviceStatus = new ServiceStatus();
		CreditForLoadResult creditResult = new CreditForLoadResult();
		try {
			// A null or empty MAC2 string is rejected as a parameter error, and the card is not
			// touched.
			if(sDateMac2 == null || sDateMac2.length() == 0) {
				DsrcApi.gRetStatus.setStatus(ReturnStatus.ERR_PARA, 0);
				
			} else {
				int ret = InterfaceApi.loadCreditWriteCard(sDateMac2, creditResult);
				if(ret == 0) {
					DsrcApi.gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);				
					// On success, the service info holds the TAC returned by the card write.
					serviceStatus.setServiceInfo(creditResult.creditGetTac());
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		serviceStatus.setServiceCode(DsrcApi.gRetStatus.getStatus());	
		return serviceStatus;
	}
	
	
	public DeviceInformation getDeviceInformation() {				
		DeviceInformation devInfo = new DeviceInformation();
		
		// No exception is caught in this method.
		devInfo.Version = DsrcApi.readVersion();
		
		byte electricity = DsrcApi.getElectricity();  //获取电量
		// A level of 16 or above is reported as normal, and 15 or below as low.
		if(electricity > 15) {
			devInfo.Battery = "电量正常";			
		} else {
			devInfo.Battery = "低电";
		}
		
		devInfo.Sn = DsrcApi.readSn();

		return devInfo;
	}
	
	public String setDsrcTxPower(int channel, int txPower) {
		String sVer = null;
		try {
			// Returns null if setting the power fails; otherwise it returns the version read
			// afterwards, which is null if that read fails or throws.
			boolean result = DsrcApi.setTxPower(channel, txPower);
			if(!result) {
				return null;
			}
			sVer = DsrcApi.readVersion();
			if(sVer != null) {
				return sVer;
			}
		} catch (Exception e) {
			e.printStackTrace();		
		}	
		return sVer;
	}

	public int readCardTransactionRecord(String pinCode, int maxNumber, List<CardTransactionRecord> cardRecordList) {
		int status = 0;
		try {
			status = DsrcApi.readCardTransactionRecord(pinCode, maxNumber, cardRecordList);
			if(status == 0)
				DsrcApi.gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return DsrcApi.gRetStatus.getStatus();
	}
	
	public int readCardConsumeRecord(int maxNumber, List<CardConsumeRecord> cardRecordList) {		
		int status = 0;
		try {
			status = DsrcApi.readCardConsumeRecord(maxNumber, cardRecordList);
			if(status == 0)
				DsrcApi.gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return DsrcApi.gRetStatus.getStatus();
	}
	
	public int readCardOwnerRecord(String pinCode, CardOwner owner) {		
		int status = 0;
		try {
			status = DsrcApi.readCardOwnerRecord(pinCode, owner);
			if(status == 0)
				DsrcApi.gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return DsrcApi.gRetStatus.getStatus();		
	}
	
	public int transCommand(byte[] reqData, int reqDataLen, byte[] resData) {
		int status = -1;
		try {
			// Returns the raw command status, or -1 if the call throws, and does not touch
			// gRetStatus.
			status = Protocol.doCommand(reqData, reqDataLen, resData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;		
	}
	
	public void dsrcClose() {
		try {
			M910bLib.DsrcClose();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//模块透传
	public int dsrcCosCommand(byte module, int num , String[] commands) {		
		int mStatus;
		try {
			// A count of 0 is rejected with ERR_PARA before any command is sent.
			if(num == 0) {
				DsrcApi.gRetStatus.setStatus(ReturnStatus.ERR_PARA, 0);
				return DsrcApi.gRetStatus.getStatus();
			}
			mStatus = DsrcApi.cosCommand(module, num, commands);
			if(mStatus == 0) 
				DsrcApi.gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return DsrcApi.gRetStatus.getStatus();
	}
	
	//DSRC升级
	public int dsrcUpdateHex(String sUpdateHexFile) {
		int mStatus=0;
		try {
			mStatus = DsrcApi.UpdateDsrcHex(sUpdateHexFile);
			// A non-zero result is copied into the shared status, so the caller sees the update's
			// own error code.
			if(mStatus == 0) DsrcApi.gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
			else DsrcApi.gRetStatus.setStatus(mStatus, 0);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return DsrcApi.gRetStatus.getStatus();
	}
	
	//DSRC升级
	public int dsrcUpdateBin(String sUpdateBinFile) {
		int mStatus = 0;
		try {
			mStatus = DsrcApi.UpdateDsrcBin(sUpdateBinFile);
			if(mStatus == 0) DsrcApi.gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
			else DsrcApi.gRetStatus.setStatus(mStatus, 0);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return DsrcApi.gRetStatus.getStatus();
	}
	
	//模块复位
	public int moduleReset(byte module) {
		boolean result;
		try {
			result = DsrcApi.ModuleReset(module);
			// ModuleReset returns a boolean, and only true sets SUCCESS.
			if(result) DsrcApi.gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return DsrcApi.gRetStatus.getStatus();
	}
	
	//透传
	public int obuCosCommand(int ChannelID, int num , String[] commands) {
		int mStatus;
		try {
			if(num == 0) {
				DsrcApi.gRetStatus.setStatus(ReturnStatus.ERR_PARA, 0);
				return DsrcApi.gRetStatus.getStatus();
			}
			mStatus = DsrcApi.obuCosCommand(ChannelID, num, commands);
			if(mStatus == 0) 
				DsrcApi.gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return DsrcApi.gRetStatus.getStatus();
	}
	
	//寻OBU
	public int findObu(ObuSystemInformation sysInfo, CardInformation cardInfo) {
		boolean result;
		try {
			result = DsrcApi.FindObu(sysInfo, cardInfo);
			if(result) DsrcApi.gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return DsrcApi.gRetStatus.getStatus();
	}
	
	//寻OBU后读取CPU卡信息
	public int obuReadCpuCard(ObuSystemInformation sysInfo, CardInformation cardInfo) {
		boolean mstatus;
		int result;
		try {
			// The OBU must be found first; if the search fails, the status it left is returned and
			// the card is not read.
			mstatus = DsrcApi.FindObu(sysInfo, cardInfo);
			if(!mstatus) return DsrcApi.gRetStatus.getStatus();
			
			result = DsrcApi.Obu_ReadCpuCard(cardInfo);
			if(result == 0) DsrcApi.gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return DsrcApi.gRetStatus.getStatus();
	}
	
	//获取车辆信息文件
	public String obuGetSecure(String sRand) {
		String vehicleFile=null;
		try {
			// Returns null if the read throws, and gRetStatus is not updated here.
			vehicleFile = DsrcApi.Obu_GetVehicleFile(sRand);	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return vehicleFile;
	}
	
	//标签释放
	public int obuRelease(boolean set_mmi, boolean event_report) {
		int mStatus;
		try {
			mStatus = DsrcApi.release_obu(set_mmi, event_report);
			if(mStatus == 0) DsrcApi.gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return DsrcApi.gRetStatus.getStatus();
	}
	
	public String sdkVersion() {
		// A fixed SDK version string, returned without any device call.
		return "UartEtc-SDK-V2.1";
	}
	
}
