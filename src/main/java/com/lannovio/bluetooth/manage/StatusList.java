/*
 * Byte-sized status codes for this package, plus GetErrInfo, which maps a code to its Chinese
 * message and gives a generic other-error text for any code not listed.
 */
package com.lannovio.bluetooth.manage;

public class StatusList {
	
	public final static int PACKET_MAXLEN = 512; 
	
	public final static byte STATUS_OK      = 0x00; //操作成功
	public final static byte STATUS_FAIL    = 0x01; //操作失败
	public final static byte STATUS_TIMEOUT = 0x02; //操作超时
	public final static byte STATUS_SAFEERR = 0x03; //安全条件不满足
	public final static byte STATUS_CMDERR  = 0x04; //命令错误
	public final static byte STATUS_CMDLEN  = 0x05; //请求包长度错误
	public final static byte STATUS_RECVERR = 0x06; //数据接收错误
	public final static byte STATUS_BAKLEN  = 0x07; //回应包长度错误
	public final static byte STATUS_NOTAGE  = 0x08; //未找到目标
	public final static byte STATUS_WROTAGE = 0x09; //目标错误
	public final static byte STATUS_INPLACE = 0x40; //卡片未到位
	/**
	 * Java bytes are signed, so -128 is the bit pattern 0x80, the only code here with its high bit
	 * set.
	 */
	public final static byte STATUS_LOWPWR  = -128; //电量低
	public final static byte STATUS_CHECKSUM = 0x10; //包校验错误
	public final static byte STATUS_CONNECT = 0x11; //设备未连接
	public final static byte STATUS_NOREQ = 0x12; //未收到OBU请求包
	public final static byte STATUS_DES = 0x13; //DES计算错误
	public final static byte STATUS_MAC = 0x14; //MAC错误
	public final static byte STATUS_COSERR = 0x15; //COS指令返回状态错误

	/**
	 * Switches on the raw byte, so only the listed constants match; unlisted values such as 0x0A
	 * to 0x0F or anything from 0x16 up, other than 0x40 and -128, fall to the default message.
	 */
	public static String GetErrInfo(byte err_code)
	{
		String info;
		switch (err_code)
		{
			case STATUS_OK:         info = "操作成功"; 		break;
			case STATUS_FAIL:       info = "操作失败"; 		break;
			case STATUS_TIMEOUT:    info = "操作超时"; 		break;
			case STATUS_SAFEERR:    info = "安全条件不满足"; break;
			case STATUS_CMDERR:     info = "命令错误"; 		break;
			case STATUS_CMDLEN:     info = "请求包长度错误"; break;
			case STATUS_RECVERR:    info = "数据接收错误"; 	break;
			case STATUS_BAKLEN:     info = "回应包长度错误"; break;
			case STATUS_NOTAGE:     info = "未找到目标"; 	break;
			case STATUS_WROTAGE:    info = "目标错误"; 		break;
			case STATUS_INPLACE:    info = "卡片未到位"; 	break;
			case STATUS_LOWPWR:     info = "电量低";		break;
			case STATUS_CHECKSUM:   info = "包校验错误";		break;
			case STATUS_CONNECT:	info = "设备未连接"; 	break;
			case STATUS_NOREQ: 		info = "未收到OBU请求包"; break;
			case STATUS_DES: 		info = "DES计算错误"; 	break;
			case STATUS_MAC: 		info = "MAC错误"; 		break;
			case STATUS_COSERR: 	info = "COS指令返回状态错误"; 	break;

			default: 				info = "其他错误"; 		break;	
		}
		
		return info;
	}

}
