/*
 * Frames, sends and receives protobuf messages over a BLE GATT link, using an 8-byte big-endian
 * header made of magic, version, length, command id and sequence. Incoming chunks go to
 * recvProtoProcess. It rebuilds a frame through recvProtoFrame, replies to auth (10001) and init
 * (10003) requests, and passes the payload of data requests (10002) to GdProtocol or JxProtocol.
 * Outgoing payloads go through buildProtoFrame, which cuts the frame into 20-byte chunks that
 * bleSendData writes one at a time. All state is static, and the shared head holds the last parsed
 * header, whose magic, version and sequence the replies reuse.
 */
package com.lannovio.bluetooth.manage;

import com.android.util.MyUtil;
import etc.obu.data.ReturnStatus;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.protobufBle.protobuf.BleProbuf;

import java.util.Date;
import java.util.UUID;

public class ProtoBufProtocol {
	
	private static int maxDataLen = 200;

    /**
     * GATT handle used by bleSendData; while it is null every send fails with DISCONNECTED.
     */
    static BluetoothGatt mBluetoothGatt = null;
	
	/**
	 * Handshake flags, set by recvProtoProcess once a reply has been built and cleared by
	 * setHandle.
	 */
	private static boolean bRecvECIAuthReq = false;
	private static boolean bRecvECIInitReq = false;
	private static boolean bRecvECIDataReq = false;
    public static boolean bJsapi = false;
	
	/**
	 * Reassembly buffer for one incoming frame; mProtoBufDataLen counts the bytes held, and 0
	 * means no frame is in progress.
	 */
	private static byte[] bProtoBufData = new byte[512];
	private static int mProtoBufDataLen = 0;
	
	/**
	 * Copy of the payload most recently passed to buildProtoFrame.
	 */
	private static byte[] bLastFrameData = new byte[512];
	private static int mLastFrameDataLen = 0;
	private static long mLastSendTime = 0;

	
	private static BpFixHead head = new BpFixHead(); // 当前協議幀的head
	


	

	// integer variable
	private static long mInitReqTime = 0; // 收到ECI Init請求時間
	
	/**
	 * Set by SendDataSuccess and polled by bleSendData; volatile so a set made on another thread
	 * is seen by the polling loop.
	 */
	private static volatile boolean bSendDataSucc = false;
	
	
	/**
	 * Installs a new GATT handle and drops the handshake flags and any partial incoming frame, so
	 * auth and init must arrive again before canSendData can return true.
	 */
	public static void setHandle(BluetoothGatt mBtGatt)
	{
		mBluetoothGatt = mBtGatt;

		bRecvECIAuthReq = false;
		bRecvECIInitReq = false;
		bRecvECIDataReq = false;
		mProtoBufDataLen = 0;
	}
	
	
	public static boolean hasRecvAuthReq()
	{
		return bRecvECIAuthReq;
	}

	public static boolean hasRecvInitReq()
	{
		return bRecvECIInitReq;
	}

	public static boolean hasRecvDataReq()
	{
		return bRecvECIDataReq;
	}
	
	/**
	 * Clears the data-request flag, so hasRecvDataReq returns false until the next 10002 frame is
	 * processed.
	 */
	public static void setRecvDataReqFlag()
	{
		bRecvECIDataReq = false;
	}
	
	public static boolean canSendData()
	{
		// 收到Init請求1秒後才能與設備交互
		if(bRecvECIInitReq)
		{
			// Example: an init at t=5000 ms gives false at 5800, still false at exactly 6000, and
			// true at 6001.
			long now = System.currentTimeMillis() ;
			if(now - mInitReqTime > 1000)		
			{
				return true;
			}else
			{
				return false;
			}
		}else
		{
			return false;
		}
	}
	
	
	
