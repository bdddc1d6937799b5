/*
 * Static helpers for string checks, number and money formatting, simple key lookups in URL and
 * flat JSON text, random digit strings and GBK decoding. Most methods catch any exception and fall
 * back to a default such as 0, "", "0.00" or the input, so errors do not reach the caller.
 */
package etc.obu.util;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class XData {
	
	private static final String TAG = "DataFormatter";
	/**
	 * One generator shared by both random digit helpers.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	
	//字符串是否有效,非空
	public static boolean strValid(String str)
	{
		if (str==null)
		{
			return false;
		}
		if (str.length()==0)
		{
			return false;
		}
		return true;
	}
	
	//string 转int,如果str为空,返回0
	public static int str_to_int(String str)
	{
		if (str==null)
		{
			return 0;
		}
		if (str.length()==0)
		{
			return 0;
		}
		// Non-numeric or out-of-range text such as "12a" leaves 0, because the parse exception is
		// swallowed.
		int i=0;
		try 
		{
			i = Integer.parseInt(str);
		}
		catch(Exception e) {}
		return i;
	}
	
	//int 转 string,如果出错,返回""
	public static String int_to_str(int i)
	{
		String str="";
		try 
		{
			str = i+"";
		}
		catch(Exception e) {}
		return str;
	}
	
	//转换一个数字字符串,两位小数显示,类型1,如果出错，返回0.00
	public static String stringMoneyFormatYuan(String str)
	{
		String sd="0.00";	//默认0.00
		if (!strValid(str))
		{
			return sd;
		}
		
		try 
		{
			double d=Double.parseDouble(str);	//字符串转元,double
			// The "0.00" pattern always gives two decimals and a leading zero, so "0.5" becomes
			// "0.50"; DecimalFormat rounds half-even by default.
			DecimalFormat df=new DecimalFormat("0.00");
			sd=df.format(d);					//double转字符串
		}catch(Exception e){}
		return sd; //0.00格式
	}
	
	//转换一个数字,两位小数显示,类型2, 返回0.00
	public static String stringMoneyFormatYuan(double money)
	{
		String sd="0.00";	
		try 
		{
			DecimalFormat df=new DecimalFormat("0.00");
			sd=df.format(money);
		}catch(Exception e){}
		return sd; //0.00格式
	}	
	
	//钱格式,分转元,类型1:整形
	public static String stringMoneyCentToYuan(int cent)
	{
		String sd="0.00";	//默认0.00
		try 
		{
			// Dividing by 100.0 keeps the fraction, so 1234 gives "12.34" and -5 gives "-0.05".
			double d=cent/100.0;
			DecimalFormat df=new DecimalFormat("0.00");
			sd=df.format(d);
		}catch(Exception e){}
		return sd; //0.00格式
	}
	
	//钱格式,分转元,类型2:数字的字符串
	public static String stringMoneyCentToYuan(String str)
	{
		String sd="0.00";	//默认0.00
		if (!strValid(str))
		{
			return sd;
		}
		try 
		{
			// Text that is not an integer, such as "12.5", returns "0.00".
			int nCent=Integer.parseInt(str);
			double d=nCent/100.0;
			DecimalFormat df=new DecimalFormat("0.00");
			sd=df.format(d);
		}catch(Exception e){}
		return sd; //0.00格式
	}
	
	//钱格式,分为单位
	public static String stringMoneyCentString(int cent)
	{
		String s="";
		try
		{
			s = cent+"";
		}catch(Exception e){}
		return s;
	}
	
	//钱格式,元转分
	public static int stringMoneyYuanToCent(String yuan)
	{
		int nCent = 0;
		try
		{
			double d = Double.parseDouble(yuan);
			// Rounding absorbs binary error in d*100, so "12.34" gives 1234; null or non-numeric
			// input gives 0.
			nCent = (int) Math.round(d*100);
		}catch(Exception e){}
		return nCent;
	}
	
	
	//url中搜索指定key的值
	public static String urlFindValueByKey(String url, String keyName)
	{
		/*
		 * ?后的是url参数,用&隔开
		 */
		String keyValue="";
		try
		{
			// Without a '?', indexOf returns -1, so the whole string is taken as parameters. For
			// "a?x=1&y=2" and key "y" the result is "2".
			String str=url.substring( url.indexOf("?")+1, url.length() );	//截取url参数
			String[] keyvalues=str.split("&");
			
			for(int i=0; i< keyvalues.length; i++)
			{
				// A pair with no '=' throws and ends the search with "", even if a later pair
				// would match.
				String[] keyvalue = keyvalues[i].split("=");
				String key    = keyvalue[0];
				String value = keyvalue[1]; 
				if (key.equals(keyName))
				{
					keyValue = value;
					break;
				}
			}
		}catch(Exception e){}
		return keyValue;
	}
	
	//json中搜索指定key的值
	public static String jsonFindValueByKey(String data, String keyName)
	{
		/*
		 * {"a":2,"b":0,"c":"bc","d":"ce"}
		 * 花括号内键值对是参数, 去掉花括号,逗号隔开
		 */
		String keyValue="";
		try
		{
			// Quotes and braces are stripped before splitting, so for the sample above key "c"
			// yields "bc"; a value holding ',' or ':' is cut at that character.
			data=data.replace("\"", "");
			data=data.replace("{", "");
			data=data.replace("}", "");
			String[] keyvalues=data.split(",");
			
			for(int i=0; i< keyvalues.length; i++)
			{
				String[] keyvalue = keyvalues[i].split(":");
				String key    = keyvalue[0];
				String value = keyvalue[1]; 
				if (key.equals(keyName))
				{
					keyValue = value;
					break;
				}
			}
		}catch(Exception e){}
		
		return keyValue;
	}
	
	//从JSONObject中读取string,传入键名
	public static String jsonGetString(JSONObject joJsonObject, String key)
	{
		String value="";
        try {
        	
        	// A missing key gives "" instead of an exception.
        	if (joJsonObject.has(key))
        	{
        		value = joJsonObject.getString(key);
        	}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
        if (value==null)
        {
        	value="";
        }
		return value;
	}

	//历史交易记录,输入日期转年月日时分格式,2012-01-01 14:28:20
	public static String historyDateFormat(String s)
	{
		try 
		{
			// "2012-01-01T14:28:20+0800" becomes "2012-01-01 14:28:20", and null input comes back
			// as null.
			s=s.replace("T", " ");	//替换
			s=s.replace("+0800", "");
		}
		catch(Exception e)
		{
		}
		return s;		
	}
	
	public static String stringFillRight(String s, int sLen)
	{
		try 
		{
			// ("12", 5) gives "12000" and (null, 2) gives "00"; text already sLen or longer comes
			// back unchanged, and so does null with sLen 0.
			int l = 0;
			if (s==null)
			{
				l =0;
			}
			else
			{
				l = s.length();
			}
			StringBuffer sb = null;
			// 右侧补"0",直到长度达到sLen
			while(l<sLen)
			{
				sb = new StringBuffer();
				sb.append(s==null ? "" : s).append("0");
				s = sb.toString();
				l = s.length();
			}
			return s;
		}
		catch(Exception e)
		{
		}
		return s;	
		
	}
	
	public static byte[] getRadomBytes(int byteslen)
	{
		//--- 填入rad4, rad5
		byte[] rads = new byte[byteslen];
		for (int i=0; i<byteslen; i++)
		{
			// Each byte is the first byte of a one-digit string, so the values are the characters
			// '0' to '9' and not the full byte range.
			String sData = String.valueOf(RANDOM.nextInt(10));
			rads[i] = sData.getBytes()[0];
		}
		return rads;
	}
	
	public static String getRadomString(int byteslen)
	{
		//--- 填入rad4, rad5
		byte[] rads = new byte[byteslen];
		for (int i=0; i<byteslen; i++)
		{
			String sData = String.valueOf(RANDOM.nextInt(10));
			rads[i] = sData.getBytes()[0];
		}
		
		// The bytes are ASCII digits, so the result is a digit string of byteslen characters, such
		// as "0381" for 4.
		String s = "0";
		try 
		{
			s = new String(rads,"UTF-8");
		} catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		return s;
	}
	
	public static boolean isMobileNo(String strInput)
	{
		if (strInput==null)
		{
			return false;
		}
		
		// A byte count that differs from the char count in the default charset means multi-byte
		// characters. After that only a length of 8 to 12 is checked, not that the characters are
		// digits.
		if (strInput.getBytes().length!=strInput.length())
		{//字符串有中文
			return false;
		}
		
		if (strInput.getBytes().length<8 || strInput.getBytes().length>12)
		{//非手机号
			return false;
		}
		return true;
	}
	
	public static boolean isSmsCode(String strInput)
	{
		if (strInput==null)
		{
			return false;
		}
		
		// Checks only that the default-charset byte length is exactly 6.
		if (strInput.getBytes().length!=6)
		{
			return false;
		}

		return true;
	}
	

	public static String gbk2Unicode(String isn) 
	{
		try 
		{
			// Each pair of hex characters becomes one byte, and the bytes are then decoded as GBK.
			// Odd length or a non-hex pair throws, and the input is returned as is.
			byte[] isnbytes = new byte[(isn.length())/2];
			int j=0;
			for(int i=0;i<isn.length();i=i+2)
			{
				isnbytes[j] = Integer.decode("0X"+isn.substring(i,i+2)).byteValue();
				j++;
			}
			return new String(isnbytes,"gbk");
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
			return isn;
		}
	}

}
