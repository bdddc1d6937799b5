/*
 * Holds an OBU's system information as display strings. setSysInfo fills most fields by decoding a
 * raw 27-byte record. The separate setters let callers fill fields from other sources, and they
 * are the only way to set ObuId, EsamId and the DIV_SN value. bOK is a plain flag that callers set
 * and read; nothing in this class sets it to true.
 */
package etc.obu.data;

import com.android.util.MyUtil;

public class ObuSystemInformation {
	private boolean bOK;
	/**
	 * This is a 27-byte copy made only by setSysInfo, and it stays null until a valid record
	 * arrives. The field setters never refresh it.
	 */
	private byte[] SysInfo;
	private String ObuId;
	private String Provider;
	private String Type;
	private String Version;
	private String SerialNumber;
	private String SignedDate;
	private String ExpiredDate;
	private String TearFlag;
	private String Battery;
	private String EsamId;
	private String xsDIV_SN;
	
	public ObuSystemInformation(){
		init();
	}
	
	private void init(){
		bOK = false;
		SysInfo = null;
		ObuId = "";
		Provider = "";
		Type = "";
		Version = "";
		SerialNumber = "";
        SignedDate = "";
        ExpiredDate = "";
        TearFlag = "";
        Battery = "";
        EsamId = "";
        xsDIV_SN = "";
	}
	
	public void setStatus(boolean status){
		bOK = status;
	}
	
	public boolean getStatus(){
		return bOK;
	}
	
	/**
	 * Record layout: bytes 0-7 hold the provider text, byte 8 the type, byte 9 the version, bytes
	 * 10-17 the serial number, bytes 18-21 the signed date, bytes 22-25 the expiry date, and byte
	 * 26 the status bits. Null input or input shorter than 27 bytes leaves every field unchanged,
	 * and any bytes after 27 are ignored.
	 */
	public void setSysInfo(byte[] SysInfoFile){
		if (SysInfoFile!= null && SysInfoFile.length >= 27){
			SysInfo = new byte[27];
			System.arraycopy(SysInfoFile, 0, SysInfo, 0, 27);
			Provider = MyUtil.byteToString(SysInfoFile, 0, 8);
			Type = MyUtil.binToHex(SysInfoFile, 8, 1);
			Version = MyUtil.binToHex(SysInfoFile, 9, 1);
			SerialNumber = MyUtil.binToHex(SysInfoFile, 10, 8);
	        SignedDate = MyUtil.binToHex(SysInfoFile, 18, 4);
	        ExpiredDate = MyUtil.binToHex(SysInfoFile, 22, 4);
	        // Bit 1 (0x02) is the tear flag and bit 0 (0x01) is low battery, and they are tested
	        // separately. For example, a status byte of 0x03 sets both, while 0x02 sets only the
	        // tear flag.
	        if ((SysInfoFile[26] & 0x02)!= 0 ){
	        	TearFlag = "已拆卸";
	        }else {
	        	TearFlag = "未拆卸";
	        }
	        if ((SysInfoFile[26]&0x01)!= 0 ){
	        	Battery = "电量低";
	        }else {
	        	Battery = "正常";
	        }
	        MyUtil.writeLog("Battery = " + Battery);
		}
	}
	
	public void setSerialNumber(String SerialNumber){
		this.SerialNumber = SerialNumber;
	}
	
	public void setSignedDate(String SignedDate){
		this.SignedDate = SignedDate;
	}
	
	public void setExpiredDate(String ExpiredDate){
		this.ExpiredDate = ExpiredDate;
	}
	
	/**
	 * Decodes the same two status bits as byte 26 in setSysInfo, but it neither logs nor touches
	 * SysInfo.
	 */
	public void setTearFlag(byte flag){
		if ((flag & 0x02)!= 0 ){
        	TearFlag = "已拆卸";
        }else {
        	TearFlag = "未拆卸";
        }
        if ((flag&0x01)!= 0 ){
        	Battery = "电量低";
        }else {
        	Battery = "正常";
        }
	}
	
	public void setProvider(String Provider){
		this.Provider = Provider;
	}
	
	public void setType(String Type){
		this.Type = Type;
	}
	public void setVersion(String Version){
		this.Version = Version;
	}
	public void setObuId(String ObuId){
		this.ObuId = ObuId;
	}
	public void setEsamId(String EsamId){
		this.EsamId = EsamId;
	}
	public void setDivSn(String xsDIV_SN){
		this.xsDIV_SN=xsDIV_SN;
	}
	
	/**
	 * Returns null until setSysInfo has accepted a record. After that it returns the hex of all 27
	 * stored bytes, even if setters have since changed the individual fields.
	 */
	public String getxsSysInfo(){
		if (SysInfo==null){
			return null;
		}
		return MyUtil.binToHex(SysInfo, 0, 27);
	}

	public String getObuId() {
		return ObuId;
	}
	
	public String getProvider(){
		return Provider;
	}
	
	public String getType(){
		return Type;
	}
	
	public String getVersion(){
		return Version;
	}
	
	public String getSerialNumber(){
		return SerialNumber;
	}
	
	public String getSignedDate(){
		return SignedDate;
	}
	
	public String getExpiredDate(){
		return ExpiredDate;
	}
	
	public String getTearFlag(){
		return TearFlag;
	}
	
	public String getBattery(){
		return Battery;
	}
	
	public String getEsamId(){
		return EsamId;
	}
	
	public String getDivSn(){
		return xsDIV_SN;
	}
}
