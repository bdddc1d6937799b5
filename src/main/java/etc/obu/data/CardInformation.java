/*
 * Carries the details of one card, filled from a raw 43-byte block by setCardInfo, through
 * individual setters, or rebuilt from an Android Parcel. setCardInfo keeps a private copy of the
 * block, which getxsCardInfo later converts back as a whole, and cuts the named fields from fixed
 * offsets. The Parcel path carries the eleven strings and two ints only, so bOK and the raw block
 * are lost: an object rebuilt from a Parcel has bOK false and getxsCardInfo returns null. Balances
 * and cardStatus never come from the raw block and must be set separately.
 */
package etc.obu.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.util.MyUtil;

public class CardInformation implements Parcelable {
	/**
	 * Status flag kept only in memory: set by setStatus, reset by init, and not written to a
	 * Parcel.
	 */
	private boolean bOK;
	/**
	 * Copy of the first 43 bytes given to setCardInfo; null until a long enough block is accepted.
	 */
	private byte[] CardInfo;
	private String cardId; //1
	private String cardType;//2
	private String cardVersion;//3
	private String provider;//4
	private String signedDate;//5
	private String expiredDate;//6
	private String vehicleNumber;//7 vehplate
	private String userType;//8
	private String plateColor;//9
	private String vehicleModel;//10
	private String balanceString;//11
	private int balanceInt;//12
	private int cardStatus;//13
	
	public CardInformation() {
		init();
	}
	/**
	 * Resets every field except cardStatus to false, null, empty or zero; cardStatus keeps the int
	 * default of 0 on a new object.
	 */
	private void init() {
		bOK = false;
		CardInfo = null;
		cardId = "";
		cardType = "";
		cardVersion = "";
		provider =  "";
		signedDate =  "";
		expiredDate =  "";
		vehicleNumber =  "";
		userType =  "";
		plateColor =  "";
		vehicleModel =  "";
		balanceString = "";
		balanceInt = 0;
	}
	public void setStatus(boolean value) {
		bOK = value;
	}
	public boolean getStatus() {
		return bOK;
	}

	/**
	 * Reads values in exactly the order writeToParcel writes them; a change to one side must be
	 * mirrored in the other or every later field shifts. init is not called here.
	 */
	public CardInformation(Parcel parcel) {
		cardId = parcel.readString();
		cardType = parcel.readString();
		cardVersion = parcel.readString();
		provider = parcel.readString();
		signedDate = parcel.readString();
		expiredDate = parcel.readString();
		vehicleNumber = parcel.readString();
		userType = parcel.readString();
		plateColor = parcel.readString();
		vehicleModel = parcel.readString();;
		balanceString = parcel.readString();
		balanceInt = parcel.readInt();
		cardStatus = parcel.readInt();
	}
	public String CardInfoString(){
		String strRet = "---cardinfo---";
		strRet += "\r\ncardId = "+cardId;
		strRet += "\r\ncardType = "+cardType;
		strRet += "\r\ncardVersion = "+cardVersion;
		strRet += "\r\nprovider = "+provider;
		strRet += "\r\nsignedDate = "+signedDate;
		strRet += "\r\nexpiredDate = "+expiredDate;
		strRet += "\r\nvehicleNumber = "+vehicleNumber;
		strRet += "\r\nuserType = "+userType;
		strRet += "\r\nplateColor = "+plateColor;
		strRet += "\r\nvehicleModel = "+vehicleModel;
		strRet += "\r\nbalance = "+balanceString;
		strRet += "\r\nbalanceInt = "+balanceInt;
		strRet += "\r\ncardStatus = "+cardStatus;
		
		return strRet;
	}
	/**
	 * Inputs that are null or shorter than 43 bytes are ignored and leave every field as it was;
	 * bytes past the 43rd are not read.
	 */
	public void setCardInfo(byte[] cardInfo)
	{
		if(cardInfo == null){return;}
		if(cardInfo.length < 43){return;}
		int nIdx = 0;
		// A fresh array is allocated on each call, so the stored copy does not follow later
		// changes to the caller's array.
		CardInfo = new byte[43];
		System.arraycopy(cardInfo, 0, CardInfo, 0, 43);
		// Layout by byte offset: provider 0-7, cardType 8, cardVersion 9, cardId 10-19, signedDate
		// 20-23, expiredDate 24-27, vehicleNumber 28-39, userType 40, plateColor 41, vehicleModel
		// 42, which uses all 43 bytes. provider and vehicleNumber go through MyUtil.byteToString,
		// the rest through MyUtil.binToHex.
		provider = MyUtil.byteToString(cardInfo, nIdx, 8);
		nIdx+=8;
		cardType = MyUtil.binToHex(cardInfo, nIdx, 1);
		nIdx+=1;
		cardVersion = MyUtil.binToHex(cardInfo, nIdx, 1);
		nIdx+=1;
		cardId = MyUtil.binToHex(cardInfo, nIdx, 10);
		nIdx+=10;
		signedDate = MyUtil.binToHex(cardInfo, nIdx, 4);
		nIdx+=4;
		expiredDate = MyUtil.binToHex(cardInfo, nIdx, 4);
		nIdx+=4;
		vehicleNumber = MyUtil.byteToString(cardInfo, nIdx, 12);
		nIdx+=12;
		
		userType = MyUtil.binToHex(cardInfo, nIdx, 1);
		nIdx+=1;
		plateColor = MyUtil.binToHex(cardInfo, nIdx, 1);
		nIdx+=1;
		vehicleModel = MyUtil.binToHex(cardInfo, nIdx, 1);
	}
	/**
	 * Returns null when no block was accepted, otherwise converts the whole stored 43-byte copy
	 * with MyUtil.binToHex.
	 */
	public String getxsCardInfo() {
		if(CardInfo ==  null){
			return null;
		}
		return MyUtil.binToHex(CardInfo, 0, 43);
	}
	public String getCardId(){
		return cardId;
	}
	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public int getCardStatus() {
		return cardStatus;
	}
	public void setCardStatus(int cardStatus) {
		this.cardStatus = cardStatus;
	}

