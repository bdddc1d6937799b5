/*
 * Holds owner details cut from one hex response by parseFromString, or set one by one, and prints
 * them with getString. The response must be at least 110 characters and end in the status word
 * 9000. ownerId and staffId are the first two hex pairs and ownerLicenseType the pair at
 * characters 108 to 109, all kept as hex text; ownerName and ownerLicenseNumber are taken as text
 * from bytes 2 to 21 and 22 to 53 of the whole string converted to bytes.
 */
package etc.obu.data;

import com.android.util.MyUtil;

import java.io.Serializable;

public class CardOwner implements Serializable{
	private static final long serialVersionUID = 1L;
	private String ownerId="";
	private String staffId="";
	private String ownerName="";
	private String ownerLicenseNumber="";
	private String ownerLicenseType="";
	public void printData()
	{
	}
	public String getString()
	{
		String strRet="";
		strRet+="ownerId = "+ownerId;
		strRet+="\r\nstaffId = "+staffId;
		strRet+="\r\nownerName = "+ownerName;
		strRet+="\r\nownerLicenseNumber = "+ownerLicenseNumber;
		strRet+="\r\nownerLicenseType = "+ownerLicenseType;
		return strRet;
	}
	public String getOwnerId() {
		return ownerId;
	}
	public String getStaffId() {
		return staffId;
	}
	public String getOwnerName() {
		return ownerName;
	}
	public String getOwnerLicenseNumber() {
		return ownerLicenseNumber;
	}
	public String getOwnerLicenseType() {
		return ownerLicenseType;
	}
	public void setOwnerId(String ownerId) {
		this.ownerId =ownerId;
	}
	public void setStaffId(String staffId) {
		this.staffId =staffId;
	}
	public void setOwnerName(String name) {
		ownerName =name;
	}
	public void setOwnerLicenseNumber(String number) {
		ownerLicenseNumber =number;
	}
	public void setOwnerLicenseType(String type) {
		ownerLicenseType =type;
	}
	public boolean parseFromString(String hexStr)
	{
		if(hexStr == null){
			return false;
		}
		int nLen = hexStr.length();
		if(nLen < 110){
			return false;
		}
		if(!hexStr.substring(nLen - 4, nLen).equals("9000")){
			return false;
		}
		// The whole string, status word included, is converted, so a byte offset here is the hex
		// offset divided by two (byte 2 starts at character 4).
		byte[] bins = MyUtil.hexToBin(hexStr);
		ownerName = MyUtil.byteToString(bins, 2, 20);
		ownerLicenseNumber = MyUtil.byteToString(bins, 22, 32);
		ownerId = hexStr.substring(0, 2);
		staffId = hexStr.substring(2, 4);
		ownerLicenseType = hexStr.substring(108, 110);
		return true;
	}

}
