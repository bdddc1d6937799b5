/*
 * Exchanges length-limited messages with a BLE device by splitting each request into checksummed
 * frames written to one GATT characteristic, then rebuilding the reply from bytes fed into a ring
 * buffer. Incoming notification bytes enter through ringWrite, and bleSendData waits for
 * SendDataSuccess to confirm each write. doCommand serialises callers and calls doTrannelCommand,
 * which calls buildBleFrame to send and recvFrame/recvBleFrame to receive. The public command
 * helpers each fill a request, call doCommand and read the shared mFrameStatus, whose low nibble
 * is treated as an error code. setHandle must supply a connected BluetoothGatt before any command.
 */
package com.lannovio.bluetooth.manage;

import com.android.util.MyUtil;
import etc.obu.data.ReturnStatus;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class TyProtocol {

	/**
	 * Largest payload of a whole message in either direction; request and reply buffers are sized
	 * from it, and a mode-0 handshake reply may replace it.
	 */
	private static int maxDataLen = 1140;
	/**
	 * Upper bound on the bytes of one frame; a frame is six bytes of overhead (header, sequence,
	 * command/status, remaining count, length, BCC) plus its data.
	 */
	private static int maxFrameLen = 20;
	/**
	 * Data bytes carried per frame, so a full frame is 13 + 6 = 19 bytes, within maxFrameLen.
	 */
	private static int maxPgkDataLen = 13;
	/**
	 * One byte sent in the mode-0 handshake; setParameter keeps it within 30..80, and the
	 * handshake reply overwrites it unchecked.
	 */
	private static int mBleTimeOut = 30;
	/**
	 * Sent as the last byte of the mode-0 handshake; setOsFlag stores only 0 or 1.
	 */
	private static byte bOsFlag = 0;

	/**
	 * Millisecond budget recvFrame and recvBleFrame start from; setParameter keeps it within
	 * 1000..10000, otherwise 2000.
	 */
	private static int mBleRecvTimeout = 5000;
	private static boolean mEncode = false;// 是否在帧中置加密标志
	/**
	 * Cleared before each write and set by SendDataSuccess; volatile so the polling loop in
	 * bleSendData sees a set made on another thread.
	 */
	private static volatile boolean bSendDataSucc = false;
	/**
	 * Busy flag claimed in doCommand and released after the exchange; setHandle also clears it.
	 */
	private static volatile boolean bDoCommand = false;
	/**
	 * Bluetooth gatt 
	 * used to connected the bluetooth device
	 */
	static BluetoothGatt mBluetoothGatt = null;

	/**
	 * Holds received bytes in arrival order; ringWrite appends and recvBleFrame consumes one frame
	 * at a time.
	 */
	private static RingBuf ring = new RingBuf();
	
	/**
	 * Message sequence number, advanced once per message and wrapping 15 back to 0; replies must
	 * carry the same value in the low seven bits of byte 1.
	 */
	private static int mFrameNum = 0;//帧序号(0-15)
	public static byte mFrameStatus = 0x00;// 最后一次接收到的首帧状态字节

	/**
	 * Clears stale received bytes and the busy flag along with the new handle, so a command left
	 * unfinished on an old connection does not block new ones.
	 */
	public static void setHandle(BluetoothGatt mBtGatt) {
		mBluetoothGatt = mBtGatt;
		initRing();
		bDoCommand = false;
	}
	
	/**
	 * params[0] is the receive timeout in ms and params[1] the handshake timeout byte;
	 * out-of-range values fall back to 2000 and 30, e.g. {500, 90} gives 2000 and 30.
	 */
	public static void setParameter(int[] params){
		if(params[0] >= 1000 && params[0] <=10000)
			mBleRecvTimeout = params[0];
		else 
			mBleRecvTimeout = 2000;
		
		if(params[1] >= 30 && params[1] <=80)
			mBleTimeOut = params[1];
		else 
			mBleTimeOut = 30;
	}
	
	public static void initRing() {
		ring.initRing();
	}
	/**
	 * Returns 0 whatever the ring buffer does with the bytes.
	 */
	public static int ringWrite(byte[] data, int start, int len) {
		ring.ringWrite(data, start,len);
		return 0;
	}

	private static int ringSize() {
		return ring.ringSize();
	}

	private static int ringRead(byte[] data, int start, int len) {
		return ring.ringRead(data, start,len);
	}



	/**
	 * XOR of the first len bytes; e.g. 33 81 01 00 00 gives 0x33^0x81 = 0xB2, then ^0x01 = 0xB3.
	 */
	private static byte GetBcc(byte[] data, int len) {
		byte uCRC = 0;
		for (int i = 0; i < len; i++)
			uCRC ^= data[i];
		return uCRC;
	}




	/**
	 * Retries recvBleFrame on sequence, length and checksum errors (-3, -4) until the budget runs
	 * out, reading on from the ring after the bad frame; a -2 from recvBleFrame is returned at
	 * once since it already waited the full time.
	 */
	public static int recvFrame(byte[] data){
		int ret = -1;
		int timeout = mBleRecvTimeout;
		long time1,time2;
		time1 = System.currentTimeMillis();
		do{
			ret = recvBleFrame((byte)mFrameNum, data);
			if (ret >= 0)
				return ret;
			if(ret == -2){
				//如果超时,就不用再重复读了
				MyUtil.writeLog("recvFrame: timeout");
				return ret;
			}
			time2 = System.currentTimeMillis();
		}while((time2 - time1) <= timeout);
		BleApi.gRetStatus.setStatus(ReturnStatus.RECV_TIMEOUT, 0);
		return -2;
	};



	/**
	 * Rebuilds one message from frames: header 0x33, byte 1 sequence with 0x80 on the first frame,
	 * byte 2 status, byte 3 frames still to come, byte 4 data length, data, then BCC. Returns the
	 * byte count copied into data, -2 on timeout or -3/-4 on frame errors.
	 */
	public static int recvBleFrame(byte seqNum,byte[] data) {
		byte[] frameBuf = new byte[maxFrameLen];
		int pgklen = 0;
		int pgkindex = 1;
		int oldpgkindex = 0;
		int pgkIndexFlag = 0;// 0 for compare ok, 1 for same pkg, 2 for error
		int dataPointer = 0;
		boolean bExistFristFrame = false;
		int timeout = mBleRecvTimeout;
		long time1,time2;
		
		time1 = System.currentTimeMillis();
		// 0xff stays in place if no first frame arrives, so callers testing the low nibble see an
		// error.
		mFrameStatus = (byte)0xff;
		while (true) {
			// A byte other than 0x33 is dropped, which resynchronises the stream on the next
			// header.
			if(ringRead(frameBuf, 0, 1)<=0){
				MyUtil.delayms(30);
			} else if (frameBuf[0] == 0x33){
				//每帧的第一个字节为0x33
				//读取5个字节：帧序号+状态+剩余帧数+数据长度+1字节
				while(true){
					// Waits for the four fixed header bytes plus one more, which is the first data
					// byte or, for an empty frame, the BCC.
					if(ringSize()>=5) {
						break;
					}
					MyUtil.delayms(10);
					time2 = System.currentTimeMillis();
					if ((time2 - time1) > timeout){
						BleApi.gRetStatus.setStatus(ReturnStatus.RECV_TIMEOUT, 0);
						return -2;
					}
				};
				if (ringRead(frameBuf, 1, 5) != 5) {
					BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR, 0);
					return -3;
				} 
				// The length byte is checked before reading data so the frame cannot overrun the
				// 20-byte buffer.
				pgklen = frameBuf[4] & 0xff;
				if (pgklen > maxPgkDataLen || pgklen + 6 > frameBuf.length) {
					BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR, 0);
					return -3;
				}
				if(pgklen > 0){
					while(true){
						if(ringSize() >= pgklen)
							break;
						MyUtil.delayms(10);
						time2 = System.currentTimeMillis();
						if ((time2 - time1) > timeout){
							BleApi.gRetStatus.setStatus(ReturnStatus.RECV_TIMEOUT, 0);
							return -2;
						}
					};
					if (ringRead(frameBuf, 6, pgklen) != pgklen) {
						BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR, 0);
						return -3;
					}
				}
				
			    MyUtil.writeLog("recv frame:"+MyUtil.binToHex(frameBuf, 0, pgklen+6));
				
				// A frame from another message (different sequence) aborts the receive rather than
				// being skipped.
				if ((frameBuf[1] & 0x7f) != seqNum) {
					BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR, 0);
					return -3;
				}
				
				// The BCC covers every byte before it, header included, and sits at offset pgklen
				// + 5.
				byte checkSum = GetBcc(frameBuf, pgklen + 5);
				if (frameBuf[pgklen + 5] != checkSum) {
					BleApi.gRetStatus.setStatus(ReturnStatus.ERR_CRC, 0);
					MyUtil.writeLog("receive frame checksum err:("+checkSum+","+frameBuf[pgklen + 5]+")");
					return -4;
				}
				// Byte 3 counts frames still to come, so 0 marks the last frame of a message.
				pgkindex = frameBuf[3] & 0x7f;
				// A first frame restarts assembly: the data pointer resets and its status byte
				// becomes mFrameStatus.
				if ((frameBuf[1] & 0x80) == 0x80 ) {
					pgkIndexFlag = 0;
					oldpgkindex = frameBuf[3] & 0x7f;
					mFrameStatus = frameBuf[2];
					bExistFristFrame = true;
					dataPointer = 0;
				} else {
					// Without a first frame, later frames are skipped on a shorter 2000 ms budget,
					// but reaching the last frame means the message is incomplete.
					if(bExistFristFrame == false){
						MyUtil.writeLog("lost frist frame");
						timeout = 2000; //减少超时时间
						time1 = System.currentTimeMillis();
						//未收到首帧,最后一帧视为错误,否则跳过此帧
						if (pgkindex == 0) {
							BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR, 0);
							return -3;
						}
					    continue;
					}
					// An old count of 0 means the first frame was already marked last, so the
					// current count is taken as the new reference.
					if (oldpgkindex == 0) {
						oldpgkindex = pgkindex;
					} else {
						// Counts must fall by one per frame: an equal count is a repeated frame
						// and is not copied, any other jump means a frame was lost.
						if (oldpgkindex == pgkindex) {
							pgkIndexFlag = 1;// 重复包,忽略
						} else if (oldpgkindex == pgkindex + 1) {
							pgkIndexFlag = 0;// next
							oldpgkindex = pgkindex;
						} else {
							pgkIndexFlag = 2;// err
						}
					}
				}
				// Flag 0 copies the frame data, which starts at offset 5, behind what is already
				// assembled.
				if ((pgkIndexFlag == 0)) {
					//帧序号正确，数据有效
					if (dataPointer + pgklen > maxDataLen){
						BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR, 0);
						return -3;
					}
					System.arraycopy(frameBuf, 5, data, dataPointer, pgklen);
					dataPointer = dataPointer + pgklen;
				}else if(pgkIndexFlag == 2){
					BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR, 0);
					MyUtil.writeLog("lost packet!");
					return -3;
				}
				// Every valid frame, repeats included, restarts a 1000 ms wait for the next one.
				timeout = 1000; //收到有效包后缩短超时时间
				time1 = System.currentTimeMillis();
				// E.g. a 30-byte reply arrives as counts 2, 1, 0 with 13, 13 and 4 bytes and
				// returns 30 here.
				if (pgkindex == 0) {
					if(bExistFristFrame == false){
						BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR, 0);
						return -3;
					}
				    MyUtil.writeLog("recv frame:"+MyUtil.binToHex(data, 0, dataPointer));
					System.out.println("recvBleFrame: len = " + dataPointer);
					return dataPointer;
				}
				continue;
			}
			// Reached only while the ring is empty, after the 30 ms pause.
			time2 = System.currentTimeMillis();
			if ((time2 - time1) > timeout){
				BleApi.gRetStatus.setStatus(ReturnStatus.RECV_TIMEOUT, 0);
				return -2;
			}
		}
	}

	/**
	 * Splits len bytes of data into frames of at most maxPgkDataLen and writes each in turn; the
	 * first failed write ends the message.
	 */
	private static boolean buildBleFrame(byte cmd,byte[] data,int len){
		
		byte[] frameBuf = null;
		int pgklen = 0;
		int pgknum = 0;
		int pgkindex = 1;
		int dataPointer = 0;
		System.out.println("buildBleFrame: cmd = " + cmd + ",len = " + len);
		// Drops any bytes left in the ring so the following receive sees only replies to this
		// message.
		initRing();
		if (len > maxDataLen){
			BleApi.gRetStatus.setStatus(ReturnStatus.ERR_PARA, 0);
			return false;
		}
		// E.g. len 30: 30 / 13 = 2 with remainder 4, so three frames; len 0 still sends one empty
		// frame.
		if (len == 0){
			pgknum = 1;
		} else {
			//计算帧的数量
			pgknum = len / maxPgkDataLen;
			if ((len % maxPgkDataLen) != 0){
				pgknum = pgknum + 1;
			}
		}
		// Advanced before the first frame so all frames of the message share the new number.
		mFrameNum++;
		if (mFrameNum > 15)
			mFrameNum = 0;
		//每帧最多携带maxPgkDataLen字节数据
		do {
			//pgklen:此帧的有效数据长度
			if(pgkindex < pgknum)
				pgklen = maxPgkDataLen;
			else{
				// The last frame takes the remainder, or a full frame when len divides evenly: len
				// 26 gives 13 and 13, len 0 gives 0.
				pgklen = len % maxPgkDataLen;
				if(pgklen == 0 && len > 0)
					pgklen = maxPgkDataLen;
			}
			frameBuf = new byte[pgklen+6]; //帧头+帧序号+命令类型+剩余帧数+数据长度+数据+校验
			frameBuf[0] = 0x33; 		//固定帧头
			if (pgkindex==1){			//如果是第一帧
				frameBuf[1] = (byte) (mFrameNum | 0x80);//高位为1，低位为帧序号
			}else{
				frameBuf[1] = (byte) (mFrameNum);	//高位为0，低位为帧序号
			}
			
			if(mEncode){
				frameBuf[1] = (byte) (frameBuf[1] | 0x40);//0x40表示加密
			}
			
			frameBuf[2] = cmd;//命令类型
			// E.g. three frames carry 2, 1, 0, which recvBleFrame uses to order and end a message.
			frameBuf[3] = (byte)((pgknum - pgkindex) & 0x7f);//剩余帧数 [0:最后一帧]
			frameBuf[4] = (byte) pgklen;//数据长度
			if(pgklen > 0){
				System.arraycopy(data, dataPointer, frameBuf, 5, pgklen);//核心部分，只复制frame的长度，而不是maxdatalen的长度
			}
			dataPointer = dataPointer + pgklen;
			// Computed over the header and data, matching the check in recvBleFrame.
			frameBuf[pgklen+5] = GetBcc(frameBuf, pgklen+5);
			
			if(bleSendData(frameBuf) == false)
				return false;
			pgkindex = pgkindex + 1;
		} while (pgkindex <= pgknum); 
		return true;
	}
	
	/**
	 * Sends one caller-built frame unchanged after checking header, length byte and BCC: -4 for a
	 * bad header, -1 for bad size or length, -3 for a bad BCC, -2 when sending or receiving fails.
	 */
	public static int doTestCommand(byte[] data){
		
		byte[] databuf = new byte[maxDataLen];
		int len = data.length;
		if (len >= maxFrameLen || len == 0) {
			return -1;
		} else {
			// note the dataLen!can not exceed the frame length!
			if (data[0] != 0x33)
				return -4;
			if (data[4] != (byte) (len - 6))
				return -1;
			if (data[len - 1] != GetBcc(data, len - 1))
				return -3;
			
			// Takes the sequence from the given frame so the reply passes the sequence check in
			// recvBleFrame.
			mFrameNum = data[1] & 0x0f;
			if(!bleSendData(data))
				return -2;
			// A reply is awaited only when the frame is marked last; the result is then the reply
			// status byte, not a length.
			if(data[3] == 0){
				//不包含分包的发送
				len = recvFrame(databuf);
				if(len < 0)
					return -2;
				return TyProtocol.mFrameStatus;
			}
		}
		return 0;
	}
	
	/**
	 * Marks the current write as confirmed, ending the wait in bleSendData.
	 */
	public static void SendDataSuccess(){
		bSendDataSucc = true;
	}
	
	/**
	 * 往蓝牙写数据
	 * @param data
	 * @return
	 */
	private static boolean bleSendData(byte[] data){
		
		int count;
		if(data == null)
			return false;
		// Without a handle the failure is recorded as a disconnect.
		if (mBluetoothGatt ==null){
			BleApi.gRetStatus.setStatus(ReturnStatus.DISCONNECTED, 0);
			MyUtil.writeLog("Ble Disconnected");
			return false;
		}
		
		System.out.println("data.len="+data.length);
		// Cleared before the write so a confirmation for an earlier frame is not counted.
		bSendDataSucc = false;
		
		String kServiceUUID = "0000FF12-0000-1000-8000-00805F9B34FB";
		String kUUIDWriteCommand = "0000FF01-0000-1000-8000-00805F9B34FB";
		//服务UUID
		UUID kUUIDDeviceCommand = UUID.fromString(kServiceUUID);
		
		//写特征值UUID
		UUID writeUUID = UUID.fromString(kUUIDWriteCommand);
		
		//通过UUID获取服务
		BluetoothGattService gattService = mBluetoothGatt.getService(kUUIDDeviceCommand);

		//通过UUID获取ctCharacter
		BluetoothGattCharacteristic btWriteGattChar = gattService.getCharacteristic(writeUUID);
		//写入特征值
		btWriteGattChar.setValue(data);
		// Records whether any of the two write calls was accepted.
		boolean bWrite = false;
		//每帧最多发送2次
		for(int i=0;i < 2 ; i++){
			//调用蓝牙API的发送信息数据方法
			if(mBluetoothGatt.writeCharacteristic(btWriteGattChar))
				bWrite = true;
			MyUtil.writeLog("send frame:"+MyUtil.binToHex(data, 0, data.length));
			
	        // Polls every 30 ms; count grows to 12 before giving up, so each attempt waits about
	        // 360 ms for a confirmation.
	        count = 0;
	        while(true){
	        	MyUtil.delayms(30);
	        	if(bSendDataSucc)
	        		break;
	        	if(count++ > 10)
	        		break;
	        }
	        if(bSendDataSucc){
	        	MyUtil.writeLog("wait "+((count+1)*15)+"ms");
	        	break;
	        }
	        MyUtil.writeLog("resend data");
		}
		// Only a write the stack never accepted counts as failure; an accepted write with no
		// confirmation after both attempts still returns true.
		if(!bWrite){
			BleApi.gRetStatus.setStatus(ReturnStatus.ERR_TXDATA, 0);
			return false;
		}
		return true;
	}

	/**
	 * Sends one request and returns the reply length copied into resData, -1 for bad arguments or
	 * a failed send, the receive error code, or -4 when the status low nibble is nonzero.
	 */
	private static int doTrannelCommand(boolean encode,byte cmd,byte[] reqData,int reqDataLen,byte[] resData){
		boolean ret;
		int resDataLen;
		//检查输入参数
		if ((reqDataLen > 0) && (reqData.length < reqDataLen)){
			BleApi.gRetStatus.setStatus(ReturnStatus.ERR_PARA, 0);
			return -1;
		}
		// The request must stay below maxDataLen; buildBleFrame allows equality, this check does
		// not.
		if (reqDataLen >= maxDataLen){
			BleApi.gRetStatus.setStatus(ReturnStatus.ERR_PARA, 0);
			return -1;
		}
		// The encryption bit is set only for commands 2, 3, 0x12 and 0x13, and mEncode is reset to
		// false for every other command.
		if(cmd == 2 || cmd == 3 || cmd == 0x12 || cmd == 0x13)
			mEncode = encode;
		else
			mEncode = false;
		ret = buildBleFrame (cmd, reqData, reqDataLen);
		if(!ret)
			return -1;
		// The reply is assembled in a scratch buffer first so resData is checked for size before
		// anything is copied.
		byte[] data = new byte[maxDataLen];
		resDataLen = recvFrame(data);
		if(resDataLen < 0)
			return resDataLen;
		//返回值mFrameStatus的低4bit为非0,表示错误
		if((mFrameStatus & 0x0f)!=0)
			return -4;
		if(resData.length < resDataLen){
			BleApi.gRetStatus.setStatus(ReturnStatus.ERR_PARA, 0);
			return -1;
		}
		System.arraycopy(data, 0, resData, 0, resDataLen);
		// Records the full status byte as the last result even on success.
		BleApi.gRetStatus.setStatus(ReturnStatus.ACK_ERROR, (mFrameStatus&0xff));
		return resDataLen;
	}
	
	/**
	 * Returns -10 when another command holds the busy flag, otherwise the result of
	 * doTrannelCommand.
	 */
	public static int doCommand(boolean encode,byte cmd,byte[] reqData,int reqDataLen,byte[] resData){
		int count = 0;
		// The wait runs while holding the class lock, so further callers block on the lock rather
		// than on the flag.
		synchronized(TyProtocol.class) {
			while(true){
				if(!bDoCommand){
					break;
				}
				// Six 100 ms waits, about 600 ms, before reporting busy.
				if(count++ > 5){ //5次还没拿到，说明被占用
					BleApi.gRetStatus.setStatus(ReturnStatus.BUSY, 0);
					MyUtil.writeLog("doCommand:busy, wait 500ms");
					return -10;
				}
				MyUtil.delayms(100);
			};
			bDoCommand = true;
		}
		int ret = doTrannelCommand(encode, cmd, reqData, reqDataLen, resData);
		// Released after every outcome of the exchange, failures included.
		bDoCommand = false;
		return ret;
	}


	/**
	 * 握手
	 * @param mode shake hands mode
	 * @return true or false;
	 */
	public static boolean doShakeHands(byte mode){//0:normal handshake
		
		boolean encode = false;
		byte cmd = 0x01;
		byte[] reqData = new byte[8];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 0;
		int result;
		// Mode 0 sends mode, packet data length and total data length as little-endian 16-bit
		// values, then the timeout byte and OS flag; e.g. defaults give 00 0D 00 74 04 1E 00.
		if(mode == 0){
			reqDataLen = 7;
			reqData[0] = mode;
			reqData[1] = (byte)(maxPgkDataLen & 0xff);
			reqData[2] = (byte)((maxPgkDataLen&0xff00) >> 8);
			reqData[3] = (byte)(maxDataLen & 0xff);
			reqData[4] = (byte)((maxDataLen&0xff00) >> 8);
			reqData[5] = (byte)(mBleTimeOut & 0xff);
			reqData[6] = bOsFlag;
		}else{
			reqDataLen = 1;
			reqData[0] = mode;
		}
		result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		if(result < 0)
			return false;
		if((mFrameStatus & 0x0f)!=0)
			return false;
		// The reply's first four bytes are little-endian packet and total lengths, byte 4 the
		// timeout.
		if(mode == 0 && result >= 5){//set maxPgkDataLen,maxDataLen,timeout
			int pgkDataLen = (resData[0] & 0xff) | ((resData[1] << 8) & 0xff00);
			int dataLen = (resData[2] & 0xff) | ((resData[3] << 8) & 0xff00);
			// New sizes are kept only when a frame can still hold them (packet length 1..14) and
			// the total is positive; otherwise the current values remain.
			if (pgkDataLen > 0 && pgkDataLen <= maxFrameLen - 6 && dataLen > 0) {
				maxPgkDataLen = pgkDataLen;
				maxDataLen = dataLen;
			}
			mBleTimeOut = (resData[4] & 0xff); 
		}
		return true;
	}

	/**
	 * apdu holds apduNum entries, each a length byte followed by that many bytes; the request is
	 * the count byte followed by these entries, sent as command 0x03.
	 */
	public static byte[] doIccCommand(byte apduNum,byte[] apdu){
		int result;
		boolean encode = false;
		byte cmd = 0x03;
		byte[] reqData = new byte[maxDataLen];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 0;
		int pointer = 0;
		int apdulen = 0;
		reqData[0] = apduNum;
		// E.g. two entries of 5 and 4 bytes move pointer to 6 and then 11, giving a 12-byte
		// request.
		for(int i=0; i < apduNum ; i++)
		{
			apdulen = apdu[pointer] & 0xff;
			pointer = pointer + apdulen + 1;
		}
		System.arraycopy(apdu, 0, reqData, 1, pointer);
		reqDataLen = reqDataLen + pointer + 1;
		result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		// An empty reply counts as failure as well.
		if(result <= 0)
			return null;
		if((mFrameStatus & 0x0f)!=0)
			return null;
		// Returns the whole maxDataLen buffer; the caller finds the real length inside the reply.
		return resData;
	}
	
	/**
	 * Same request layout and checks as doIccCommand, sent as command 0x02.
	 */
	public static byte[] doEsamCommand(byte apduNum,byte[] apdu){
		int result;
		boolean encode = false;
		byte cmd = 0x02;
		byte[] reqData = new byte[maxDataLen];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 0;
		int pointer = 0;
		int apdulen = 0;
		reqData[0] = apduNum;
		for(int i=0; i < apduNum ; i++)
		{
			apdulen = apdu[pointer] & 0xff;
			pointer = pointer + apdulen + 1;
		}
		System.arraycopy(apdu, 0, reqData, 1, pointer);
		reqDataLen = reqDataLen + pointer + 1;
		result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		if(result <= 0)
			return null;
		if((mFrameStatus & 0x0f)!=0)
			return null;
		return resData;
	}
	
	/**
	 * Sends command 0x15 with no data; only a transport failure returns false, the status nibble
	 * is not checked.
	 */
	public static boolean readerPowerOff(){
		int result;
		boolean encode = false;
		byte cmd = 0x15;
		byte[] reqData = new byte[1];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 0;
	
		result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		if(result < 0)
			return false;
		return true;
	}
	/**
	 * Handshake mode 1 sends only the mode byte.
	 */
	public static boolean powerOff(){
		return doShakeHands((byte)0x01);
	}
	
	/**
	 * Sends the one-byte ESAM number as command 0x09.
	 */
	public static boolean selectEsam(byte EsamNo){
		int result;
		boolean encode = false;
		byte cmd = 0x09;
		byte[] reqData = new byte[1];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 1;
		reqData[0] = EsamNo;
		result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		if(result < 0)
			return false;
		if((mFrameStatus & 0x0f)!=0)
			return false;
		return true;
	}
	
	/**
	 * Writes the id bytes from MyUtil.stringToByte with command 0x16; the same command with an
	 * empty request reads the id back.
	 */
	public static boolean doWriteDeviceId(String sDeviceId){
		int result;
		boolean encode = false;
		byte cmd = 0x16;
		byte[] reqData = new byte[16];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen;
		byte[] bin = MyUtil.stringToByte(sDeviceId);
		// The converted id must fit in the 16-byte request.
		System.arraycopy(bin, 0, reqData, 0, bin.length);
		reqDataLen = bin.length;
		result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		if(result < 0)
			return false;
		if((mFrameStatus & 0x0f)!=0)
			return false;
		return true;
	}
	/**
	 * Sends command 0x16 with no data and turns the first 16 reply bytes into a string.
	 */
	public static String doReadDeviceId(){
		int result;
		boolean encode = false;
		byte cmd = 0x16;
		byte[] reqData = new byte[1];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 0;
		result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		if(result < 0)
			return null;
		if((mFrameStatus & 0x0f)!=0)
			return null;
		return MyUtil.byteToString(resData, 0, 16);
	}
	
	/**
	 * Reads six bytes with command 0x17 and formats them as colon-separated hex pairs.
	 */
	public static String doReadMac(){
		
		int result;
		boolean encode = false;
		byte cmd = 0x17;
		byte[] reqData = new byte[1];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 0;
		result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		if(result <= 0)
			return null;
		if((mFrameStatus & 0x0f)!=0)
			return null;
		String macHex = MyUtil.binToHex(resData,0,6);
		// E.g. bytes 01 02 03 04 05 06 give "010203040506", split into "01:02:03:04:05:06".
		String  sMac = macHex.substring(0, 2) + ":" + macHex.substring(2, 4)
				+ ":" + macHex.substring(4, 6) + ":" + macHex.substring(6, 8)
				+ ":" + macHex.substring(8, 10) + ":" + macHex.substring(10);

		
		return sMac;
	}
	
	public static boolean doWriteMac(byte[] macAddr){
		int result;
		boolean encode = false;
		byte cmd = 0x17;
		byte[] reqData = new byte[6];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 6;
		System.arraycopy(macAddr, 0, reqData, 0, 6);
		result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		if(result < 0)
			return false;
		if((mFrameStatus & 0x0f)!=0)
			return false;
		return true;
	}
	
	/**
	 * Sends command 0x04 and returns reply bytes 12 and 13 as four hex characters.
	 */
	public static String doReadVerId(){
		
		int result;
		boolean encode = false;
		byte cmd = 0x04;
		byte[] reqData = new byte[1];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 0;
		result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		if(result <= 0)
			return null;
		if((mFrameStatus & 0x0f)!=0)
			return null;
		return MyUtil.binToHex(resData, 12, 2);
	}
	
	/**
	 * Sends command 0x14 and converts the first 100 reply bytes to a string.
	 */
	public static String doReadVersion(){
		int result;
		boolean encode = false;
		byte cmd = 0x14;
		byte[] reqData = new byte[1];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 0;
		result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		if(result <= 0)
			return null;
		if((mFrameStatus & 0x0f)!=0)
			return null;
		return MyUtil.byteToString(resData,0,100);
	}

	/**
	 * Sends command 0x18 with the delay as little-endian bytes; e.g. 300 = 0x012C goes out as 2C
	 * 01.
	 */
	public static boolean setShutDownDelay(short delay){
		int result;
		boolean encode = false;
		byte cmd = 0x18;
		byte[] reqData = new byte[2];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 2;
		reqData[0] = (byte) (delay & 0xff);
		reqData[1] = (byte)((delay>>8)& 0xff);
		result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		if(result < 0)
			return false;
		if((mFrameStatus & 0x0f)!=0)
			return false;
		return true;
	}



	/**
	 * Packs four values into nibbles: red and green in the first byte, beep and lcd in the second;
	 * e.g. red 1, green 2 gives 0x12.
	 */
	public static boolean doMMI(byte red, byte green, byte beep, byte lcd){
		int result;
		boolean encode = false;
		byte cmd = 0x05;
		byte[] reqData = new byte[2];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 2;
		reqData[0] = (byte)(((red << 4) & 0xf0) | (green & 0xf));
		reqData[1] = (byte)(((beep << 4) & 0xf0) | (lcd & 0xf));
		result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		if(result < 0)
			return false;
		if((mFrameStatus & 0x0f)!=0)
			return false;
		return true;
	}
	/**
	 * Values other than 0 and 1 are ignored and the previous flag is kept.
	 */
	public static void setOsFlag(byte flag){
		//只接受0或1
		if(flag != 0 && flag != 1)
			return;
		bOsFlag = flag;
	}
	
	/**
	 * Sends command 0x06; a one-byte reply still returns true but leaves the output array
	 * unchanged.
	 */
	public static boolean getElectricity(byte[] electricity){
		int result;
		boolean encode = false;
		byte cmd = 0x06;
		byte[] reqData = new byte[2];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 0;
		result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		if(result <= 0)
			return false;
		if((mFrameStatus & 0x0f)!=0)
			return false;
		if(result >= 2){
			electricity[0] = resData[0];
			electricity[1] = resData[1];
		}
		return true;
	}
	
	/**
	 * Sends mode and flag as command 0x07; unlike the read helpers, an empty reply is accepted.
	 */
	public static byte[] cardControl(byte mode,byte flag){
		
		int result;
		boolean encode = false;
		byte cmd = 0x07;
		byte[] reqData = new byte[2];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 2;
		reqData[0] = mode;
		reqData[1] = flag;
		result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		if(result <0)
			return null;
		if((mFrameStatus & 0x0f)!=0)
			return null;
		return resData;
	}
	
	/**
	 * Sends command 0x08 and returns the whole reply buffer when at least one byte came back.
	 */
	public static byte[] readManufacturer(){
		
		int result;
		boolean encode = false;
		byte cmd = 0x08;
		byte[] reqData = new byte[2];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 0;
		result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		if(result <= 0)
			return null;
		if((mFrameStatus & 0x0f)!=0)
			return null;
		return resData;
	}
	
	/**
	 * Returns -1 when the exchange fails, otherwise the status low nibble, where 0 means success.
	 */
	public static int doUpdate1(int segmentNum, int unitNo, int startAddr, int total, int checksum){
		
		int result;
		int addr;
		boolean encode = false;
		byte cmd = 0x20;
		byte[] reqData = new byte[16];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 16;
		// unitNo fills the top four bits and startAddr the low 28; e.g. unit 1 at 0x8000 gives
		// 0x10008000, placed at offset 0 ahead of total, checksum and segment number.
		addr = (((unitNo << 28) & 0xF0000000) | startAddr & 0x0FFFFFFF);
		byte[] change = MyUtil.intToBytes(addr);
		System.arraycopy(change, 0, reqData, 0, 4);
		change = MyUtil.intToBytes(total);
		System.arraycopy(change, 0, reqData, 4, 4);
		change = MyUtil.intToBytes(checksum);
		System.arraycopy(change, 0, reqData, 8, 4);
		change = MyUtil.intToBytes(segmentNum);
		System.arraycopy(change, 0, reqData, 12, 4);
		result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		if(result < 0)
			return -1;
		//返回帧状态的低4位,0表示成功
		return mFrameStatus & 0x0f;
	}
	
	/**
	 * Same 16-byte request layout and result as doUpdate1, sent as command 0x22.
	 */
	public static int doUpdate2(int segmentNo, int  unitNo,int  startAddr, int total, int check){
		
		int result;
		int addr;
		boolean encode = false;
		byte cmd = 0x22;
		byte[] reqData = new byte[16];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 16;
		addr = (((unitNo << 28) & 0xF0000000) | startAddr & 0x0FFFFFFF);
		byte[] change = MyUtil.intToBytes(addr);
		System.arraycopy(change, 0, reqData, 0, 4);
		change = MyUtil.intToBytes(total);
		System.arraycopy(change, 0, reqData, 4, 4);
		change = MyUtil.intToBytes(check);
		System.arraycopy(change, 0, reqData, 8, 4);
		change = MyUtil.intToBytes(segmentNo);
		System.arraycopy(change, 0, reqData, 12, 4);
		result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		if(result < 0)
			return -1;
		//返回帧状态的低4位,0表示成功
		return mFrameStatus & 0x0f;
	}
	
	/**
	 * Streams buffer in chunks of maxPacketLen, each prefixed with a sequence byte, as command
	 * 0x21; maxPacketLen must be positive and chunk plus one below maxDataLen.
	 */
	public static int doUpdate3(byte[] buffer, int maxPacketLen){
		
		int result = 0;
		boolean encode = false;
		byte cmd = 0x21;
		byte[] reqData = new byte[maxDataLen];
		byte[] resData = new byte[maxDataLen];
		if(buffer == null)
			return -1;
		int reqDataLen = 0;
		int total = buffer.length;
		int index = 0;
		int len = 0;
		byte seq = 0;
		// E.g. 250 bytes with maxPacketLen 100 go as chunks of 100, 100 and 50 with sequence bytes
		// 0, 1, 2.
		while(total >0){
			if(total > maxPacketLen)
				len = maxPacketLen;
			else
				len = total;
			reqData[0] = seq++;
			System.arraycopy(buffer, index, reqData, 1, len);
			reqDataLen = len + 1;
			// Each chunk gets up to two attempts; a nonzero status ends the transfer and is
			// returned.
			for(int i=0; i < 2; i++){
				result = doCommand(encode,cmd,reqData,reqDataLen,resData);
				if(result < 0){
					MyUtil.writeLog("doUpdate: resend");
					continue;
				}
				else 
					break;
			}
			if(result < 0)
				return -1;
			if((mFrameStatus & 0x0f)!=0)
				return (mFrameStatus & 0x0f);
			total = total - len;
			index = index + len;
		}
		return 0;
	}
	
	/**
	 * Wraps one hex-encoded APDU with a length byte and sends it through doIccCommand; reply byte
	 * 1 gives the response length and the response starts at byte 2.
	 */
	public static String proCommand(String command){

		if(command == null)
			return null;
		byte[] bin = MyUtil.hexToBin(command);
		// The length byte holds bin.length as one byte, matching the entry format doIccCommand
		// walks.
		byte[] apdu = new byte[bin.length + 1];
		apdu[0] = (byte)bin.length;
		System.arraycopy(bin, 0, apdu, 1, bin.length);
		byte apduNum = 1;
		byte[] resp = doIccCommand(apduNum,apdu);
		if(resp == null)
			return null;
		// A length reaching past the reply buffer yields null rather than a short read.
		int apdulen = resp[1] & 0xff;
		if (apdulen < 0 || apdulen > resp.length - 2)
			return null;
		System.out.println("proCommand:apdulen = "+apdulen);
		return MyUtil.binToHex(resp, 2, apdulen);
	}
	
	/**
	 * Same wrapping and reply handling as proCommand, but sent to the ESAM through doEsamCommand.
	 */
	public static String samCommand(String command){

		if(command == null)
			return null;
		byte[] bin = MyUtil.hexToBin(command);
		byte[] apdu = new byte[bin.length + 1];
		apdu[0] = (byte)bin.length;
		System.arraycopy(bin, 0, apdu, 1, bin.length);
		byte apduNum = 1;
		byte[] resp = doEsamCommand(apduNum,apdu);
		if(resp == null)
			return null;
		int apdulen = resp[1] & 0xff;
		if (apdulen < 0 || apdulen > resp.length - 2)
			return null;
		System.out.println("samCommand:apdulen = "+apdulen);
		return MyUtil.binToHex(resp, 2, apdulen);
	}
}
