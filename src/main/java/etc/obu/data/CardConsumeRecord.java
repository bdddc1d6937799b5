/*
 * Holds one fixed-layout record as hex-text fields, filled either by parseFromString from a hex
 * response or one by one through setters, and printed by getString as one labelled line per field.
 * No field is converted: each keeps the exact substring cut from the input. All fields start as
 * empty strings, so a record that was never parsed prints empty values rather than null. A failed
 * parse returns before any assignment, so earlier values stay in place.
 */
package etc.obu.data;

import java.io.Serializable;

public class CardConsumeRecord implements Serializable{
	private static final long serialVersionUID = 1L;
	private String applicationId="";
	private String recordLength="";
	private String applicationLockFlag="";
	private String tollRoadNetworkId="";
	private String tollStationId="";
	private String tollLaneId="";
	private String timeUnix="";
	private String vehicleModel="";
	private String passStatus="";
	private String reserve1="";
	private String staffNo="";
	private String mtcSequenceNo="";
	private String vehicleNumber="";
	private String reserve2="";
	/**
	 * Joins all fourteen fields as name=value lines separated by CRLF, in the same order as the
	 * parse offsets, with no trailing line break.
	 */
	public String getString()
	{
		String strRet="";
		strRet+="applicationId      ="+applicationId;
		strRet+="\r\nrecordLength       ="+recordLength;
		strRet+="\r\napplicationLockFlag="+applicationLockFlag;
		strRet+="\r\ntollRoadNetworkId  ="+tollRoadNetworkId;
		strRet+="\r\ntollStationId      ="+tollStationId;
		strRet+="\r\ntollLaneId         ="+tollLaneId;
		strRet+="\r\ntimeUnix           ="+timeUnix;
		strRet+="\r\nvehicleModel       ="+vehicleModel;
		strRet+="\r\npassStatus         ="+passStatus;
		strRet+="\r\nreserve1           ="+reserve1;
		strRet+="\r\nstaffNo            ="+staffNo;
		strRet+="\r\nmtcSequenceNo      ="+mtcSequenceNo;
		strRet+="\r\nvehicleNumber      ="+vehicleNumber;
		strRet+="\r\nreserve2           ="+reserve2;
		return strRet;
	}
	/**
	 * Parses a hex response whose last four characters must be the status word "9000". Fields are
	 * cut at fixed offsets from the start, 86 hex characters in all (43 bytes) up to the end of
	 * reserve2.
	 */
	public boolean parseFromString(String hexStr)
	{
		// A null input is rejected before any field is touched.
		if(hexStr == null){
			return false;
		}
		int nLen = hexStr.length();
		// 43 字节记录 + 状态字
		if(nLen < 90){
			return false;
		}
		// The status word is read from the end of the string, not from offset 86, so its position
		// moves with the input length.
		if(!hexStr.substring(nLen - 4, nLen).equals("9000")){
			return false;
		}
		// nIdx advances by each field's width, so the fields start at 0, 2, 4, 6, 10, 14, 16, 24,
		// 26, 28, 46, 52, 54 and 78, and the last one ends at 86.
		int nIdx=0;
		applicationId = hexStr.substring(nIdx, nIdx+2);
		nIdx +=2;
		recordLength = hexStr.substring(nIdx, nIdx+2);
		nIdx +=2;
		applicationLockFlag = hexStr.substring(nIdx, nIdx+2);
		nIdx +=2;
		tollRoadNetworkId = hexStr.substring(nIdx, nIdx+4);
		nIdx +=4;
		tollStationId =  hexStr.substring(nIdx, nIdx+4);
		nIdx +=4;
		tollLaneId = hexStr.substring(nIdx, nIdx+2);
		nIdx +=2;
		timeUnix = hexStr.substring(nIdx, nIdx+8);
		nIdx +=8;
		vehicleModel = hexStr.substring(nIdx, nIdx+2);
		nIdx +=2;
		passStatus = hexStr.substring(nIdx, nIdx+2);
		nIdx +=2;
		reserve1 = hexStr.substring(nIdx, nIdx+18);
		nIdx +=18;
		staffNo = hexStr.substring(nIdx, nIdx+6);
		nIdx +=6;
		mtcSequenceNo = hexStr.substring(nIdx, nIdx+2);
		nIdx +=2;
		// vehicleNumber stays as 24 hex characters (12 bytes); it is not turned into text here.
		vehicleNumber = hexStr.substring(nIdx, nIdx+24);
		nIdx +=24;
		reserve2 = hexStr.substring(nIdx, nIdx+8);
		return true;
	}
	
	public String getApplicationId() {
		return applicationId;
	}
	public String getRecordLength() {
		return recordLength;
	}
	public String getApplicationLockFlag() {
		return applicationLockFlag;
	}
	public String getTollRoadNetworkId() {
        return tollRoadNetworkId;
    }
    public String getTollStationId() {
        return tollStationId;
    }
    public String getTollLaneId() {
        return tollLaneId;
    }
    public String getTimeUnix() {
		return timeUnix;
	}
	public String getvehicleModel() {
		return vehicleModel;
	}
	public String getPassStatus() {
		return passStatus;
	}
	public String getReserve1() {
		return reserve1;
	}
	public String getStaffNo() {
		return staffNo;
	}
	public String getMtcSequenceNo() {
		return mtcSequenceNo;
	}
	public String getVehicleNumber() {
		return vehicleNumber;
	}
	public String getReserve2() {
		return reserve2;
	}
	/**
	 * The setters store the given value as is, with no length or null check, so getString prints
	 * "null" for a field after a null is set.
	 */
	public void setApplicationId(String id) {
		applicationId =id;
	}
	public void setRecordLength(String len) {
		recordLength =len;
	}
	public void setApplicationLockFlag(String flag) {
		applicationLockFlag =flag;
	}
	public void setTollRoadNetworkId(String topoId) {
        tollRoadNetworkId =topoId;
    }
    public void setTollStationId(String stationId) {
        tollStationId =stationId;
    }
    public void setTollLaneId(String laneId) {
        tollLaneId =laneId;
    }
    public void setTimeUnix(String time) {
		timeUnix =time;
	}
	public void setvehicleModel(String model) {
		vehicleModel =model;
	}
	public void setPassStatus(String pStatus) {
		passStatus =pStatus;
	}
	public void setReserve1(String res1) {
		reserve1 =res1;
	}
	public void setStaffNo(String staffNo) {
		this.staffNo =staffNo;
	}
	public void setMtcSequenceNo(String sn) {
		mtcSequenceNo =sn;
	}
	public void setVehicleNumber(String vnum) {
		vehicleNumber =vnum;
	}
	public void setReserve2(String res2) {
		reserve2 =res2;
	}
	

}