	/**
	 * Appends one BLE chunk to the reassembly buffer and returns the payload once a whole frame is
	 * held, otherwise null; before auth, a chunk that would start a new frame is ignored unless
	 * its first byte is 0xFE.
	 */
	public static byte[] recvProtoFrame(byte[] recvData)
	{
		if(!bRecvECIAuthReq && recvData[0] != (byte)0xfe && mProtoBufDataLen == 0)
		{
			return null;
		}
		// On overflow everything gathered so far is discarded, so the next frame must start from
		// its header.
		if(mProtoBufDataLen + recvData.length >= 512)
		{
			MyUtil.writeLog("overflow:("+mProtoBufDataLen + ","+recvData.length+")" );
			mProtoBufDataLen = 0;
			return null;
		}
		System.arraycopy(recvData, 0, bProtoBufData, mProtoBufDataLen, recvData.length);
		mProtoBufDataLen += recvData.length;
		// The header alone takes 8 bytes; with fewer, wait for more chunks.
		if(mProtoBufDataLen < 8)
		{
			return null;
		}
		head.bMagicNumber = bProtoBufData[0];
		head.bVer =  bProtoBufData[1];
		// 16-bit big-endian fields masked to unsigned values: bytes 0x00 0x1C give length 28, that
		// is 20 payload bytes.
		head.nLength =  ((bProtoBufData[2] << 8) & 0xFF00) | (bProtoBufData[3] & 0xFF);
		head.nCmdId = ((bProtoBufData[4] << 8) & 0xFF00) | (bProtoBufData[5] & 0xFF);
		head.nSeq = ((bProtoBufData[6] << 8) & 0xFF00) | (bProtoBufData[7] & 0xFF);
		
		// A length below the header size can never complete, so the buffer is reset instead of
		// waiting.
		if(head.nLength < 8)
		{
			MyUtil.writeLog("invalid length:" + head.nLength);
			mProtoBufDataLen = 0;
			return null;
		}
		
		if(mProtoBufDataLen < head.nLength)
		{
			return null;
		}
		
		// Any bytes past nLength in the buffer are dropped when the length is reset below.
		int pgklen = head.nLength-8;
		byte[] data = new byte[pgklen];
        System.arraycopy(bProtoBufData, 8, data, 0, pgklen);

		MyUtil.writeLog("recvProtoFrame:"+ MyUtil.binToHex(bProtoBufData, 0, head.nLength));
		mProtoBufDataLen = 0;
		// The magic is checked after the reset, so a frame with the wrong magic is consumed rather
		// than left in the buffer.
		if(head.bMagicNumber != (byte)0xFE)
		{
			return null;
		}
		return data;
	}
	
	// 0x7531
	public static boolean buildDataFrame(byte[] data)
	{
		// Wraps raw data in a RecvDataPush with an empty BasePush and data type 0, then sends it
		// as command 0x7531 with sequence 0 and returns buildProtoFrame's result.
		BleProbuf.RecvDataPush.Builder RecvDataBuilder = BleProbuf.RecvDataPush.newBuilder();
		BleProbuf.BasePush.Builder BaseBuilder = BleProbuf.BasePush.newBuilder();
		RecvDataBuilder.setBasePush(BaseBuilder);

		RecvDataBuilder.setData(ByteString.copyFrom(data));
		RecvDataBuilder.setType(BleProbuf.EmDeviceDataType.valueOf(0));
		BleProbuf.RecvDataPush RecvData = RecvDataBuilder.build();
		
		byte[] buf = RecvData.toByteArray();
        head.nCmdId = (short)0x7531;
        head.nSeq = 0;
        return buildProtoFrame(buf);
	}
	
	
	
