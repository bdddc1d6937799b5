/*
 * Connects the DsrcApi card calls to the etc.obu.data result objects, returning -1 when input or
 * the reply is missing and 0 otherwise for the credit calls. Reading a card fills a fresh
 * CpuCardInfo and copies it field by field into the caller's CardInformation. A credit load uses
 * two calls: loadCreditGetMac1 splits the card's reply into fields, and loadCreditWriteCard passes
 * the date and MAC2 data and stores the reply as the TAC.
 */
package com.lannovio.etc.manage;

import etc.obu.data.CardInformation;
import etc.obu.data.CreditForLoadResult;
import etc.obu.util.XData;
import etc.obu.util.XTimer;

public class InterfaceApi {
	/**
	 * Any exception is printed and swallowed, so fields after the failing step stay unset while
	 * the caller still gets status 0.
	 */
	private static void parseCardInformation(CpuCardInfo _cpuCardInfo,
			CardInformation _cardInformation) {
		try {
			_cardInformation.setCardId(_cpuCardInfo.CardID);
			_cardInformation.setBalance(_cpuCardInfo.Money);
			_cardInformation.setBalanceString(_cpuCardInfo.Balance);

			_cardInformation.setCardType(_cpuCardInfo.CardType);
			_cardInformation.setCardVersion(_cpuCardInfo.CardVersion);

			_cardInformation.setProvider(_cpuCardInfo.Provider);

			// 当前日期在有效期内为正常状态（0），否则为 1
			String sDate = XTimer.datetimeString("yyyyMMdd");
			int nDate = XData.str_to_int(sDate);
			// A yyyyMMdd string read as an integer sorts like the calendar, so comparing integers
			// checks the date range, with both ends included.
			if (nDate >= XData.str_to_int(_cpuCardInfo.SignedDate)
					&& nDate <= XData.str_to_int(_cpuCardInfo.ExpiredDate))
				_cardInformation.setCardStatus(0);
			else
				_cardInformation.setCardStatus(1);
			_cardInformation.setSignedDate(_cpuCardInfo.SignedDate);

			_cardInformation.setExpiredDate(_cpuCardInfo.ExpiredDate);

			_cardInformation.setVehicleNumber(_cpuCardInfo.LicencePlateNumber);

			_cardInformation.setUserType(_cpuCardInfo.UserType);

			_cardInformation.setPlateColor(_cpuCardInfo.PlateColor);

			_cardInformation.setVehicleModel(_cpuCardInfo.VehicleModel);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static int getCardInformation(CardInformation _cardInformation) {
		if (_cardInformation == null)
			return -1;

		int nStatus;
		CpuCardInfo cardInfo = new CpuCardInfo();
		nStatus = DsrcApi.ReadCpuCard(cardInfo);
		// The read status is returned unchanged, and a non-zero status leaves _cardInformation
		// untouched.
		if (nStatus == 0) {
			parseCardInformation(cardInfo, _cardInformation);
		}
		return nStatus;
	}

	public static int loadCreditGetMac1(int credit, String terminalNo,
			String pinCode, String procType, String keyIndex,
			CreditForLoadResult creditForLoadResult) {
		String sResult = DsrcApi
				.loadCreditGetMac1(credit, terminalNo, pinCode, procType, keyIndex);

		// A non-empty reply shorter than 32 characters makes substring throw.
		if (sResult == null || sResult.length() == 0) {
			return -1;
		}

		// 旧余额(8) + 交易序号(4) + 密钥版本(2) + 算法标识(2) + 随机数(8) + MAC1(8)
		creditForLoadResult.creditSetOldMoney(sResult.substring(0, 8));
		creditForLoadResult.creditSetPaySerial(sResult.substring(8, 12));
		creditForLoadResult.creditSetKeyVersion(sResult.substring(12, 14));
		creditForLoadResult.creditSetSuanfaId(sResult.substring(14, 16));
		creditForLoadResult.creditSetRand(sResult.substring(16, 24));
		creditForLoadResult.creditSetMac1(sResult.substring(24, 32));
		return 0;
	}

	public static int loadCreditWriteCard(String sDateMac2,
			CreditForLoadResult creditForLoadResult) {
		if (sDateMac2 == null || sDateMac2.length() == 0)
			return -1;

		String sResult = DsrcApi.loadCreditWriteCard(sDateMac2);
		if (sResult == null || sResult.length() == 0) {
			return -1;
		}
		// The whole reply is kept as the TAC without any slicing.
		creditForLoadResult.creditSetTac(sResult);

		return 0;
	}
}
