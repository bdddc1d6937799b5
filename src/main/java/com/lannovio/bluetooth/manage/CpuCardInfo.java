/*
 * Plain holder for card and vehicle details that ReadCardInfo fills, with public fields and no
 * validation.
 */
package com.lannovio.bluetooth.manage;

public class CpuCardInfo {
	/**
	 * 发行商标识
	 */
	public String Provider;
	/**
	 * 卡片类型
	 */
	public String CardType;
	/**
	 * 卡片版本号
	 */
	public String CardVersion;
	/**
	 * 用户卡 号
	 */
	public String CardID;
	/**
	 * 有效日期开始日期(YYYYMMDD)
	 */
	public String SignedDate;
	/**
	 * 有效日期结束日期(YYYYMMDD)
	 */
	public String ExpiredDate;
	/**
	 * 车牌号码
	 */
	public String LicencePlateNumber;
	/**
	 * 用户类型
	 */
	public String UserType;
	/**
	 * 车牌颜色
	 */
	public String PlateColor;
	/**
	 * 车辆品牌型号(类型)
	 */
	public String VehicleModel;
	/**
	 * 卡池余额
	 */
	public String Balance;
	/**
	 * 卡初始金额
	 */
	public int Money;
	/**
	 * OBU 唯一编号
	 */
	public String Uid;

	public boolean CpuCard;

	/**
	 * Sets every text field to an empty string, Money to 0 and CpuCard to true, so a reused object
	 * keeps no data from an earlier read.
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
