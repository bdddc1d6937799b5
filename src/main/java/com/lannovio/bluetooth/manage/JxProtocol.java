/*
 * Frames requests to a BLE device and reassembles its replies. buildBleFrame splits a request into
 * frames made of 0x33, a packet byte, a length byte, up to 95 data bytes and an XOR check, and
 * hands each frame to ProtoBufProtocol.buildDataFrame. In the packet byte, the high bit marks the
 * first frame and the low seven bits count the frames still to come. Incoming bytes are pushed
 * into a shared RingBuf through ringWrite, and recvBleFrame pulls frames out, verifies them and
 * appends their data until frame index 0 arrives. doCommand serialises callers with the bDoCommand
 * flag. The helpers build payloads with opcodes 0xc0 to 0xcd and accept only replies starting with
 * the matching 0xb0 to 0xbd followed by status 0.
 */
package com.lannovio.bluetooth.manage;

import com.android.util.MyUtil;
import etc.obu.data.ReturnStatus;
public class JxProtocol {	
	/**
	 * Upper limit for a whole request or reassembled reply, and the size of every response buffer.
	 */
	private static int maxDataLen = 1200;
	/**
	 * Size of the receive frame buffer; a length byte plus 4 must fit, so a received frame carries
	 * at most 96 data bytes.
	 */
	private static int maxFrameLen = 100;
	/**
	 * Data bytes per outgoing frame; for example, a 1200-byte request needs ceil(1200/95) = 13
	 * frames.
	 */
	private static int maxFrameDataLen = 95;
	/**
	 * Receive deadline in ms; setParameter accepts 1000 to 10000 and otherwise falls back to 2000.
	 */
	private static int mBleRecvTimeout = 5 * 1000;
	private static RingBuf ring = new RingBuf();
	private static int mPackageSn = 0x00;
	/**
	 * Set to 0xff at the start of each receive and replaced by data[1] of a completed reply;
	 * doTrannelCommand reports it through gRetStatus.
	 */
	public static byte mAckStatus = 0x00;
	/**
	 * True while a command is in flight; volatile so the clears done outside the lock, in
	 * doCommand and clearBusyFlag, are seen by waiting threads.
	 */
	private static volatile boolean bDoCommand = false;

	public static void clearBusyFlag() {
		bDoCommand = false;
	}
	
	public static void setParameter(int[] waitTime){
		// Only waitTime[0] is read; a null or empty array throws.
		if(waitTime[0]>=1000&&waitTime[0]<=10 *1000) mBleRecvTimeout = waitTime[0];
		else mBleRecvTimeout = 2*1000;
	}
	
	public static void initRing()
	{
		ring.initRing();
	}
	
	public static void ringWrite(byte[] data, int offset, int len) {
		ring.ringWrite(data, offset, len);
	}
	
	private static int ringSize() {
		return ring.ringSize();
	}
	
	private static int ringRead(byte []data, int offset, int len) {
		return ring.ringRead(data, offset, len);
	}
	
	/**
	 * XORs bytes 1 to len-1 and skips the 0x33 head at index 0. For example, frame 33 80 02 c0 00
	 * gives 80^02^c0^00 = 0x42.
	 */
	private static byte GetBcc(byte[] data,int len)
	{
		byte uCRC = 0;
		for(int i=1;i<len;i++)
		{
			uCRC ^= data[i];
		}
		return uCRC;
	}
	
	/**
	 * A -3 (bad frame) is not returned; the loop tries again until mBleRecvTimeout has passed
	 * since entry, then returns -2 with RECV_TIMEOUT.
	 */
	public static int recvFrame(byte[] data) 
	{
		int ret = -1;
		int TimeOut = mBleRecvTimeout;
		byte pgkSN = (byte) mPackageSn;
		long time1 = System.currentTimeMillis();
		long time2;
		
		while (true) {
			ret = recvBleFrame(pgkSN,data);
			if (ret > 0) {
				return ret;
			}
			else if (ret == -2) {
				//超时退出
				return ret;
			}
			
			time2 = System.currentTimeMillis();
			
			if((time2-time1)> TimeOut){
				//超时退出
				BleApi.gRetStatus.setStatus(ReturnStatus.RECV_TIMEOUT, 0);
				return -2;
			}
			
		}
	}
	
