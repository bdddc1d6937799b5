/*
 * Runs a request/reply command exchange over a framed byte link. A request payload is split into
 * frames of at most 95 data bytes, each with a '3' header, a 4-bit sequence number, a
 * remaining-frame count and an XOR check byte, and each frame is handed to
 * ProtoBufProtocol.buildDataFrame. Reply bytes are read from a shared RingBuf filled through
 * ringWrite; recvBleFrame reassembles and checks them, and recvFrame retries until the receive
 * timeout. doCommand lets only one exchange run at a time through a busy flag, and
 * doTrannelCommand resends once on timeout. Most other methods build one command payload, send it
 * through doCommand directly or through a wrapper such as doManuCommand, and usually require the
 * reply's first byte to equal the request command plus 0x10 and its status byte to be zero. All
 * state is static, and results are also published through BleApi.gRetStatus and mAckStatus.
 */
package com.lannovio.bluetooth.manage;

import com.android.util.MyUtil;
import etc.obu.data.ReturnStatus;
public class  GdProtocol {
	/**
	 * Upper bound for a whole request or a reassembled reply, and the size of the reply buffers
	 * every helper allocates.
	 */
	private static int maxDataLen = 1200; // 最大数据长度 

	/**
	 * A frame is the '3' header, a sequence number, an index byte, a length byte, the data and a
	 * trailing BCC byte, so 5 of each 100 bytes are overhead and 95 remain for data.
	 */
	private static int maxFrameLen = 100;
	private static int maxFrameDataLen =maxFrameLen -5; //95;
	/**
	 * Receive timeout in milliseconds; setParameter replaces it, falling back to 2000 for values
	 * outside 1000..10000.
	 */
	private static int mBleRecvTimeout =5000;
	/**
	 * Receive buffer shared by every exchange: ringWrite fills it and recvBleFrame drains it.
	 */
	private static RingBuf ring = new RingBuf();
	/**
	 * Sequence number of the current request, kept in 0..15; buildBleFrame advances it and
	 * recvFrame passes it to recvBleFrame for the final-frame check.
	 */
	private static int mPackageSn = 0;
	/**
	 * Status byte (second reply byte) of the last completed reply; recvBleFrame sets it to -1 on
	 * entry, so it stays -1 when no reply was assembled.
	 */
	public static byte mAckStatus = 0;
	/**
	 * Busy flag for doCommand; it is tested and set under the class lock, so only one thread at a
	 * time finds it clear.
	 */
	private static volatile boolean bDoCommand = false;
	/**
	 * Clears the doCommand busy flag without taking the class lock; doCommand otherwise clears it
	 * only after its exchange returns.
	 */
	public static void clearBusyFlag() {
		bDoCommand=false;
	}
	/**
	 * Only param[0] is read; for example 500 or 20000 both give a 2000 ms timeout, while 3000 is
	 * used as is.
	 */
	public static void setParameter(int[] param) {
		if((param[0]<1000)||(param[0]>10000)) {
			mBleRecvTimeout=2000;
		} else {
			mBleRecvTimeout = param[0];
		}
	}
	public static void initRing()
	{
		ring.initRing();
	}
	/**
	 * Appends received bytes to the shared ring that recvBleFrame reads; the return value is
	 * always 0.
	 */
	public static int ringWrite(byte[] bytes,int pos,int len) {
		ring.ringWrite(bytes, pos, len);
		return 0;
	}
	private static int ringSize() {
		return ring.ringSize();
	}
	private static int ringRead(byte[] bytes,int pos,int len) {
		return ring.ringRead(bytes, pos, len);
	}
	