	/**
	 * Prepends the 8-byte header and writes the frame in chunks of at most 20 bytes; it returns
	 * false on null data or on the first chunk bleSendData rejects, and chunks already written
	 * stay sent. Example: a 50-byte payload gives nLength 58, sent as 20, 20 and 18 bytes.
	 */
	public static boolean buildProtoFrame(byte[] data)
	{
		int pgklen = 0;
		int dataPointer = 0;
		int frameLen = 20; // 每一幀的數據長度
		byte[] sendBuf = null;
		byte[] frameBuf = null; 
		if(data == null)
		{
			return false;
		}
		int pgknum = 0;
		
        mLastFrameDataLen = data.length;
        System.arraycopy(data, 0, bLastFrameData, 0, mLastFrameDataLen);
        // nLength is written as two bytes, so the whole frame must fit in 16 bits.
        head.nLength = 8 + data.length;
        sendBuf = new byte[head.nLength];
        sendBuf[0] = head.bMagicNumber;
        sendBuf[1] = head.bVer;
        sendBuf[2] = (byte)((head.nLength >> 8) & 0xFF);
        sendBuf[3] = (byte)(head.nLength & 0xFF);
        sendBuf[4] = (byte)((head.nCmdId >> 8) & 0xFF);
        sendBuf[5] = (byte)(head.nCmdId & 0xFF);
        sendBuf[6] = (byte)((head.nSeq >> 8) & 0xFF);
        sendBuf[7] = (byte)(head.nSeq & 0xFF);
        System.arraycopy(data, 0, sendBuf, 8, data.length);
        
		// pgknum is only logged; the loop below is driven by sendLen.
		pgknum = head.nLength / frameLen;
		if(head.nLength % frameLen != 0)
        {
            pgknum++;
        }
        System.out.println("pgk_len = " + head.nLength);
        System.out.println("pgknum = " + pgknum);
        
        
        mLastSendTime = new Date().getTime();
        int sendLen = head.nLength;
        // A do-while sends at least one chunk; the header alone makes sendLen at least 8.
        do{
        	
        	if(sendLen >= frameLen)
        	{
        		pgklen = frameLen;
        		
        	}else
        	{
        		pgklen = sendLen;
        	}
        	frameBuf = new byte[pgklen];
        	System.arraycopy(sendBuf, dataPointer, frameBuf, 0, pgklen);
        	dataPointer += pgklen;
        	sendLen -= pgklen;
        	
        	if(!bleSendData(frameBuf, head.nCmdId))
        	{
        		return false;
        	}
        }while(sendLen > 0);

        return true;
	}
	
	/**
	 * Handles one incoming chunk and returns 0, unless a data request carries a broadcast command
	 * reported by JxProtocol.getBroadCastCommand, in which case that command is returned and the
	 * data is not buffered.
	 */
	public static int recvProtoProcess(byte[] recvData)
	{
		byte[] buf = null;
		int type = 0;
		boolean has = false;
		byte[] data = recvProtoFrame(recvData);
		if(data == null)
		{
			return 0;
		}
		
		BleProbuf.BaseResponse.Builder BaseResBuilder = null;
		System.out.println("recvProtoProcess: nCmdId = " + head.nCmdId);
		// head.nCmdId is the command of the frame that recvProtoFrame just returned.
		switch (head.nCmdId) {
			
			case 10001:
			{
				
				// The flag is cleared while the reply is built and set only after buildProtoFrame;
				// a failed parse is only printed and the reply still goes out.
				bRecvECIAuthReq = false;
				try {
					BleProbuf.AuthRequest.parseFrom(data);
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
				}
				
				BleProbuf.AuthResponse.Builder AuthResBuilder = BleProbuf.AuthResponse.newBuilder(); 
				
				BaseResBuilder = BleProbuf.BaseResponse.newBuilder();
				BaseResBuilder.setErrCode(0);
				BaseResBuilder.setErrMsg("OK");
				
				
				String aesSessionKey="";
				ByteString aesSession =ByteString.copyFrom(aesSessionKey.getBytes());
				
				AuthResBuilder.setAesSessionKey(aesSession);
				AuthResBuilder.setBaseResponse(BaseResBuilder);
				BleProbuf.AuthResponse AuthRes = AuthResBuilder.build();
				buf = AuthRes.toByteArray();
		        // Only the command id changes, so the reply carries the request's sequence number
		        // from head.
		        head.nCmdId = (short)0x4E21;
				buildProtoFrame(buf);
				bRecvECIAuthReq = true;
				MyUtil.writeLog("receive auth req");
				break;
			}
			case 10003:
			{
				bRecvECIInitReq = false;
				try {
					BleProbuf.InitRequest.parseFrom(data);
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
				}
				BleProbuf.InitResponse.Builder InitResBuilder = BleProbuf.InitResponse.newBuilder();
				BaseResBuilder = BleProbuf.BaseResponse.newBuilder();
				BaseResBuilder.setErrCode(0);
				BaseResBuilder.setErrMsg("OK");
				
				
				InitResBuilder.setBaseResponse(BaseResBuilder);
				InitResBuilder.setUserIdHigh(0);
				InitResBuilder.setUserIdLow(0);
				InitResBuilder.setChalleangeAnswer(0);
				
				BleProbuf.InitResponse InitRes = InitResBuilder.build();
				buf = InitRes.toByteArray();
		        head.nCmdId = (short)0x4E23;
				buildProtoFrame(buf);
				
				
				// The time is taken after the reply is sent, so canSendData's one-second wait
				// counts from the end of the reply.
				bRecvECIInitReq = true;
				mInitReqTime = System.currentTimeMillis();
				MyUtil.writeLog("receive init req");
				break;
			}
			case 10002:
			{
				// Set before parsing, so it is true even when the payload fails to parse.
				bRecvECIDataReq = true;
				try {
					BleProbuf.SendDataRequest sendDataReq = BleProbuf.SendDataRequest.parseFrom(data);
					has = sendDataReq.hasType();
                    if(has) {
                        type = sendDataReq.getType().getNumber();
                        // bJsapi is true only when the request carries type number 10001; a
                        // missing type or any other value clears it.
                        if(type  == 10001){
                        	bJsapi = true;
						}else {
                            bJsapi = false;
                        }
                    }else {
                        bJsapi = false;
                    }

                    byte[] databuf = sendDataReq.getData().toByteArray();
                    if(databuf == null)
                    {
                    	break;
                    }

                    // Area flag 2 sends the payload to GdProtocol's ring; any other value sends it
                    // to JxProtocol unless that protocol reports a broadcast command.
                    if(BleApi.mAreaFlag == 2)
                    {

						GdProtocol.ringWrite(databuf, 0, databuf.length);
                    }else {
						int dataType = JxProtocol.getBroadCastCommand(databuf);
						if(dataType == 0)
						{
							JxProtocol.ringWrite(databuf, 0, databuf.length);
						}else{
							return dataType;
						}
					}
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
				}

				break;
			}
			
		}
		return 0;
	}
	