	/**
	 * Bytes other than 0x33 are read and dropped until a head arrives. The frame then fills
	 * frameBuf[0..3+pgklen]: head, packet byte, length, pgklen data bytes and the checksum.
	 * Returns the assembled length, -2 on timeout or -3 on a length, checksum or sequence error,
	 * and sets gRetStatus for each failure.
	 */
	public static int recvBleFrame(byte pgkSN,byte[] data) 
	{
		byte []frameBuf = new byte[maxFrameLen];
		int pgklen = 0, pgkindex = 1,oldpgkindex=0,pgkIndexFlag=0;
		int dataPointer=0;
		
		boolean bExistFristFrame = false;
		int TimeOut = mBleRecvTimeout;
		byte head1 = (byte)0x33;
		
		long time2;
		long time1 = System.currentTimeMillis();
		mAckStatus = (byte)0xff;
		
		while (true) {
			if (ringRead(frameBuf, 0, 1)>0) {
				//收到0x33 reset入口
				if (frameBuf[0] == head1) {
					//接收LEN字段
					while (true) {
						// Waits for the packet byte, the length byte and one more byte; that byte
						// is the first data byte, or the checksum of an empty frame.
						if (ringSize()>=3) 
							break;
						
						MyUtil.delayms(30);
						
						time2 = System.currentTimeMillis();
						if((time2-time1)> TimeOut){
							MyUtil.writeLog("R:Timeout2");
							BleApi.gRetStatus.setStatus(ReturnStatus.RECV_TIMEOUT, 0);
							return -2;
						}
					}
					
					if(ringRead(frameBuf, 1, 3) != 3) {
						MyUtil.writeLog("R:LenErr1");
						BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR, 0);
						return -3;
					}
						
					pgklen = frameBuf[2]&0xff;  //协议[2]
					
					// Lengths above 96 would push the checksum past the 100-byte buffer.
					if ((pgklen + 4) > frameBuf.length) {
						MyUtil.writeLog("R:LenErr4");
						BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR, 0);
						return -3;
					}
			
					//收到协议结尾(【0x33】,【1】,【2】,【3】,长度【4】,校验)
					while (true) {
						if (ringSize() >= pgklen) 
							break;
						MyUtil.delayms(30);
						
						time2 = System.currentTimeMillis();
						if((time2-time1)> TimeOut){
							MyUtil.writeLog("R:Timeout3");
							BleApi.gRetStatus.setStatus(ReturnStatus.RECV_TIMEOUT, 0);
							return -2;	
						}
					}
					
					if (ringRead(frameBuf, 4, pgklen) != pgklen) {
						MyUtil.writeLog("R:LenErr2");
						BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR, 0);
						return -3;
					}
					
					MyUtil.writeLog("recv frame:"+MyUtil.binToHex(frameBuf,0,3+pgklen));
					
					// The check covers the packet byte, the length and the data, and is compared
					// with the trailing byte.
					byte checkSum=GetBcc(frameBuf,3+pgklen);
					
					if (frameBuf[3+pgklen] != checkSum) {
						BleApi.gRetStatus.setStatus(ReturnStatus.ERR_CRC, 0);
						MyUtil.writeLog("receive checksum err:(" + checkSum+","+frameBuf[3+pgklen] +")");
						return -3;
					}
					
					//首帧判断、包序号异常判断
					pgkindex = frameBuf[1]&0x7f;  //协议[1]
					
					// A first frame restarts assembly and discards data from any earlier partial
					// message. For example, a three-frame reply carries packet bytes 0x82, 0x01
					// and 0x00.
					if ((frameBuf[1]&0x80) == 0x80) {
						oldpgkindex = frameBuf[1]&0x7f;  //协议[1]
						bExistFristFrame = true;
						pgkIndexFlag = 0;
						dataPointer = 0;
					}
					else {
						// The previous index is compared with this one: the same index sets flag
						// 1, and the repeat is skipped without copying; one lower sets 0 and the
						// frame is accepted; anything else sets 2, a lost packet. When the
						// previous index is 0, the flag is left as it was.
						if (oldpgkindex != 0) {
							if (oldpgkindex == pgkindex) {
								pgkIndexFlag = 1;
							}
							else if (oldpgkindex == pgkindex+1) {
								pgkIndexFlag = 0;
							}
							else {
								pgkIndexFlag = 2;
							}
						}
						
						oldpgkindex = pgkindex;
					}
					
					if (pgkIndexFlag == 0) {
						//copy data to data buffer
						if ((dataPointer + pgklen) > maxDataLen) {
							//数据长度异常 :(dataPointer+pgklen)
							MyUtil.writeLog("R:LenErr3");
							BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR, 0);
							return -3;
						}
						
						// Data starts at frameBuf[3], so the head, packet byte, length and
						// checksum are not copied.
						System.arraycopy(frameBuf, 3, data, dataPointer, pgklen);
						dataPointer += pgklen;
					}
					else if (pgkIndexFlag == 2) {
						//包序号错误
						MyUtil.writeLog("lost packet!");
						BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR, 0);
						return -3;
					}
					
					MyUtil.delayms(30);
					//后续帧使用较短的超时
					TimeOut = 1500;
					time1 = System.currentTimeMillis();
					
					// Index 0 ends the message, but only if a first frame was seen during this
					// call. data[1] is the reply's status byte, which the command helpers also
					// require to be 0.
					if (pgkindex == 0) {
						//receive the last package
						if (bExistFristFrame == false) {
							System.out.println("receive Package SN err");
							BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR, 0);
							return -3;
						}
						
						mAckStatus = data[1];
						
						MyUtil.writeLog("recv data:"+MyUtil.binToHex(data,0,dataPointer));
						System.out.println( "recvBleFrame: len = "+dataPointer);
						return dataPointer;
					}
					continue;
				}
			}
			else {
				// Empty ring: poll every 100 ms until the deadline.
				MyUtil.delayms(100);
			}
			
			time2 = System.currentTimeMillis();
			if((time2-time1)> TimeOut){
				BleApi.gRetStatus.setStatus(ReturnStatus.RECV_TIMEOUT, 0);
				MyUtil.writeLog("R:Timeout1");
				return -2;
			}
		}
	}

	/**
	 * Clears the ring first so bytes left from earlier traffic are not taken as the reply. For
	 * example, len 200 gives pgknum 3 and frames of 95, 95 and 10 bytes with packet bytes 0x82,
	 * 0x01 and 0x00.
	 */
	private static boolean buildBleFrame(byte[] data, int len) 
	{
		byte []frameBuf=null;
		int pgklen = 0, pgknum = 0,pgkindex = 1;
		int dataPointer=0;
		int sendLen = 0;

		initRing();
		
		if (len == 0 || len > maxDataLen) {
			BleApi.gRetStatus.setStatus(ReturnStatus.ERR_PARA, 0);
			return false;
		}
			
		pgknum =len/maxFrameDataLen;
		
		if(len%maxFrameDataLen !=0) pgknum +=1;
		
		sendLen = len;
		
		do {
			if (sendLen > maxFrameDataLen) {
				pgklen=maxFrameDataLen;
			}
			else {
				pgklen=sendLen;
			}
			
			frameBuf=new byte[pgklen+4];
	
			frameBuf[0]=0x33;
			if(pgkindex == 1)
				frameBuf[1] = (byte)((pgknum-pgkindex)&0x7f|0x80);  
			else
				frameBuf[1] = (byte)((pgknum-pgkindex)&0x7f);  
				
			frameBuf[2]=(byte)(pgklen&0xff);
	
			System.arraycopy(data,dataPointer,frameBuf,3,pgklen);
	
			dataPointer+=pgklen;
	
			sendLen -= pgklen;
			
			frameBuf[pgklen+3]=GetBcc(frameBuf, pgklen+3);
			
			//发送数据
			MyUtil.writeLog("send frame:"+MyUtil.binToHex(frameBuf, 0, frameBuf.length));
			
			ProtoBufProtocol.setRecvDataReqFlag();
			
			if (!ProtoBufProtocol.buildDataFrame(frameBuf)) {
				return false;
			}
			
			// If ProtoBufProtocol reports a data request after a non-final frame, sending stops
			// there and true is returned.
			if (sendLen > 0) {
				if (ProtoBufProtocol.hasRecvDataReq()) {
					return true;
				}
			}
			
			pgkindex += 1;
		} while (sendLen > 0);
		
	 	return true;
	} 

	/**
	 * Sends one caller-built frame unchanged after checking the 0x33 head, that the length byte
	 * equals len-4, and the trailing XOR. It waits for a reply only when the frame index is 0, and
	 * the reply data is dropped. Returns -1 for bad size or length, -4 for bad head, -3 for bad
	 * checksum, and -2 for a send or receive failure.
	 */
	public static int doTestCommand(byte[] data) {
		byte[] databuf = new byte[maxDataLen];
		int len;
		
		len = data.length;
		
		if (len >= maxFrameLen || len == 0) {
			return -1;
		}
		
		//check the frame
		if (data[0] != (byte)0x33) {
			return -4;
		}
		
		if (data[2] != (byte)(len-4)) {
			return -1;
		}
		
		if (data[len-1] != GetBcc(data, len-1)) {
			return -3;
		}
		
		if (!ProtoBufProtocol.buildDataFrame(data)) {
			return -2;
		}
	
		//recv frame from ble
		if ((data[1] & 0x7f) == 0) {
			len = recvFrame(databuf);
			if (len <= 0) {
				return -2;
			}
		}
				
		return 0;
	}
	
	/**
	 * Sends the request and, only when the receive timed out (-2), sends it once more. The reply
	 * must fit in resData; mAckStatus is then recorded under ACK_ERROR.
	 */
	private static int doTrannelCommand(byte[] reqData, int reqDataLen,byte[] resData) {
		boolean ret;
		int result = 0;
		if (reqData.length < reqDataLen) {
			BleApi.gRetStatus.setStatus(ReturnStatus.ERR_PARA, 0);
			return -1;
		}
		
		if (reqDataLen >= maxDataLen) {
			BleApi.gRetStatus.setStatus(ReturnStatus.ERR_PARA, 0);
			return -1;
		}
		
		byte []data = new byte[maxDataLen];
		
		for (int i=0;i<2;i++)
		{
			ret=buildBleFrame(reqData,reqDataLen);
			if (ret == false) {
				return -1;
			}
			
			result=recvFrame(data);
			
			if (result != -2) break;
			
			MyUtil.writeLog("resend command");
		}
		
		if (result <= 0) {
			return result;
		}
		
		if (resData.length < result) {
			BleApi.gRetStatus.setStatus(ReturnStatus.ERR_PARA, 0);
			return -1;
		}
		
		System.arraycopy(data, 0, resData, 0, result);
		//记录设备应答状态码
		BleApi.gRetStatus.setStatus(ReturnStatus.ACK_ERROR, (mAckStatus&0xff));
		return result;
	}

	/**
	 * Waiting happens while holding the JxProtocol.class lock. A caller polls every 100 ms and
	 * returns -10 (BUSY) on the seventh check, after about 600 ms. The command itself runs outside
	 * the lock.
	 */
	public static int doCommand(byte[] reqData, int reqDataLen,byte[] resData) 
	{
   		int nCount=0;
   		
  		synchronized(JxProtocol.class) {
  			while(bDoCommand) {   			
  				if(nCount++ > 5) {
  					BleApi.gRetStatus.setStatus(ReturnStatus.BUSY, 0);
  					MyUtil.writeLog("doCommand:busy, wait 500ms");
  					return -10;
  				}
  				MyUtil.delayms(100);
  			}
  			bDoCommand = true;
  		}
  		int result = doTrannelCommand(reqData,reqDataLen,resData);
  		// clearBusyFlag resets the same flag from outside.
  		bDoCommand = false;
  		return result;
	}
	
	/**
	 * Returns the whole 1200-byte reply buffer; readVersion reads the version text from offset 32.
	 */
	public static byte[] doInitCommand() 
	{
		byte reqData[] = new byte[1];
		byte resData[] = new byte[maxDataLen];
		int reqDataLen = reqData.length;
		int result;
		
		reqData[0]=(byte)0xc0;
		result=doCommand(reqData, reqDataLen, resData);
		if (result <= 0) {
			return null;
		}
		
		if (resData[0] != (byte)0xb0) {
			return null;
		}
		
		if (resData[1] != (byte)0x00) {
			return null;
		}
		
		return resData;
	}
	
	/**
	 * Request is always 516 bytes: 0xc1, the block number, block data padded with 0xff to 512
	 * bytes, then crc16 low byte first. BlockData must be at most 512 bytes.
	 */
	public static boolean doUpdateBlock(byte BlockNum, byte[] BlockData, int crc16) 
	{
		byte reqData[] = new byte[maxDataLen];
		byte resData[] = new byte[maxDataLen];
		int reqDataLen = 516;
		int result;
		
		reqData[0]=(byte)0xc1;
		reqData[1]=BlockNum;
		
		System.arraycopy(BlockData,0,reqData,2,BlockData.length);
		
		int index = 2+BlockData.length;
		
		for (int i=BlockData.length; i<512; i++) {
			reqData[index++] = (byte)0xff;
		}
		
		reqData[index++] = (byte)(crc16&0xff);
		reqData[index++] = (byte)((crc16>>8)&0xff);
		
		result=doCommand(reqData, reqDataLen, resData);
		if (result <= 0) {
			return false;
		}
		
		if (resData[0] != (byte)0xb1) {
			return false;
		}
		
		if (resData[1] != (byte)0x00) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Channel goes in the low four bits and bit 7 marks encryption, so channel 3 encrypted gives
	 * 0x83. The TLV length follows little-endian. A reply needs a nonzero little-endian length at
	 * resData[3..4], with its data from index 5.
	 */
	public static byte[] doModuleCommand(byte channel, boolean bEncryption,byte []tlv,int tlvLen)
	{
		byte reqData[] = new byte[maxDataLen];
		byte resData[] = new byte[maxDataLen];
		int reqDataLen = tlvLen+4;
		int result;
		
		reqData[0]=(byte)0xc2;
		if(bEncryption) {
			reqData[1]=(byte)(0x80|(channel&0x0f));
		}
		else {
			reqData[1]=(byte)(channel&0x0f);
		}
		
		reqData[2]=(byte)(tlvLen&0xff);
		reqData[3]=(byte)((tlvLen>>8)&0xff);
		
		System.arraycopy(tlv,0,reqData,4,tlvLen);
		
		result=doCommand(reqData, reqDataLen, resData);
		if (result <= 0) {
			return null;
		}
		
		if (resData[0] != (byte)0xb2) {
			return null;
		}
		
		if (resData[1] != (byte)0x00) {
			return null;
		}
		
		int data_len = (resData[3]&0xff) | ((resData[4]<<8)&0xff00);
		if(data_len == 0) return null;
			
		return resData;
	}
	
	/**
	 * Same shape as doModuleCommand: 0xc3, type, little-endian content length, content.
	 */
	public static boolean doDataIssue(byte type, byte []content)
	{
		byte reqData[] = new byte[maxDataLen];
		byte resData[] = new byte[maxDataLen];
		int reqDataLen = content.length+4;
		int result;
		
		reqData[0]=(byte)0xc3;
		reqData[1]=type;
		reqData[2]=(byte)(content.length&0xff);
		reqData[3]=(byte)((content.length>>8)&0xff);
		
		System.arraycopy(content,0,reqData,4,content.length);
		
		result=doCommand(reqData, reqDataLen, resData);
		if (result <= 0) {
			return false;
		}
		
		if (resData[0] != (byte)0xb3) {
			return false;
		}
		
		if (resData[1] != (byte)0x00) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Request is 0xc5, a little-endian TLV length, then the TLV; callers below read their values
	 * from resData index 8.
	 */
	public static byte[] doManufacturerCommand(byte []tlv,int tlvLen)
	{
		byte reqData[] = new byte[maxDataLen];
		byte resData[] = new byte[maxDataLen];
		int reqDataLen = tlvLen+3;
		int result;
		
		reqData[0]=(byte)0xc5;
		reqData[1]=(byte)(tlvLen&0xff);
		reqData[2]=(byte)((tlvLen>>8)&0xff);
		
		System.arraycopy(tlv,0,reqData,3,tlvLen);
		
		result=doCommand(reqData, reqDataLen, resData);
		if (result <= 0) {
			return null;
		}
		
		if (resData[0] != (byte)0xb5) {
			return null;
		}
		
		if (resData[1] != (byte)0x00) {
			return null;
		}
		
		return resData;
	}
	
	/**
	 * Two-byte request 0xcc plus the caller's time byte; success needs reply bc 00.
	 */
	public static boolean doLinkHold(byte time)
	{
		byte reqData[] = new byte[2];
		byte resData[] = new byte[maxDataLen];
		int reqDataLen = 2;
		int result;
		
		reqData[0]=(byte)0xcc;
		reqData[1]=time;
		
		result=doCommand(reqData, reqDataLen, resData);
		if (result <= 0) {
			return false;
		}
		
		if (resData[0] != (byte)0xbc) {
			return false;
		}
		
		if (resData[1] != (byte)0x00) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * One-byte request 0xcd; success needs reply bd 00.
	 */
	public static boolean doLinkDisconnect()
	{
		byte reqData[] = new byte[1];
		byte resData[] = new byte[maxDataLen];
		int reqDataLen = 1;
		int result;
		
		reqData[0]=(byte)0xcd;
		result=doCommand(reqData, reqDataLen, resData);
		if (result <= 0) {
			return false;
		}
		
		if (resData[0] != (byte)0xbd) {
			return false;
		}
		
		if (resData[1] != (byte)0x00) {
			return false;
		}
		
		return true;
	}
	
	public static String readVersion()
	{
		byte data[] = JxProtocol.doInitCommand();
		if(data == null) return null;
		
		return MyUtil.byteToString(data,32,43);
	}
	
	/**
	 * A failed command also returns 0, so failure and a zero reading look the same. The value is
	 * masked to seven bits.
	 */
	public static byte getElectricity()
	{
		byte []tlv = new byte[5];
		int index = 0;
		
		tlv[index++] = (byte)0x80;
		tlv[index++] = (byte)0x02;
		tlv[index++] = (byte)0x03;
		tlv[index++] = (byte)0x00;	
		
		byte []resData = JxProtocol.doManufacturerCommand(tlv, index);
		if(resData == null) return 0;
		
		return (byte) (resData[8]&0x7f);
	}
	
	public static String readDeviceSn()
	{
		byte []tlv = new byte[5];
		int index = 0;
		
		tlv[index++] = (byte)0x80;
		tlv[index++] = (byte)0x02;
		tlv[index++] = (byte)0x02;
		tlv[index++] = (byte)0x00;	
		
		byte []resData = JxProtocol.doManufacturerCommand(tlv, index);
		if(resData == null) return null;
		
		return MyUtil.byteToString(resData,8,16);
	}
	
	public static String readSeId()
	{
		byte []tlv = new byte[5];
		int index = 0;
		
		tlv[index++] = (byte)0x80;
		tlv[index++] = (byte)0x02;
		tlv[index++] = (byte)0x04;
		tlv[index++] = (byte)0x00;	
		
		byte []resData = JxProtocol.doManufacturerCommand(tlv, index);
		if(resData == null) return null;
		
		return MyUtil.byteToString(resData,8,16);
	}
	
	public static boolean writeDeviceSn(String sDeviceSn)
	{
		// tlv gets 16 spare bytes beyond the string length; only index bytes are sent.
		int len = 16+sDeviceSn.length();
		byte[]bin = MyUtil.stringToByte(sDeviceSn);
		int index = 0;
		
		byte []tlv = new byte[len];
		tlv[index++] = (byte)0x80;
		tlv[index++] = (byte)0x03;
		tlv[index++] = (byte)0x85;
		tlv[index++] = (byte)bin.length;
		System.arraycopy(bin,0,tlv,index,bin.length);
		index += bin.length;
		// Outer length is rewritten to cover everything after it; for example, an 8-byte bin gives
		// index 12 and tlv[1] = 10.
		tlv[1] = (byte)(index-2);
		
		byte []resData = JxProtocol.doManufacturerCommand(tlv,index);
		if(resData==null) return false;
		
		return true;
	}
	
	/**
	 * Sends nested TLV 80 05 81 03 with LED, action and count on channel 3 without encryption. The
	 * count is sent only for action 2; otherwise 0 is sent.
	 */
	public static boolean doLedDisplay(byte ledNo, byte action, byte flashNum)
	{
		int index = 0;
		byte[] tlv = new byte[32];
		
		tlv[index++] = (byte)0x80;
		tlv[index++] = (byte)(5);
		tlv[index++] = (byte)0x81;
		tlv[index++] = (byte)(3);
		tlv[index++] = ledNo;
		tlv[index++] = action;
		
		if(action == 2)
			tlv[index++] = flashNum;
		else
			tlv[index++] = (byte)(0);
		
		byte [] resData = JxProtocol.doModuleCommand((byte)3, false, tlv, index);
		if(resData == null) return false;
		
		return true;
	}
	
	public static boolean doLcdDisplay(byte showId, byte[] showContent)
	{
		int index = 0;
		byte []tlv = new byte[128];
		
		// Null content selects a preset screen by showId under tag 0x82. Otherwise raw content
		// goes under tag 0x83 and must fit the 128-byte tlv after its 4-byte header.
		if(showContent == null) {
			tlv[index++] = (byte)0x80;
			tlv[index++] = (byte)(3);
			tlv[index++] = (byte)0x82;
			tlv[index++] = (byte)1;
			tlv[index++] = showId;
		}
		else {
			tlv[index++] = (byte)0x80;
			tlv[index++] = (byte)(3);
			tlv[index++] = (byte)0x83;
			tlv[index++] = (byte)showContent.length;
			System.arraycopy(showContent, 0, tlv, index, showContent.length);
			index += showContent.length;
			tlv[1] = (byte)(index-2);
		}
		
		byte [] resData = JxProtocol.doModuleCommand((byte)3, false, tlv, index);
		if(resData == null) return false;
		
		return true;
	}
	
	/**
	 * Sends TLV 80 04 81 02 with the action and a count on channel 4; the count is sent only for
	 * action 2.
	 */
	public static boolean doBeeper(byte beeperNo, byte action, byte beepNum) {
		
		int index = 0;
		byte []tlv = new byte[32];
		
		tlv[index++] = (byte)0x80;
		tlv[index++] = (byte)(4);
		tlv[index++] = (byte)0x81;
		tlv[index++] = (byte)(2);
		tlv[index++] = action;
		
		if(action == 2)
			tlv[index++] = beepNum;
		else
			tlv[index++] = (byte)(0);
		
		byte [] resData = JxProtocol.doModuleCommand((byte)4, false, tlv, index);
		if(resData == null) return false;
		
		return true;
	}
	

	/**
	 * Maps channel 0, 1 and 2 to modules 1, 8 and 2, and returns null for any other channel.
	 * Returns data_len reply bytes from resData[5] as hex text.
	 */
	public static String doCosCommand(byte channel, boolean bEncryption,byte []tlv)
	{

		byte module=0;
		if (channel == (byte)0x00) {
			module = (byte)0x01;
		}
		else if (channel == (byte)0x01) {
			module = (byte)0x08;
		}
		else if (channel == (byte)0x02) {
			module = (byte)0x02;
		}
		else {
			return null;
		}
		
		byte []resData = JxProtocol.doModuleCommand(module,bEncryption,tlv,tlv.length);
		if(resData == null) return null;

		int data_len = (resData[3]&0xff) | ((resData[4]<<8)&0xff00);
		if(data_len == 0) return null;
				
		return MyUtil.binToHex(resData,5,data_len); 
	}
	
	public static byte[] doModuleReset(byte module)
	{
		byte []tlv = new byte[16];
		int index = 0;
		byte channel;
		
		// Module 0 uses channel 1, module 1 uses channel 3, and any other value uses channel 2.
		if(module == 0)
			channel = 0x01;
		else if(module == 1) 
			channel = 0x03;
		else 
			channel = 0x02;
		
		tlv[index++] = (byte)0x80;
		tlv[index++] = (byte)0x03;
		tlv[index++] = (byte)0x06;
		tlv[index++] = (byte)0x01;	
		tlv[index++] = channel;	
		
		byte []resData = JxProtocol.doManufacturerCommand(tlv, index);
		if(resData == null) return null;

		return resData;
	}

	/**
	 * Matches a single-frame message (packet byte 0x80) whose first data byte is 0xb4 and returns
	 * data[4]+1; anything else returns 0.
	 */
	public static int getBroadCastCommand(byte[] data){
		if(data[0]!=0x33) return 0;
		if(data[1]!=(byte)0x80) return 0;
		if(data[3]!=(byte)0xb4) return 0;
		
		return data[4]+1;
	}
}
