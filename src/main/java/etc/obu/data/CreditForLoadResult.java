/*
 * Holds seven string values as a plain holder with paired creditGet and creditSet accessors;
 * nothing is parsed or checked here.
 */
package etc.obu.data;

public class CreditForLoadResult {

	/**
	 * Every value starts as null, unlike the empty-string defaults of the card record classes, so
	 * readers must handle null for any value not yet set.
	 */
	private String sOldMoney    = null;
	private String sPaySerial   = null;
	private String sKeyVersion  = null;
	private String sSuanfaId    = null;
	private String sRand        = null;
	private String sMac1        = null;
	private String sTAC         = null;

	public String creditGetOldMoney(){
		return sOldMoney;
	}
	public String creditGetPaySerial(){
		return sPaySerial;
	}

	public String creditGetKeyVersion(){
		return sKeyVersion;
	}
	public String creditGetSuanfaId(){
		return sSuanfaId;
	}
	public String creditGetRand(){
		return sRand;
	}
	public String creditGetMac1(){
		return sMac1;
	}
	public String creditGetTac(){
		return sTAC;
	}

	public void creditSetOldMoney(String value){
		sOldMoney = value;
	}
	public void creditSetPaySerial(String value){
		sPaySerial = value;
	}

	public void creditSetKeyVersion(String value){
		sKeyVersion = value;
	}
	public void creditSetSuanfaId(String value){
		sSuanfaId = value;
	}
	public void creditSetRand(String value){
		sRand = value;
	}
	public void creditSetMac1(String value){
		sMac1 = value;
	}
	public void creditSetTac(String value){
		sTAC = value;
	}

}
