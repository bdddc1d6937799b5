/*
 * Holds the fields read from one card as public strings, plus the balance as an int and a CPU-card
 * flag, for InterfaceApi to copy into a CardInformation.
 */
package com.lannovio.etc.manage;

public class CpuCardInfo {
	// 发卡方标识代码
	public String Provider;
	// 卡类型
	public String CardType;
    // 版本
	public String CardVersion;
    // 卡片序列码
	public String CardID;
    // 发卡时日期
	public String SignedDate;
    // 到期日期
	public String ExpiredDate;
    // 车牌号码
	public String LicencePlateNumber;
	// 用户类型
	public String UserType;
    // 车牌颜色
	public String PlateColor;
	// 车型
	public String VehicleModel;
    // 余额字符串
	public String Balance;
    // 余额
	public int Money;
	// 卡内部编号（UID）
	public String Uid;
	// CPU卡标志
	public boolean CpuCard;

	/**
	 * Sets every string to empty and Money to zero so nothing is left null, and sets the card to
	 * count as a CPU card by default.
	 */
	public void init() {
		Provider = "";
		CardType = "";
		CardVersion = "";
		CardID = "";
		SignedDate = "";
		ExpiredDate = "";
		LicencePlateNumber = "";
		UserType = "";
		PlateColor = "";
		VehicleModel = "";
		Balance = "";
		Money = 0;
		Uid = "";
		CpuCard = true;
	}
}
