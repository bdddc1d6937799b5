/*
 * Stores an operation status together with an error code and turns the pair into a Chinese
 * message. Negative constants are local failures, and the 0x1000x constants mark errors whose
 * detail lies in errCode. setStatus normalises some pairs to success, and getStatus then exposes
 * errCode for the remaining ACK and COS errors.
 */
package etc.obu.data;

public class ReturnStatus {
	public static final int SUCCESS = 0;
	public static final int ERR_HANDLE = -1;
	public static final int ERR_TIMEOUT = -2;
	public static final int ERR_BUSY = -3;
	public static final int ERR_RXDATA = -4;
	public static final int ERR_CRC = -5;
	public static final int ERR_PARA = -6;
	public static final int ERR_TXDATA = -7;
	public static final int ERR_FILE = -8;
	public static final int ERR_UPDATE = -9;
	public static final int ERR_DES = -10;
	public static final int ERR_MAC = -11;
	public static final int TLV_INVALID = -12;
	public static final int UPDATE_PROGRESS = -13;
	public static final int BUSY = -14;
	public static final int RECV_TIMEOUT = -15;
	public static final int RECV_LENERR = -16;
	public static final int DISCONNECTED = -17;
	
	public static final int STATUS_FAIL = 0x10000; 
	public static final int ACK_ERROR = 0x10003;
	public static final int COS_ERROR = 0x10004;
	public static final int OBU_RETURN_STATUS = 0x10005;
	
	private int status;
	private int errCode;
	
	/**
	 * errCode is always stored, but an ACK_ERROR with code 0 or a COS_ERROR with code 0x9000 is
	 * rewritten to SUCCESS. For example, setStatus(COS_ERROR, 0x9000) makes getStatus return 0.
	 */
	public void setStatus(int status, int errCode){
		this.status = status;
		this.errCode = errCode;
		if (status == ACK_ERROR && errCode==0){
			this.status = SUCCESS;
		}else if (status == COS_ERROR && errCode==0x9000){
			this.status = SUCCESS;
		}
	}
	
	/**
	 * For ACK and COS errors the caller gets the raw code instead of the category. For example,
	 * setStatus(COS_ERROR, 0x6A82) makes this return 0x6A82. Before any setStatus call, status is
	 * 0 (SUCCESS).
	 */
	public int getStatus(){
		if (status==ACK_ERROR || status==COS_ERROR){
			return errCode;
		}
		return status;
	}
	
	/**
	 * Negative codes other than TLV_INVALID, ERR_MAC and ERR_DES all fall to the default message.
	 * The formatted cases print errCode in uppercase hex.
	 */
	public String getErrString(){
		String msg = null;
		switch (status) {
		case TLV_INVALID:
			msg = "TLV数据错误";
			break;
		case ERR_MAC:
			msg = "MAC错误";
			break;
		case ERR_DES:
			msg = "DES计算错误";
			break;
		case SUCCESS:
			msg = "操作成功";
			break;
		case STATUS_FAIL:
			msg = "操作失败";
			break;
		case ACK_ERROR:
			msg = String.format("回应包状态错误，错误码为：0x%X", errCode);
			break;
		case COS_ERROR:
			msg = String.format("COS回应包状态错误，错误码为：0x%X", errCode);
			break;
		case OBU_RETURN_STATUS:
			msg = String.format("OBU回应包状态码为：0x%X", errCode);
			break;
		default:
			msg = "其他错误";
			break;
		}
		return msg;
	}
}