	/**
	 * XORs bytes 1..len-1, skipping the header byte; for example 33 01 80 01 a2 with len 5 gives
	 * 01^80^01^a2 = 0x22.
	 */
	private static byte GetBcc(byte[] pData,int len) {
		byte uCRC = 0;
		for (int i = 1; i < len; i++) {
		    uCRC ^= pData[i];
		}
		return uCRC;
	}
	/**
	 * Calls recvBleFrame repeatedly with the SN captured at entry. A positive length or a -2
	 * timeout ends the loop at once. Frame errors (-3) or an empty reply make it hunt for the next
	 * frame until mBleRecvTimeout has passed since entry, after which it reports RECV_TIMEOUT and
	 * returns -2.
	 */
	public static int  recvFrame(byte[] retData) {
		int timeout = mBleRecvTimeout;
		int ret = -1;
		byte pgkSN = (byte)mPackageSn;
		long time1 =System.currentTimeMillis();
		long time2;
		do {
	        ret = recvBleFrame(pgkSN, retData);
	        if(ret>0) {
	        	return ret;
	        }
	        if(ret ==-2) {
	        	return ret;
	        }
			time2 = System.currentTimeMillis();
		}while(time2-time1<=timeout);
		BleApi.gRetStatus.setStatus(ReturnStatus.RECV_TIMEOUT,0);
		return -2;
	}	
    /**
     * Assembles one reply into retData and returns its length, -3 for a length, checksum, order or
     * SN error, or -2 on timeout. Bytes are taken from the ring one at a time and dropped until a
     * '3' header is found. The method then waits, polling every 30 ms, first for 4 header bytes
     * and then for the rest of the frame body.
     */
    public static int recvBleFrame(byte  pgkSN,byte[] retData) {
    	byte[] frameBuf = new byte[maxFrameLen];
		int pgklen = 0;  //通信 帧数据长度
		int pgkindex = 1; //当前帧序号
		int oldpgkindex =0; // 
		int pgkIndexFlag = 0; //=0 正常 =1 重复=2丢包
		int dataPointer =0; // 
		boolean bExistFristFrame = false;
		int timeout = mBleRecvTimeout;
		long time1 =System.currentTimeMillis();
		mAckStatus = -1;
    	frameLoop:
    	do {
			if(ringRead(frameBuf,0,1)>0) {
				if(frameBuf[0] == (byte)('3')) {
					long time2;
					do {
				        if (ringSize() >= 4) {
				        	// The 4 bytes land at offsets 1..4, so the data starts at offset 4 and
				        	// the BCC sits at pgklen+4, matching the layout buildBleFrame sends.
				        	if ( ringRead(frameBuf,1, 4) != 4) {
								MyUtil.writeLog("R:LenErr1");
								BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR,0);
								return -3;
						    }
						    pgklen = frameBuf[3]&0xff;
						    // Rejects any length that would overrun the 100-byte frame buffer,
						    // that is, anything above 95.
						    if ((pgklen + 5) > frameBuf.length) {
						    	MyUtil.writeLog("R:LenErr4");
						    	BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR,0);
						    	return -3;
						    }
				            do {
				            	if (ringSize() >= pgklen) {
				            		if (ringRead(frameBuf,5, pgklen) != pgklen) {
				            			MyUtil.writeLog("R:LenErr2");
				            			BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR,0);
										return -3;
									}
									MyUtil.writeLog("recv frame:"+MyUtil.binToHex(frameBuf,0,(pgklen + 4)));
									//校验
									byte checkSum = GetBcc(frameBuf, (pgklen+4));
									if (frameBuf[(pgklen + 4)] != checkSum) {
										BleApi.gRetStatus.setStatus(ReturnStatus.ERR_CRC,0);
										MyUtil.writeLog("receive checksum err:("+checkSum+","+frameBuf[(pgklen + 4)]+")");
										return -3;
									}
									// The low 7 bits count the frames still to come and the top
									// bit marks the first frame; for example, a three-frame reply
									// carries 0x82, 0x01, 0x00 and a single-frame reply carries
									// 0x80.
									pgkindex = frameBuf[2] & 0x7f;
									if ((frameBuf[2] & 0x80)== 0x80)
				                    {
										pgkIndexFlag = 0;// 正常
										oldpgkindex = frameBuf[2] & 0x7f;
				                        bExistFristFrame = true;
				                        dataPointer = 0;	//应答数据起始位置
				                    }
				                    else
				                    {
				                    	// The count must fall by one per frame. The same count
				                    	// again is a repeat whose data is skipped, and any other
				                    	// jump is a lost frame. While no first frame has been
				                    	// seen, oldpgkindex is 0 and no check is made.
				                    	if(oldpgkindex!=0) {
					                        if(oldpgkindex == pgkindex)
					                        {
					                            pgkIndexFlag = 1;  //包序号重复，继续接收
					                        } 
					                        else if(oldpgkindex == (pgkindex+1))
					                        {
					                            pgkIndexFlag = 0;
					                        }
					                        else
					                        {
					                            pgkIndexFlag = 2;  //丢包
					                        }
				                    	}
				                        oldpgkindex = pgkindex;
				                    }
									if(pgkIndexFlag == 0) {
				                        // 拷贝应答数据
				                        if((dataPointer +pgklen) > maxDataLen)
				                        {
				                        	MyUtil.writeLog("R:LenErr3");
				                        	BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR,0);
											return -3;
				                        }
				                        System.arraycopy(frameBuf , 4, retData, dataPointer, pgklen);
				                        dataPointer += pgklen;
				                    } 
									else {
				                        if(pgkIndexFlag == 2) {
				                        	MyUtil.writeLog("lost packet!");
				                        	BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR,0);
											return -3;
				                        }
				                    }
									// After each good frame, the next one must arrive within 1500
									// ms instead of the full receive timeout.
									MyUtil.delayms(30);
									timeout = 1500;
									time1 =System.currentTimeMillis();
									if(pgkindex == 0) {
										if(!bExistFristFrame) {
											MyUtil.writeLog("lost frist frame");
		                        			BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR,0);
											return -3;
										} 
										else {
											// When bit 0x10 of the SN byte is set, the SN is not
											// compared; otherwise the whole byte must equal the
											// request's SN.
											if((frameBuf[1]&0x10)!=0x10) { //可选包序号域应答无数据
					                        	if(pgkSN != frameBuf[1])
					                        	{
					                        		MyUtil.writeLog("receive Package SN err");
					                        		BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR,0);
													return -3;
					                        	}
											}
										}
										// retData[1] is the reply's status byte, which the helpers
										// require to be 0.
										mAckStatus = retData[1]; //应答状态码
										MyUtil.writeLog("recv data:"+MyUtil.binToHex(retData,0,(dataPointer)));
										return (dataPointer );
									}
									else {
										//继续从帧头开始接收下一帧
										continue frameLoop;
									}
				            	}
				            	else {
									MyUtil.delayms(30);
									long time1_1 =System.currentTimeMillis();
					            	// A frame body that does not complete within the timeout ends
					            	// the whole reply.
					            	if((time1_1-time1) > timeout)
									{
					            		MyUtil.writeLog("R:Timeout3");
										BleApi.gRetStatus.setStatus(ReturnStatus.RECV_TIMEOUT,0);
										return -2;
									}
				            	}
				            }
				            while(true);
				        }
				        else {
							MyUtil.delayms(30);
							time2 = System.currentTimeMillis();
			            	if((time2-time1) > timeout)
							{
			            		MyUtil.writeLog("R:Timeout2");
								BleApi.gRetStatus.setStatus(ReturnStatus.RECV_TIMEOUT,0);
								return -2;
							}
						}
					}
					while(true);     
				}
			}
			else {
				// No byte is waiting, so poll again after 100 ms.
				MyUtil.delayms(100);
			}
			long time2 = System.currentTimeMillis();
			if((time2-time1) > timeout)
			{
				MyUtil.writeLog("R:Timeout1");
				BleApi.gRetStatus.setStatus(ReturnStatus.RECV_TIMEOUT,0);
				return -2;
			}
		}
		while(true);
	}

	/**
	 * Splits len bytes into frames and sends them one by one, returning false on a bad length or a
	 * failed send. The frame count is len/95 rounded up; for example, 200 bytes give 3 frames of
	 * 95, 95 and 10 bytes with index bytes 0x82, 0x01 and 0x00.
	 */
	private static boolean buildBleFrame(byte[] data,int len) {
		byte[] frameBuf = null;
		int pgklen = 0; //帧数据长度
		int pgknum = 0; //总帧数
		int pgkindex = 1; //当前帧序号
		int dataPointer = 0;
		int sendLen=0;
		// The receive ring is reinitialised before any frame of this request goes out.
		initRing();
		if(len==0 || len > maxDataLen) {
			BleApi.gRetStatus.setStatus(ReturnStatus.ERR_PARA,0);
			return false;
		}
		pgknum = len / maxFrameDataLen;
		if((len % maxFrameDataLen)!=0)
		{
		    pgknum++;
		}
		sendLen = len;
		// Each call, including a resend, takes a new SN: 1..15, then 0 again.
		mPackageSn++;
		if(mPackageSn>0x0f)
		{
			mPackageSn = 0;
		}
		do {
		        if(sendLen > maxFrameDataLen) {
		        	pgklen = maxFrameDataLen;
		        } 
		        else {
		        	pgklen = sendLen;
		        }
		        frameBuf = new byte[pgklen + 5];
		        frameBuf[0] = (byte)'3';
		        frameBuf[1] =(byte) mPackageSn ;
		        //总帧数与序号
		        if(pgkindex == 1)
		        {
		        	frameBuf[2] = (byte)(((pgknum - pgkindex)&0x7f)|0x80);
		        } else {
		        	frameBuf[2] = (byte)((pgknum - pgkindex)&0x7f);
		        }
		        //////////////////2.数据域长度域 ////////////////////
		        frameBuf[3] = (byte) (pgklen&0xff);
		        //////////////////3.数据域
		        System.arraycopy(data , dataPointer, frameBuf, 4, pgklen);
		        dataPointer += pgklen;
		        sendLen -= pgklen;
		        ////////////////////4.BCC校验
		        frameBuf[(pgklen + 4)] = GetBcc(frameBuf , (pgklen + 4));
        		MyUtil.writeLog("send frame:"+MyUtil.binToHex(frameBuf,0,(frameBuf.length)));
		        // Each frame is preceded by setRecvDataReqFlag. If hasRecvDataReq reports true
		        // while data remains, the remaining frames are not sent and the call still returns
		        // true.
		        ProtoBufProtocol.setRecvDataReqFlag();
		        if(!ProtoBufProtocol.buildDataFrame(frameBuf)) {
		        	return false;
		        }
                if((sendLen>0)&&(ProtoBufProtocol.hasRecvDataReq()))
		        {
					return true;
		        }
		        pgkindex++;
        }
		while(sendLen>0);
		return true;
	}
	/**
	 * Passes an already built single frame through unchanged and takes its SN from it. A reply is
	 * awaited only when the index byte's low 7 bits are 0, meaning a single or final frame.
	 */
	public static int doTestCommand(byte[] pbuf) {
		byte[] databuf = new byte[maxDataLen];
		int len = pbuf.length;
		// Checks run in order: -1 for a length outside 1..99 or a length byte not equal to len-5,
		// -4 for a missing '3' header, -3 for a bad BCC, -2 when sending or the reply fails, and 0
		// otherwise.
		if(len>=maxFrameLen ||len==0) {
			return -1;
		}
		if(pbuf[0]!='3') {
			return -4;
		}
		if(pbuf[3] != (byte)(len-5)) {
			return -1;
		}
		if(pbuf[len-1] != GetBcc(pbuf,len-1)) {
			return -3;
		}
		// The frame's SN (low 4 bits) becomes mPackageSn, so recvFrame checks the reply against
		// it.
		mPackageSn = pbuf[1]&0x0f;
		if(!ProtoBufProtocol.buildDataFrame(pbuf)) {
			return -2;
		}
		if((pbuf[2]&0x7f)==0x0) {
			len = recvFrame(databuf);
			if(len <=0) { 
				return -2; 
			}
		}
		return 0;
	}
	/**
	 * Sends reqData and copies the reply into resData, returning its length. It returns -1 for bad
	 * arguments or a failed send, and -2 when no reply arrives. reqDataLen must fit in reqData and
	 * be below 1200, one less than buildBleFrame itself accepts.
	 */
	private static int doTrannelCommand(byte[] reqData,int reqDataLen,byte[] resData) {
		int i, result = 0;
		byte[] data;
		boolean ret;
		if(reqData.length < reqDataLen ||(reqDataLen>=maxDataLen)) {
			BleApi.gRetStatus.setStatus(ReturnStatus.ERR_PARA,0);
			return -1;
		}
		data = new byte[maxDataLen];
		// At most two attempts are made; only a timeout (-2) triggers the second, which goes out
		// under a new SN.
		for(i=0;i<2;i++) {
			ret = buildBleFrame(reqData, reqDataLen);
			if(ret == false) {
				return -1;
			}
			result = recvFrame(data);
			if (result != -2)//仅超时时重发
	        {
	           break;
	        }
			MyUtil.writeLog("resend command");
		}
		if (result <= 0) {
			return result;
		}
		if(resData.length < result) {
			BleApi.gRetStatus.setStatus(ReturnStatus.ERR_PARA,0);
			return -1;
		}
		System.arraycopy(data , 0, resData, 0, result);
		// The reply's status byte is published through gRetStatus with code ACK_ERROR on every
		// successful exchange, whatever its value.
		BleApi.gRetStatus.setStatus(ReturnStatus.ACK_ERROR,mAckStatus&0xff);
		return result;
	}
	/**
	 * A caller that finds the flag set sleeps 100 ms at a time while still holding the class lock,
	 * so other callers block on the monitor meanwhile. The flag is cleared without the lock once
	 * doTrannelCommand returns, and the volatile field makes that visible to the waiter.
	 */
	public static int doCommand(byte[] reqData,int reqDataLen,byte[] resData) {

		int count = 0;
		synchronized(GdProtocol.class) {
			while(bDoCommand) {
				// count goes from 0 to 5 across six 100 ms waits, and the check with count 6
				// returns -10, about 600 ms after the first check.
				if(count++>5) {
					BleApi.gRetStatus.setStatus(ReturnStatus.BUSY,0);
					MyUtil.writeLog("doCommand:busy, wait 500ms");
					return -10;
				}
				MyUtil.delayms(100);
			}
			bDoCommand = true;
		}
		int result = doTrannelCommand(reqData,reqDataLen,resData);
		bDoCommand = false;
		return result;
	}
	/**
	 * Sends the single command byte 0xa2 and returns the whole reply buffer only when it starts
	 * with 0xb2 and has status 0; every failure gives null.
	 */
	public static byte[] doIccReset() {
		byte[] reqData = new byte[1];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 1;
		reqData[0] =(byte)0xa2;
		int result = doCommand(reqData,reqDataLen,resData);
		if (result <= 0) {
			return null;
		}
		if (resData[0] != (byte) 0xb2) {				//判断返回命令是否正确
			return null;
		}
		if (resData[1] != 0) {
			return null;
		}
		return resData;
	}
	/**
	 * Command 0xa9 with one zero parameter byte; the reply must start with 0xb9 and have status 0.
	 */
	public static byte[] doPiccReset() {
		byte[] reqData = new byte[2];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 2;
		reqData[0] = (byte)0xa9;
		reqData[1] = 0;
		int result = doCommand(reqData,reqDataLen,resData);
		if (result <= 0) {
			return null;
		}
		if (resData[0] !=(byte) 0xb9) {		//判断返回命令是否正确
			return null;
		}
		if (resData[1] != 0) {
			return null;
		}
		return resData;
	}
	
	/**
	 * The request is 0xaa, an encryption flag (1 or 0), the TLV length as two little-endian bytes
	 * and then the TLV; for example, 300 bytes give length bytes 0x2c and 0x01. The reply data is
	 * returned as hex and must be 1..1195 bytes.
	 */
	public static String doMF1Command(boolean bEncryption,byte[] tlv) {
		byte[] reqData = new byte[maxDataLen];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen;
		reqData[0] = (byte) 0xaa;
		if(bEncryption) {
			reqData[1] = 1;
		}
		else {
			reqData[1] = 0;
		}
		reqData[2] = (byte)(tlv.length&0xff);				//申请帧长度
		reqData[3] = (byte)((tlv.length>>8)&0xff);
		System.arraycopy(tlv , 0, reqData, 4, tlv.length);	
		reqDataLen = tlv.length+4;	//申请帧长度
		int result = doCommand(reqData,reqDataLen,resData);
		if (result <= 0) {
			return null;
		}
		if (resData[0] != (byte) 0xba) {  //判断返回命令是否正确
			return null;
		}
		if (resData[1] != 0) {
			return null;
		}
		// The reply length is little-endian at offsets 3..4, and the masks stop byte sign
		// extension; for example, bytes 0x10 and 0x01 give 272.
		int data_len = (resData[3] & 0xff)| ((resData[4] << 8) & 0xff00);
		if (data_len == 0 || data_len > resData.length - 5) {
			return null;
		}
		return MyUtil.binToHex(resData, 5, data_len);
	}
	
	/**
	 * Requests log entry index as [0xab, 2, 0, 0xc0, index], where the length field 2 counts the
	 * 0xc0 and index bytes.
	 */
	public static String doReadLog(int index) {
		byte[] reqData = new byte[8];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen;
		reqData[0] = (byte) 0xab;
		int length = 2;//命令长度
		reqData[1] = (byte) (length & 0xff); //申请帧长度
		reqData[2] = (byte) ((length >> 8) & 0xff);
		reqData[3] = (byte) 0xc0;
		reqData[4] = (byte) index;
		reqDataLen = 5;//(length+3)
		int result = doCommand(reqData,reqDataLen,resData);
		if (result <= 0) {	//调用返回错误
			return null;
		}
		if (resData[0] != (byte)0xbb) {	//判断返回命令是否正确
			return null;
		}
		if (resData[1] != 0) {	//判断返回数据是否正确
			return null;
		}
		// The log data starts at offset 5 and is one byte shorter than the length field at offsets
		// 2..3; for example, a field of 33 yields 32 bytes, and a field of 0 or 1 gives null.
		int data_len = (resData[2] & 0xff)| ((resData[3] << 8) & 0xff00);//获取数据长度
		data_len = data_len - 1;
		if (data_len <= 0 || data_len > resData.length - 5) {
			return null;
		}
		return MyUtil.binToHex(resData,5, data_len);//返回日志数据 
	}
	
	/**
	 * Works like doMF1Command with command 0xa1 and reply 0xb1. The type byte also carries module
	 * in its high nibble, and a status of 0xcf is accepted as well as 0.
	 */
	public static String doCosCommand(byte module,boolean bEncryption,byte[] cosData) {
		byte[] reqData = new byte[maxDataLen];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen;
		byte dataType = 0;
		if(bEncryption) {
			dataType = 1;
		}
		else {
			dataType = 0;
		}
		// For example, module 2 with encryption gives a type byte of 0x21.
		dataType |= (module<<4);
		reqData[0] = (byte) 0xa1;
		reqData[1] = dataType;
		reqData[2] = (byte)(cosData.length&0xff);				//申请帧长度
		reqData[3] = (byte)((cosData.length>>8)&0xff);
		System.arraycopy(cosData , 0, reqData, 4, cosData.length);	
		reqDataLen = cosData.length+4;	//申请帧长度
		int result = doCommand(reqData,reqDataLen,resData);
		if (result <= 0) {
			return null;
		}
		if (resData[0] != (byte)0xb1) {	//判断返回命令是否正确
			return null;
		}
		if ((resData[1] != 0)&&(resData[1] != (byte)0xcf)) {
			return null;
		}
		int data_len = (resData[3] & 0xff)| ((resData[4] << 8) & 0xff00);
		if (data_len == 0 || data_len > resData.length - 5) {
			return null;
		}
		return MyUtil.binToHex(resData, 5, data_len);
	}
	
	/**
	 * Uses the same layout and checks as doCosCommand, with command 0xa3, reply 0xb3 and no module
	 * field.
	 */
	public static String doIccCommand(boolean bEncryption,byte[] cosData) {
		byte[] reqData = new byte[maxDataLen];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen;
		byte dataType = 0;
		if(bEncryption) {
			dataType = 1;
		}
		else {
			dataType = 0;
		}
		reqData[0] = (byte) 0xa3;	//设置申请帧命令
		reqData[1] = dataType;
		reqData[2] = (byte)(cosData.length&0xff);				//申请帧长度
		reqData[3] = (byte)((cosData.length>>8)&0xff);
		System.arraycopy(cosData , 0, reqData, 4, cosData.length);	
		reqDataLen = cosData.length+4;	//申请帧长度
		int result = doCommand(reqData,reqDataLen,resData);
		if (result <= 0) {
			return null;
		}
		if (resData[0] != (byte)0xb3) {	//判断返回命令是否正确
			return null;
		}
		if ((resData[1] != 0)&&(resData[1] != (byte)0xcf)) {
			return null;
		}
		int data_len = (resData[3] & 0xff)| ((resData[4] << 8) & 0xff00);
		if (data_len == 0 || data_len > resData.length - 5) {
			return null;
		}
		return MyUtil.binToHex(resData, 5, data_len);
	}
	
	/**
	 * Same as doIccCommand with command 0xa4 and reply 0xb4.
	 */
	public static String doEsamCommand(boolean bEncryption,byte[] cosData) {
		byte[] reqData = new byte[maxDataLen];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen;
		byte dataType = 0;
		if(bEncryption) {
			dataType = 1;
		}
		else {
			dataType = 0;
		}
		reqData[0] = (byte) 0xa4;	//设置申请帧命令
		reqData[1] = dataType;
		reqData[2] = (byte)(cosData.length&0xff);				//申请帧长度
		reqData[3] = (byte)((cosData.length>>8)&0xff);
		System.arraycopy(cosData , 0, reqData, 4, cosData.length);	
		reqDataLen = cosData.length+4;	//申请帧长度
		int result = doCommand(reqData,reqDataLen,resData);
		if (result <= 0) {
			return null;
		}
		if (resData[0] != (byte)0xb4) {	//判断返回命令是否正确
			return null;
		}
		if ((resData[1] != 0)&&(resData[1] != (byte)0xcf)) {
			return null;
		}
		int data_len = (resData[3] & 0xff)| ((resData[4] << 8) & 0xff00);
		if (data_len == 0 || data_len > resData.length - 5) {
			return null;
		}
		return MyUtil.binToHex(resData, 5, data_len);
	}
	

	/**
	 * Wraps a device subcommand as [0xa5, len, data]. The length is a single byte, so only values
	 * below 256 are encoded intact. Returns the whole reply buffer when it starts with 0xb5 and
	 * has status 0, otherwise null.
	 */
	public static byte[] doDevCommand(byte[] reqdata,int len) {
		byte[] reqData = new byte[maxDataLen];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen;
		if((len==0)||(reqdata == null)) {
			return null;
		}
		reqData[0] = (byte) 0xa5;	//设置申请帧命令
		reqData[1] = (byte)len;				//申请帧长度
		System.arraycopy(reqdata , 0, reqData, 2, len);	
		reqDataLen = 2+len;	//申请帧长度
		int result = doCommand(reqData,reqDataLen,resData);
		if (result <= 0) {
			return null;
		}
		if (resData[0] != (byte)0xb5) {	//判断返回命令是否正确
			return null;
		}
		if (resData[1] != 0) {
			return null;
		}
		return resData;
	}
	
	/**
	 * Same as doDevCommand but with command 0xac, a two-byte little-endian length and reply 0xbc.
	 */
	public static byte[] doObuCommand(byte[] reqdata,int len) {
		byte[] reqData = new byte[maxDataLen];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen;
		if((len==0)||(reqdata == null)) {
			return null;
		}
		reqData[0] = (byte) 0xac;	//设置申请帧命令
		reqData[1] = (byte)(len&0xff);				//申请帧长度
		reqData[2] = (byte)((len>>8)&0xff);
		System.arraycopy(reqdata , 0, reqData, 3, len);	
		reqDataLen = 3+len;	//申请帧长度
		int result = doCommand(reqData,reqDataLen,resData);
		if (result <= 0) {
			return null;
		}
		if (resData[0] != (byte)0xbc) {	//判断返回命令是否正确
			return null;
		}
		if (resData[1] != 0) {
			return null;
		}
		return resData;
	}
	
	/**
	 * Sends [0xa6, len low, len high, authdata], so authdata must hold at least len bytes; returns
	 * null unless the reply is 0xb6 with status 0.
	 */
	public static byte[] doAuthenticate(int len,byte[] authdata) {
		byte[] reqData = new byte[maxDataLen];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen;
		reqData[0] = (byte) 0xa6;	//设置申请帧命令
		reqData[1] = (byte)(len&0xff);				//申请帧长度
		reqData[2] = (byte)((len>>8)&0xff);				//申请帧长度
		System.arraycopy(authdata , 0, reqData, 3, len);	
		reqDataLen = 3+len;	//申请帧长度
		int result = doCommand(reqData,reqDataLen,resData);
		if (result <= 0) {
			return null;
		}
		if (resData[0] != (byte)0xb6) {	//判断返回命令是否正确
			return null;
		}
		if (resData[1] != 0) {
			return null;
		}
		return resData;
	}
	
	/**
	 * Sends manufacturing subcommand 0xc1; the reply must echo 0xc1 at offset 3, and the two bytes
	 * after it are returned as hex.
	 */
	public static String Gd_readVerId() {
		byte[] data = new byte[1];
		int len=1;
		data[0] = (byte)0xc1;
		byte[] version = doManuCommand(data,len);
		if(version == null) {
			return null;
		}
		if(version[3] != (byte)0xc1) {
			return null;
		}
		return MyUtil.binToHex(version,4,2);
	}

	/**
	 * Command 0xa7 with a two-byte little-endian length; sd_updateKey sends the same command with
	 * a one-byte length.
	 */
	public static byte[] Gd_updateCert(int len,byte[] certdata) {
		byte[] reqData = new byte[maxDataLen];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen;
		reqData[0] = (byte) 0xa7;	//设置申请帧命令
		reqData[1] = (byte)(len&0xff);				//申请帧长度
		reqData[2] = (byte)((len>>8)&0xff);				//申请帧长度
		System.arraycopy(certdata , 0, reqData, 3, len);	
		reqDataLen = 3+len;	//申请帧长度
		int result = doCommand(reqData,reqDataLen,resData);
		if (result <= 0) {
			return null;
		}
		if (resData[0] != (byte)0xb7) {	//判断返回命令是否正确
			return null;
		}
		if (resData[1] != 0) {
			return null;
		}
		return resData;
	}
	
	/**
	 * Sends the single byte 0xa8; the reply must be 0xb8 with status 0.
	 */
	public static byte[] doEsamReset() {
		byte[] reqData = new byte[1];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen;
		reqData[0] = (byte) 0xa8;	//设置申请帧命令
		reqDataLen = 1;	//申请帧长度
		int result = doCommand(reqData,reqDataLen,resData);
		if (result <= 0) {
			return null;
		}
		if (resData[0] != (byte)0xb8) {	//判断返回命令是否正确
			return null;
		}
		if (resData[1] != 0) {
			return null;
		}
		return resData;
	}
	
	/**
	 * Wraps a manufacturing subcommand as [0xae, len, data] with a one-byte length. Callers find
	 * their subcommand echoed at reply offset 3 and its data from offset 4. Returns null unless
	 * the reply starts with 0xbe and has status 0.
	 */
	public static byte[] doManuCommand(byte[] reqdata,int len) {
		byte[] reqData = new byte[maxDataLen];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen;
		if((len==0)||(reqdata == null)) {
			return null;
		}
		reqData[0] = (byte) 0xae;	//设置申请帧命令
		reqData[1] = (byte)len;				//申请帧长度
		System.arraycopy(reqdata , 0, reqData, 2, len);	
		reqDataLen = 2+len;	//申请帧长度
		int result = doCommand(reqData,reqDataLen,resData);
		if (result <= 0) {
			return null;
		}
		if (resData[0] != (byte)0xbe) {	//判断返回命令是否正确
			return null;
		}
		if (resData[1] != 0) {
			return null;
		}
		return resData;
	}
	/**
	 * Sends [0xaf, len low, len high, cmdData]. For a reply starting with 0xbf, it returns the
	 * status byte as 0..255 whatever its value; -1 means no valid reply, so 0 is the only success
	 * value.
	 */
	private static int doUpdate(int len,byte[] cmdData) {
		byte[] reqData = new byte[maxDataLen];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen;
		int result;
		reqDataLen = 3+len;
		reqData[0] = (byte)0xaf;
		reqData[1] = (byte)(len&0xff);
		reqData[2] = (byte)((len>>8)&0xff);
		System.arraycopy(cmdData , 0, reqData, 3, len);
		result = doCommand(reqData,reqDataLen,resData);
		if (result <= 0) {
			return -1;
		}
		if (resData[0] != (byte)0xbf) {	//判断返回命令是否正确
			return -1;
		}
		return resData[1]&0xff;
	}
	/**
	 * Subcommand 0xc0 carries the LED number, flash count and a 4-byte little-endian interval; for
	 * example, 500 is sent as f4 01 00 00.
	 */
	public static boolean obu_flashLight(byte ledNo,byte num,int interval) {
		byte[] data=new byte[7];
		int len = 7;
		data[0] = (byte) 0xc0;
		data[1] = ledNo;
		data[2] = num;
		data[3] = (byte)(interval&0xff);
		data[4] = (byte)((interval>>8)&0xff);
		data[5] = (byte)((interval>>16)&0xff);
		data[6] = (byte)((interval>>24)&0xff);
		byte[] resp = doObuCommand(data,len);
		if(resp==null)
		{
			return false;
		}
		return true;
	}
	/**
	 * Subcommand 0xc1; returns reply byte 5 as a signed value, or -1 on failure, so a byte of 0xff
	 * also reads as -1.
	 */
	public static int obu_getObuLightStatus(byte ledNo) {
		byte[] data=new byte[2];
		int len = 2;
		data[0] = (byte) 0xc1;
		data[1] = ledNo;
		byte[] resp = doObuCommand(data,len);
		if(resp==null)
		{
			return -1;
		}
		return resp[5];
	}
	/**
	 * Only the byte 0xc2 is sent (len 1); returns reply byte 5, or -1 on failure.
	 */
	public static int obu_getObuTamperStatus() {
		byte[] data=new byte[2];
		int len = 1;
		data[0] = (byte) 0xc2;
		byte[] resp = doObuCommand(data,len);
		if(resp==null)
		{
			return -1;
		}
		return resp[5];
	}
	/**
	 * Subcommand 0xc3; as in doReadLog, the data starts at offset 5 and is one byte shorter than
	 * the length field at offsets 2..3.
	 */
	public static String obu_getObuSysInfo() {
		byte[] data=new byte[1];
		int len=1;
		data[0] = (byte) 0xc3;
		byte[] resp = doObuCommand(data,len);
		if(resp==null) {
			return null;
		}
		int data_len = (resp[2]&0xff)|((resp[3]<<8)&0xff00);
		if(data_len==0 || (data_len-1) > resp.length-5) {
			return null;
		}
		return MyUtil.binToHex(resp,5,data_len-1);
	}
	/**
	 * Sends [0xc5, EsamNo] through doDevCommand; any valid reply counts as success.
	 */
	public static boolean selectEsam(byte EsamNo) {
		int len=2;
		byte[] data = new byte[3];
		data[0] = (byte)0xc5;
		data[1] = EsamNo;
		byte[] resp = doDevCommand(data,len);
		if(resp==null) {
			return false;
		}
		return true;
	}
	/**
	 * Sends 0xc6 followed by the string's bytes in the platform default charset. Requires reply
	 * byte 2 to be at least 17, then returns the 16 bytes from offset 4 as 32 hex characters.
	 */
	public static String getAuthMd5(String rand) {
		int len=rand.getBytes().length+1;
		byte[] data = new byte[len];
		data[0] = (byte)0xc6;
		System.arraycopy(rand.getBytes() , 0, data, 1, len-1);
		byte[] resp = doDevCommand(data,len);
		if(resp==null) {
			return null;
		}
		if(resp[2]<17) {
			return null;
		}
		return MyUtil.binToHex(resp, 4, 16);
	}
	/**
	 * Returns -1 when subcommand 0xc7 gets no valid 0xb5 reply, and 1 when its status is 0. A
	 * non-zero status leads to doIccReset, which runs after the first doCommand has cleared the
	 * busy flag: 0 if that reset fails, 1 if it succeeds.
	 */
	public static int checkCpuCard() {
		byte[] reqData = new byte[3];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen;
		reqData[0] = (byte)0xa5;
		reqData[1] = 1;
		reqData[2] = (byte)0xc7;
		reqDataLen = 3;
		int result = doCommand(reqData,reqDataLen,resData);
		if (result <= 0) {
			return -1;
		}
		if (resData[0] != (byte)0xb5) {	//判断返回命令是否正确
			return -1;
		}
		if (resData[1] != 0) {
			byte[] resp = doIccReset();
			if(resp == null) {
				return 0; //无ICC卡
			}
		}
		return 1;
	}
	/**
	 * Device subcommand 0xc8 with the module number, built inline as [0xa5, 2, 0xc8, module], with
	 * the same reply checks as doDevCommand.
	 */
	public static byte[] doModuleReset(byte module) {
		byte[] reqData = new byte[4];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen;
		reqData[0] = (byte)0xa5;
		reqData[1] = 2;
		reqData[2] = (byte)0xc8;
		reqData[3] = module;
		reqDataLen = 4;
		int result = doCommand(reqData,reqDataLen,resData);
		if (result <= 0) {
			return null;
		}
		if (resData[0] != (byte)0xb5) {	//判断返回命令是否正确
			return null;
		}
		if (resData[1] != 0) {
			return null;
		}
		return resData;
	}
	/**
	 * Sends subcommand 0xc8 followed by MyUtil.stringToByte of the id. The length sent is 1 plus
	 * the string's character count, so the converted bytes must fit in that many slots.
	 */
	public static boolean writeDeviceId(String putDeviceId) {
		int len = 1+putDeviceId.length();
		byte[] data = new byte[len];
		data[0] =(byte)0xc8;
		byte[] bin = MyUtil.stringToByte(putDeviceId);
		System.arraycopy(bin, 0, data, 1, bin.length);
		byte[] resp = doManuCommand(data,len);
		if(resp==null)
		{
			return false;
		}
		return true;
	}
	/**
	 * Subcommand 0xc0; the 16 bytes from offset 4 are returned as text through
	 * MyUtil.byteToString.
	 */
	public static String readDeviceId() {
		byte[] data = new byte[1];
		int len=1;
		data[0] = (byte)0xc0;
		byte[] deviceId = doManuCommand(data,len);
		if(deviceId == null) {
			return null;
		}
		if(deviceId[3] != (byte)0xc0) {
			return null;
		}
		return MyUtil.byteToString(deviceId,4,16);
	}
	/**
	 * Subcommand 0xc6; the 6 bytes from offset 4 become 12 hex characters joined by colons, so
	 * 001122334455 becomes 00:11:22:33:44:55.
	 */
	public static String readMac() {
		byte[] data = new byte[1];
		int len=1;
		data[0] = (byte)0xc6;
		byte[] mac = doManuCommand(data,len);
		if(mac == null) {
			return null;
		}
		if(mac[3] != (byte)0xc6) {
			return null;
		}
		String macHex =MyUtil.binToHex(mac,4,6);
		return macHex.substring(0, 2)+":"+macHex.substring(2,4)+":"+macHex.substring(4,6)+":"+
		macHex.substring(6,8)+":"+macHex.substring(8,10)+":"+macHex.substring(10);
	}
	/**
	 * Sends 0xc7 followed by the first 6 bytes of macAddr.
	 */
	public static boolean writeMac(byte[] macAddr) {
		byte[] data = new byte[7];
		int len = 7;
		data[0] =(byte)0xc7;
		System.arraycopy(macAddr, 0, data, 1, 6);
		byte[] resp = doManuCommand(data,len);
		if(resp==null)
		{
			return false;
		}
		return true;
	}
	/**
	 * Subcommand 0xcc; the 100 bytes from offset 4 are passed to byteToString as the version text.
	 */
	public static String readVersion() {
		byte[] data = new byte[1];
		int len=1;
		data[0] = (byte)0xcc;
		byte[] version = doManuCommand(data,len);
		if(version == null) {
			return null;
		}
		if(version[3] != (byte)0xcc) {
			return null;
		}
		return MyUtil.byteToString(version,4,100);
	}
	/**
	 * Subcommand 0xc2; returns reply byte 4, or 0 on any failure.
	 */
	public static byte getElectricity() {
		byte[] data = new byte[1];
		int len=1;
		data[0] =(byte)0xc2;
		byte[] resp = doManuCommand(data,len);
		if(resp==null) {
			return 0;
		}
		if(resp[3] != (byte)0xc2) {
			return 0;
		}
		return resp[4];
	}
	/**
	 * Subcommand 0xc4; success only means doManuCommand got a valid reply.
	 */
	public static boolean clearCounter() {
		byte[] data = new byte[1];
		int len=1;
		data[0] = (byte)0xc4;
		byte[] resp = doManuCommand(data,len);
		if(resp==null) {
			return false;
		}
		return true;
	}
	/**
	 * Builds the manufacturing request [0xae, 1, 0xcb] inline. Any positive reply length counts as
	 * success, with no check of the command echo or status.
	 */
	public static boolean readerPowerOff() {
		byte[] reqData = new byte[3];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen;
		reqData[0] = (byte)0xae;
		reqData[1] = 1;
		reqData[2] = (byte)0xcb;
		reqDataLen = 3;
		int result = doCommand(reqData,reqDataLen,resData);
		if (result <= 0) { 
			return false;
		}
		return true;
	}
	/**
	 * Same as readerPowerOff with subcommand 0xc3.
	 */
	public static boolean powerOff() {
		byte[] reqData = new byte[3];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen;
		reqData[0] = (byte)0xae;
		reqData[1] = 1;
		reqData[2] = (byte)0xc3;
		reqDataLen = 3;
		int result = doCommand(reqData,reqDataLen,resData);
		if (result <= 0) { 
			return false;
		}
		return true;
	}
	/**
	 * Same pattern with subcommand 0xc5.
	 */
	public static boolean reset() {
		byte[] reqData = new byte[3];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen;
		reqData[0] = (byte)0xae;
		reqData[1] = 1;
		reqData[2] = (byte)0xc5;
		reqDataLen = 3;
		int result = doCommand(reqData,reqDataLen,resData);
		if (result <= 0) { 
			return false;
		}
		return true;
	}
	/**
	 * After subcommand 0xc9, two 4-bit values are packed per byte: red with green, then buzzer
	 * with LCD light; for example, red 1 and green 2 give 0x12. Only 3 of the 4 array bytes are
	 * sent.
	 */
	public static boolean doMMI(byte redLed,byte greenLed,byte buzzer,byte lcdLight) {
		byte[] data = new byte[4];
		int len = 3;
		data[0] =(byte)0xc9;
		data[1] = (byte)((redLed<<4)&0xf0|(greenLed&0x0f));
		data[2] = (byte)((buzzer<<4)&0xf0|(lcdLight&0x0f));
		byte[] resp = doManuCommand(data,len);
		if(resp==null)
		{
			return false;
		}
		return true;
	}
	/**
	 * Subcommand 0xca with the low two bits of mode, so only 0..3 reach the device.
	 */
	public static boolean cardControl(byte mode) {
		byte[] data = new byte[3];
		int len = 2;
		data[0] =(byte)0xca;
		data[1] = (byte)(mode&0x3);
		byte[] resp = doManuCommand(data,len);
		if(resp==null)
		{
			return false;
		}
		return true;
	}
	/**
	 * Builds a 17-byte payload: 0xc0, then four 4-byte fields from MyUtil.intToBytes for the id,
	 * total, checksum and segmentNum. Returns doUpdate's result, where 0 means success.
	 */
	public static int doUpdate1(int segmentNum,int unitNo,int startAddr,int total,int checksum) {
		int len;
		byte[] apdu = new byte[20];
		// unitNo fills the top 4 bits and startAddr the low 28 bits; for example, unit 2 and
		// address 0x1000 give 0x20001000.
		int id = ((unitNo << 28) & 0xf0000000) | (startAddr & 0xfffffff);
		apdu[0] = (byte)0xc0;
		byte[] change = MyUtil.intToBytes(id);
		System.arraycopy(change , 0, apdu, 1, 4);
		change = MyUtil.intToBytes(total);
		System.arraycopy(change , 0, apdu, 5, 4);
		change = MyUtil.intToBytes(checksum);
		System.arraycopy(change , 0, apdu, 9, 4);
		change = MyUtil.intToBytes(segmentNum);
		System.arraycopy(change , 0, apdu, 13, 4);
		len = 17;
		return doUpdate(len,apdu);
	}
	/**
	 * Same layout as doUpdate1 under subcommand 0xc2, with segmentNo in the last field.
	 */
	public static int doUpdate2(int segmentNo,int unitNo,int startAddr,int total,int checksum) {
		byte[] apdu = new byte[20];
		int len;
		int id = ((unitNo << 28) & 0xf0000000) | (startAddr & 0xfffffff);
		apdu[0] = (byte)0xc2;
		byte[] change = MyUtil.intToBytes(id);
		System.arraycopy(change , 0, apdu, 1, 4);
		change = MyUtil.intToBytes(total);
		System.arraycopy(change , 0, apdu, 5, 4);
		change = MyUtil.intToBytes(checksum);
		System.arraycopy(change , 0, apdu, 9, 4);
		change = MyUtil.intToBytes(segmentNo);
		System.arraycopy(change , 0, apdu, 13, 4);
		len = 17;
		return doUpdate(len,apdu);
	}
	/**
	 * Sends buf in chunks of pktLen bytes, each as [0xc1, chunk number low, chunk number high,
	 * data], numbered from 0. For example, 1000 bytes with pktLen 256 go as chunks 0..3 of 256,
	 * 256, 256 and 232 bytes. Each chunk is tried at most twice, and the first result that stays
	 * non-zero stops the transfer and is returned.
	 */
	public static int doUpdate3(byte[] buf,int pktLen) {
		if(buf == null) {
			return -1;
		}
		int pktNo=0,ret = 0,dosize,len,count=0;
		// pktLen must not exceed 517 so that 3 header bytes plus a chunk fit this array.
		byte[] apdu = new byte[520];
		dosize = buf.length;
		apdu[0] = (byte)0xc1;
		while(dosize>0) {
			apdu[1] = (byte)(pktNo&0xff);
			apdu[2] = (byte)((pktNo>>8)&0xff);
			pktNo++;
			if(dosize>pktLen) {
				len = pktLen;
			}
			else {
				len = dosize;
			}
			System.arraycopy(buf , count, apdu, 3,len);
			for(int i=0;i<2;i++) {
				ret= doUpdate(len+3,apdu);
				if(ret ==0) {
					break;
				}
			    MyUtil.writeLog("doUpdate: resend");
			}
			if(ret!=0) {
				return ret;
			}
			dosize = dosize-len;
			count = count + len;
		}
		return 0;
	}
	/**
	 * Uses the same subcommand 0xc1 as Gd_readVerId but reads 16 bytes from offset 4 as text.
	 */
	public static String sd_readSeId() {
		byte[] data = new byte[1];
		int len=1;
		data[0] = (byte)0xc1;
		byte[] deviceId = doManuCommand(data,len);
		if(deviceId == null) {
			return null;
		}
		if(deviceId[3] != (byte)0xc1) {
			return null;
		}
		return MyUtil.byteToString(deviceId,4,16);
	}
	/**
	 * Command 0xa7 with a one-byte length followed by the key bytes; returns true only for a 0xb7
	 * reply with status 0.
	 */
	public static boolean sd_updateKey(byte[] keydata,int len) {
		byte[] reqData = new byte[maxDataLen];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen;
		if((len==0)||(keydata == null)) {
			return false;
		}
		reqData[0] = (byte) 0xa7;	//设置申请帧命令
		reqData[1] = (byte)len;				//申请帧长度
		System.arraycopy(keydata , 0, reqData, 2, len);	
		reqDataLen = len+2;	//申请帧长度
		int result = doCommand(reqData,reqDataLen,resData);
		if (result <= 0) {
			return false;
		}
		if (resData[0] != (byte)0xb7) {	//判断返回命令是否正确
			return false;
		}
		if (resData[1] != 0) {
			return false;
		}
		return true;
	}

}
