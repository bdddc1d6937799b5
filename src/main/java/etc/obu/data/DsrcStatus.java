/*
 * Lists the possible outcomes of OBU operations, and toName turns each one into a Chinese message
 * for display.
 */
package etc.obu.data;

public enum DsrcStatus {
	OK, 				// 操作成功
	ERR_COMMUNICATION, 	// 通信错误
	ERR_ACKSTATUS,		// 应答包状态错误
	ERR_READCARD, 		// 读卡失败
	ERR_ENTERDIR, 		// 进入目录失败
	ERR_NOOBU, 			// 未搜索到OBU
	ERR_UPDATEFILE, 	// 更新文件失败
	ERR_READVEHICLE,	// 读车辆信息文件失败
	ERR_OTHER;			// 其他错误
	
	/**
	 * Switching on a null status throws NullPointerException. ERR_OTHER has no case of its own and
	 * gets its message from the default branch.
	 */
	public static String toName(DsrcStatus status){
		String msg = null;
		switch (status) {
		case OK:
			msg = "操作成功";
			break;
		case ERR_COMMUNICATION:
			msg = "通信错误";
			break;
		case ERR_ACKSTATUS:
			msg = "回应包状态错误";
			break;
		case ERR_READCARD:
			msg = "读卡失败";
			break;
		case ERR_ENTERDIR:
			msg = "进入目录失败";
			break;
		case ERR_NOOBU:
			msg = "未搜索到OBU";
			break;
		case ERR_UPDATEFILE:
			msg = "更新文件失败";
			break;
		case ERR_READVEHICLE:
			msg = "读车辆信息失败";
			break;
		default:
			msg = "其他错误";
			break;
		}
		return msg;
	}
}
