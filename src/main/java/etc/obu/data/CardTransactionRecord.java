/*
 * Parses one transaction record from a hex response into seven string fields and prints them with
 * getString. Most fields stay as hex text; overdrawLimit and transAmount are turned into decimal
 * number strings through MyUtil.bigBytesToInt.
 */
package etc.obu.data;

import com.android.util.MyUtil;

import java.io.Serializable;

public class CardTransactionRecord implements Serializable{
	private static final long serialVersionUID = 1L;
	private String onlineSn="";
	private String overdrawLimit="";
	private String transAmount="";
	private String transType="";
	private String terminalNo="";
	private String transDate="";
	private String transTime="";
	public boolean parseFromString(String hexStr)
	{
		if(hexStr == null){
			return false;
		}
		int nLen = hexStr.length();
		// Unlike the other record parsers, the status word is checked at the fixed characters 46
		// to 49, so anything after character 50 is ignored.
		if(nLen < 50){
			return false;
		}
		// status word follows the 23-byte record
		if(!hexStr.substring(46, 50).equals("9000")){
			return false;
		}
		// Widths in characters: onlineSn 4, overdrawLimit 6, transAmount 8, transType 2,
		// terminalNo 12, transDate 8, transTime 6, ending at 46 just before the status word.
		int nIdx=0;
		onlineSn = hexStr.substring(nIdx, nIdx+4);
		nIdx +=4;
		// The three-byte limit (characters 4 to 9) gets a leading 00 so that it fills the four
		// bytes that bigBytesToInt reads.
		byte[] bins = MyUtil.hexToBin("00"+hexStr.substring(nIdx, nIdx+6));
		overdrawLimit = MyUtil.bigBytesToInt(bins, 4)+"";
		nIdx +=6;
		bins = MyUtil.hexToBin(hexStr.substring(nIdx, nIdx+8));
		transAmount = MyUtil.bigBytesToInt(bins, 4)+"";
		nIdx +=8;
		transType =  hexStr.substring(nIdx, nIdx+2);
		nIdx +=2;
		terminalNo =  hexStr.substring(nIdx, nIdx+12);
		nIdx +=12;
		transDate = hexStr.substring(nIdx, nIdx+8);
		nIdx +=8;
		transTime = hexStr.substring(nIdx, nIdx+6);
		// A serial of FFFF makes the result false, but only after every field has been
		// overwritten, so the fields then hold that record's values even though false is returned.
		if(onlineSn.equals("FFFF")){return false;}
		return true;
	}
	public String getString()
	{
		String strRet="";
		strRet+="onlineSn="+onlineSn;
		strRet+="\r\noverdrawLimit="+overdrawLimit;
		strRet+="\r\ntransAmount="+transAmount;
		strRet+="\r\ntransType="+transType;
		strRet+="\r\nterminalNo="+terminalNo;
		strRet+="\r\ntransDate="+transDate;
		strRet+="\r\ntransTime="+transTime;
		return strRet;
	}
	public String getOnlineSn() {
		return onlineSn;
	}
	public String getOverdrawLimit() {
		return overdrawLimit;
	}
	public String getTransAmount() {
		return transAmount;
	}
	public String getTransType() {
		return transType;
	}
	public String getTerminalNo() {
		return terminalNo;
	}
	public String getTransDate() {
		return transDate;
	}
	public String getTransTime() {
		return transTime;
	}
	public void setOnlineSn(String onlineSn) {
		this.onlineSn =onlineSn;
	}
	public void setOverdrawLimit(String limit) {
		overdrawLimit = limit;
	}
	public void setTransAmount(String amount) {
		transAmount=amount;
	}
	public void setTransType(String type) {
		transType = type;
	}
	public void setTerminalNo(String tNo) {
		terminalNo = tNo;
	}
	public void setTransDate(String date) {
		transDate = date;
	}
	public void setTransTime(String time) {
		transTime=time;
	}

}
