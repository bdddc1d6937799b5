/*
 * Wraps BleApi card reads and a two-step credit load, copying raw results into caller-supplied
 * CardInformation and CreditForLoadResult objects. getCardInformation reads the card and maps its
 * fields only when BleApi returns 0, deriving a status from today's date. A load runs
 * loadCreditGetMac1 first, which slices a 32-character response into six fields. It then runs
 * loadCreditWriteCard with the sDateMac2 string, which stores the returned TAC. The credit methods
 * return 0 or -1; getCardInformation returns -1 for a null target and otherwise BleApi's own code.
 */
package com.lannovio.bluetooth.manage;

import etc.obu.data.CardInformation;
import etc.obu.data.CreditForLoadResult;
import etc.obu.util.XData;
import etc.obu.util.XTimer;

/*
 *  定义库接口函数
 */

public class InterfaceApi {	
	private static void parseCardInformation(CpuCardInfo card,CardInformation cardInfo) {
		try {
			cardInfo.setCardId(card.CardID);
			cardInfo.setBalance(card.Money);
			cardInfo.setBalanceString(card.Balance);
			cardInfo.setCardType(card.CardType);
			cardInfo.setCardVersion(card.CardVersion);
			cardInfo.setProvider(card.Provider);
		
		
			String sDate = XTimer.datetimeString("yyyyMMdd");
			int date = XData.str_to_int(sDate);
			// yyyyMMdd strings turned into integers keep calendar order, because year, then month,
			// then day sit in falling place value. Both bounds are inclusive, so a card is valid
			// on its signed and expired days.
			if( ( date >= XData.str_to_int(card.SignedDate)) && (date <= XData.str_to_int(card.ExpiredDate)) ) {
				cardInfo.setCardStatus(0); //card status: OK
			} else {
				cardInfo.setCardStatus(1); //card status: Error
			}
			
			cardInfo.setSignedDate(card.SignedDate);
			cardInfo.setExpiredDate(card.ExpiredDate);
			
			cardInfo.setVehicleNumber(card.LicencePlateNumber);
			cardInfo.setUserType(card.UserType);
			cardInfo.setPlateColor(card.PlateColor);
			cardInfo.setVehicleModel(card.VehicleModel);		

		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public static int getCardInformation(CardInformation cardInfo) {
		if( cardInfo == null ) return -1;
		CpuCardInfo card = new CpuCardInfo();
		
		int result =  BleApi.ReadCpuCard(card);
		if( result == 0) {
			// parse the card information
			parseCardInformation(card,cardInfo);
		}
		
		return result;
	}	
	
	/*
	 * 充值步骤1: 获取MAC1
	 * 响应依次为: 旧余额, 交易序号, 密钥版本, 算法标识, 随机数, MAC1
	 * 返 回: 成功返回0, 失败返回-1
	 */	
	public static int loadCreditGetMac1(int credit,String terminalNo,String pinCode, String procType,String keyIndex,CreditForLoadResult creditResult) {
		String response = BleApi.loadCreditGetMac1(credit,terminalNo,pinCode,procType,keyIndex);
		// Characters past 32 are ignored. A null or shorter response returns -1 and leaves
		// creditResult untouched.
		if( response != null && response.length() >= 32) {
			creditResult.creditSetOldMoney(response.substring(0,8)); 
			creditResult.creditSetPaySerial(response.substring(8,12));
			creditResult.creditSetKeyVersion(response.substring(12,14));
			creditResult.creditSetSuanfaId(response.substring(14,16));
			creditResult.creditSetRand(response.substring(16,24));
			creditResult.creditSetMac1(response.substring(24,32));
			return 0;
		} else {
			return -1;
		}
	}

	/*
	 * 充值步骤2: 写卡并获取TAC
	 * 返 回: 成功返回0, 失败返回-1
	 */
	public static int loadCreditWriteCard(String sDateMac2,CreditForLoadResult creditResult) {
		// input parameters check
		if( sDateMac2 == null || sDateMac2.length() == 0) return -1;
		String sTAC = BleApi.loadCreditWriteCard(sDateMac2);
		if( sTAC != null && sTAC.length() != 0) {	
			creditResult.creditSetTac(sTAC); 		
			return 0;
		}		
		return -1;
	}
}