	/**
	 * Sets the flag that ends the poll in bleSendData early.
	 */
	public static void SendDataSuccess()
	{
		bSendDataSucc = true;
	}

	/**
	 * Writes one chunk to the FEC7 characteristic of service FEE7. It returns false for null data,
	 * a missing GATT handle or a write the stack rejects. For 0x7531 it polls bSendDataSucc every
	 * 10 ms for roughly 220 ms at most; other commands simply wait 30 ms.
	 */
	private static boolean bleSendData(byte[] data, int nCmdId)
	{
		if(data == null)
		{
			return false;
		}
		if(mBluetoothGatt == null) 
		{	
			BleApi.gRetStatus.setStatus(ReturnStatus.DISCONNECTED, 0);
			MyUtil.writeLog("Ble Disconnected");
			return false;
		}
		System.out.println("data.len=" + data.length);
		
		// Cleared before the write, so only a completion signalled after this point ends the wait.
		bSendDataSucc = false;
		
		String kServiceUUID = "0000FEE7-0000-1000-8000-00805F9B34FB";
		String kUUIDWriteCommand = "0000FEC7-0000-1000-8000-00805F9B34FB";
        UUID serviceUUID = UUID.fromString(kServiceUUID);
        UUID writeUUID = UUID.fromString(kUUIDWriteCommand);
        
        BluetoothGattService gattService = mBluetoothGatt.getService(serviceUUID);
        BluetoothGattCharacteristic btWriteGattChar = gattService.getCharacteristic(writeUUID);
		btWriteGattChar.setValue(data);   		

		MyUtil.writeLog("send:"+MyUtil.binToHex(data, 0, data.length)); 
		if(!mBluetoothGatt.writeCharacteristic(btWriteGattChar))
		{
			BleApi.gRetStatus.setStatus(ReturnStatus.ERR_TXDATA, 0);
			return false;
		}
		
		if(nCmdId != 0x7531)
		{	
			MyUtil.delayms(30);
		}else
		{
			int count = 0;
			do{
				MyUtil.delayms(10);
				// count++ compares before it increments, so if the flag never sets the loop exits
				// after the 22nd sleep; the method still returns true, and only the log line
				// differs.
				if(bSendDataSucc || count++ > 20)
				{
					break;
				}
			}while(true);
			if(bSendDataSucc)
			{
				MyUtil.writeLog("wait "+5*(count+1)+"ms");
			}else
			{
				MyUtil.writeLog("bSendDataSucc is false");
			}
		}
		return true;
	}
	
	
	
}