	public String getProvider() {
		return provider;
	}
	public void setProvider(String provider) {
		this.provider = provider;
	}
	public String getSignedDate() {
		return signedDate;
	}
	public void setSignedDate(String signedDate) {
		this.signedDate = signedDate;
	}
	public String getExpiredDate() {
		return expiredDate;
	}
	public void setExpiredDate(String expiredDate) {
		this.expiredDate = expiredDate;
	}
	public String getUserType() {
		return userType;
	}
	public void setUserType(String userType) {
		this.userType = userType;
	}
	public String getPlateColor() {
		return plateColor;
	}
	public void setPlateColor(String plateColor) {
		this.plateColor = plateColor;
	}
	public String getVehicleNumber() {
		return vehicleNumber;
	}
	public void setVehicleNumber(String vehicleNumber) {
		this.vehicleNumber = vehicleNumber;
	}
	public String getVehicleModel() {
		return vehicleModel;
	}
	public void setVehicleModel(String vehicleModel) {
		this.vehicleModel = vehicleModel;
	}

	public void setCardVersion(String cardVersion) {
		this.cardVersion = cardVersion;
	}
	public String getCardVersion() {
		return cardVersion;
	}
	/**
	 * Returns balanceInt, which only setBalance or a Parcel sets; balanceString is a separate
	 * field and the two are not kept in step.
	 */
	public int getBalance() {
		return balanceInt;
	}

	public void setBalance(int balance) {
		this.balanceInt = balance;
	}
	public String getBalanceString() {
		return balanceString;
	}

	public void setBalanceString(String balanceString) {
		this.balanceString = balanceString;
	}

	/**
	 * No file descriptors are written, so 0 is returned.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(cardId);
		dest.writeString(cardType);
		dest.writeString(cardVersion);
		dest.writeString(provider);
		dest.writeString(signedDate);
		dest.writeString(expiredDate);
		dest.writeString(vehicleNumber);
		dest.writeString(userType);
		dest.writeString(plateColor);
		dest.writeString(vehicleModel);;
		dest.writeString(balanceString);
		dest.writeInt(balanceInt);
		dest.writeInt(cardStatus);
	}
    /**
     * Creator required by the Parcelable contract; createFromParcel delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<CardInformation> CREATOR = new Parcelable.Creator<CardInformation>() {

		@Override
		public CardInformation createFromParcel(Parcel source) {
			return new CardInformation(source);
		}

		@Override
		public CardInformation[] newArray(int size) {
			return new CardInformation[size];
		}
	};
}
