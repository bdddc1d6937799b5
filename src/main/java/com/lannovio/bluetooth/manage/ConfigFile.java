/*
 * Keeps the bonded device's name, address and bond flag in static fields and saves them, with
 * BleApi.mAreaFlag, to a text file of lines like Device:[name]. getBondDeviceInfo,
 * getBondDeviceArea and setBondDeviceArea first reload the file through getBondDevice, which reads
 * the bracketed values in the order they are written. The setters overwrite the fields and rewrite
 * the whole file. The class also validates and increments 16-digit serial numbers and turns the
 * stored address into raw bytes.
 */
package com.lannovio.bluetooth.manage;

import com.android.util.MyUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.util.EncodingUtils;

public class ConfigFile {
	
	private static String configFile = "/mnt/sdcard/btcfg.txt";
 
	/**
	 * Defaults used until the file is loaded or a setter runs.
	 */
	private static String deviceName = "GV__BT_WX";
	private static String address = "84:DD:20:EB:B3:CF";
	private static boolean bBonded = false;

	private static String deviceSn = "4402154110000001";
    
    public static boolean judgeDeviceSn(String sn) {
    	
    	char ch;
    	String sIndex;
    	
    	System.out.println("judgeDeviceSn");
    	
    	// A valid serial is exactly 16 ASCII digits whose last six digits, read as a number, are
    	// not zero.
    	if(sn.length() != 16) {
    		return false;
    	}
    	
    	System.out.println("judgeDeviceSn");
    	for(int i = 0; i < 16; i++) {
    		ch = sn.charAt(i);
    		if((ch < '0') || (ch > '9')) {
    			System.out.println("judgeDeviceSn: ch = " + ch);
    			return false;
    		}
    	}
    	sIndex = sn.substring(10);
    	int num = Integer.valueOf(sIndex);
    	System.out.println("judgeDeviceSn: num = " + num);
    	if(num == 0) return false;
    	
    	return true;
    }

    public static String getDeviceSn(String sn) {
    	
    	char ch;
    	String sIndex;
    	
    	if(sn.length() != 16) {
    		return null;
    	}
    	
    	for(int i = 0; i < 16; i++) {
    		ch = sn.charAt(i);
    		if((ch < '0') || (ch > '9')) {
    			return null;
    		}
    	}
    	
    	// Increments the six-digit tail and keeps the total length: tail 000009 becomes 10, placed
    	// after the first 14 characters.
    	sIndex = sn.substring(10);
    	System.out.println("OldSn = " + sn);
    	int num = Integer.valueOf(sIndex) + 1;
    	sIndex = String.valueOf(num);
    	num = 16 - sIndex.length();
    	
    	String newSn = sn.substring(0, num) + sIndex;
    	System.out.println("newSn = " + newSn);

    	return newSn;
    }

    public static byte[] getMacAddr() {
    	
    	System.out.println("getMacAddr0 = " + address);
    
    	// Expects the form XX:XX:XX:XX:XX:XX and takes the two characters between separators,
    	// giving 12 hex characters and 6 bytes.
    	String macHex =
   			address.substring(0, 2) +
   			address.substring(3, 5) +
   			address.substring(6, 8) +
   			address.substring(9, 11) +
   			address.substring(12, 14) +
   			address.substring(15);
    	
    	System.out.println("getMacAddr1 = " + macHex);
    	
    	return MyUtil.hexToBin(macHex);
    }
    
    public static void writeFile(String fileName, String content){    
        
        try {    
  
           FileOutputStream fout = new FileOutputStream(fileName);    
  
           byte [] bytes = content.getBytes();    
  
           fout.write(bytes);    
  
           fout.flush();    
  
           fout.close();    
  
        } catch (IOException e) {    
  
           e.printStackTrace();    
  
        }    
  
     }    
     
    public static byte[] readBinFile(String fileName) {
        byte [] buffer = null;    
        
        File file = new File(fileName);
        if(!file.exists()) {
        	return null;
        }
        
        try {    
  
           FileInputStream fin = new FileInputStream(fileName);    
  
           int length;

           try {    
  
               // The buffer is sized from available() and filled in one read; if an I/O error
               // occurs first, the method returns null.
               length = fin.available();    
  
               buffer = new byte[length];    
  
               fin.read(buffer);        
  
               fin.close();    
  
           } catch (IOException e) {    
  
               e.printStackTrace();    
  
           }  
       } catch (FileNotFoundException e) {    
  
           e.printStackTrace();    
  
        }    
      
        return buffer;
    }    
    /**
     * Reads the file the same way as readBinFile, then decodes the bytes as UTF-8; returns null
     * when the file does not exist.
     */
    public static String readFile(String fileName) {
        byte [] buffer = null;    
        
        File file = new File(fileName);
        if(!file.exists()) {
        	return null;
        }
        
        try {    
  
           FileInputStream fin = new FileInputStream(fileName);    
  
           int length;   

           try {    
  
               length = fin.available();    
  
               buffer = new byte[length];    
  
               fin.read(buffer);        
  
               fin.close();    
  
           } catch (IOException e) {    
  
               e.printStackTrace();    
  
           }  
       } catch (FileNotFoundException e) {    
  
           e.printStackTrace();    
  
        }    
  
        return EncodingUtils.getString(buffer , "UTF-8");  
     } 
    
    /**
     * Scans from startIndex[0] for the next '[' and collects characters up to ']', then moves
     * startIndex[0] past the ']' so the next call finds the next value; from 0, "MAC:[AA]" yields
     * AA. Empty brackets or no '[' give null, and startIndex is left unchanged.
     */
    private static String getConfig(String text, int startIndex[]) {
    	char config[] = null;
    	int index = 0;
    	char ch;
    	boolean bFind = false;
    	
    	int i = startIndex[0];
    	int len = text.length() - startIndex[0];
    	if(len <= 0) return null;
    	
    	config = new char[len];
    	
    	System.out.println("str:" + text);
    	while(i < text.length()){    
    		ch = text.charAt(i);
    		if(ch == '['){
    			bFind = true;
    			index = 0;
    		}
    		else if(ch == ']') {
    			break;
    		}
    		if((bFind == true) && (ch != '[')) {
    			config[index++] = ch;
    		}
    		i++;
    	}
    	
    	if(index <= 0) {
    		return null;
    	}
    	startIndex[0] = i + 1;
    	
    	return new String(config, 0, index);
     } 
    
    private static void getBondDevice() {
    	
    	String text;
    	String config;
    	int index[] = new int[1];
 
    	text = readFile(configFile); 
    	if (text == null) {
    		// A missing file is replaced by one written with default values and area 0.
    		setBondDevice("LANNOVIO", "84:DD:20:EB:B3:CF", false, 0);
    		return;
    	}

    	index[0] = 0;
    	// The bond flag and area are reset before parsing, so a short file leaves them at false
    	// and 0, while name and address keep their previous values.
    	bBonded = false;
    	BleApi.mAreaFlag = 0; // 默认0为通用

        // Values must come in the order setBondDevice writes them: device, address, bond, area.
        config = getConfig(text, index);
        if (config == null) return;
        deviceName = config;
 
        config = getConfig(text, index);
        if (config == null) return;
        address = config;
        
        config = getConfig(text, index);
        if (config == null) return;
        if(config.equals("Y")) {
        	bBonded = true;
        }

        config = getConfig(text, index);
        if (config == null) return;
        if(config.equals("通用")) {
        	BleApi.mAreaFlag = 0; 			// 0通用
        }
        else if(config.equals("贵州")) {
        	BleApi.mAreaFlag = 1; 			// 1贵州
        }
        else if(config.equals("广东")) {
        	BleApi.mAreaFlag = 2; 			// 2广东
        }
        else if(config.equals("江西")) {
        	BleApi.mAreaFlag = 4;    		// 4江西
        }
        else {
        	// Any unrecognized area label maps to 3.
        	BleApi.mAreaFlag = 3;			// 3测试
        }
        
    }
    
    /**
     * A null name changes nothing; otherwise every field is updated and the whole file rewritten,
     * and any area other than 0, 1, 2 or 4 is written with the label that reads back as 3.
     */
    public static void setBondDevice(String name, String addr, boolean bond, int areaFlag) {
    	
    	if (name == null) return;
    	
    	deviceName = name;
    	address = addr;
    	bBonded = bond;
    	BleApi.mAreaFlag = (byte)areaFlag;

    	StringBuffer writeSB = new StringBuffer();
    	
    	writeSB.append("Device:[" + name + "]\r\n");  
    	writeSB.append("MAC:[" + addr + "]\r\n");
    	if(bond) {
    		writeSB.append("BOND:[Y]\r\n");
    	}
    	else {
    		writeSB.append("BOND:[N]\r\n");
    	}

    	if(areaFlag == 0) {
        	writeSB.append("Area:[通用]\r\n");
    	}
    	else if(areaFlag == 1) {
        	writeSB.append("Area:[贵州]\r\n");
    	}
    	else if(areaFlag == 2) {
        	writeSB.append("Area:[广东]\r\n");
    	}
    	else if(areaFlag == 4) {
        	writeSB.append("Area:[江西]\r\n");
    	}
    	else {
    		writeSB.append("Area:[测试]\r\n");
    	}
    	
    	writeFile(configFile, writeSB.toString());
    }
    
    /**
     * Keeps the current bond flag and area, replacing only the name and address.
     */
    public static void setBondDevice(String name, String addr) {
    	
    	if ((name == null) || (addr == null)) return;
    	
    	deviceName = name;
    	address = addr;

    	StringBuffer writeSB = new StringBuffer();
    	
    	writeSB.append("Device:[" + name + "]\r\n");  
    	writeSB.append("MAC:[" + addr + "]\r\n");
    	if(bBonded) {
    		writeSB.append("BOND:[Y]\r\n");
    	}
    	else {
    		writeSB.append("BOND:[N]\r\n");
    	}

    	if(BleApi.mAreaFlag == 0) {
        	writeSB.append("Area:[通用]\r\n");
    	}
    	else if(BleApi.mAreaFlag == 1) {
        	writeSB.append("Area:[贵州]\r\n");
    	}
    	else if(BleApi.mAreaFlag == 2) {
        	writeSB.append("Area:[广东]\r\n");
    	}
    	else if(BleApi.mAreaFlag == 4) {
        	writeSB.append("Area:[江西]\r\n");
    	}
    	else {
    		writeSB.append("Area:[测试]\r\n");
    	}
    	
    	writeFile(configFile, writeSB.toString());
    }

    public static boolean findBondDevice(String name, String addr) {
    	
    	// When not bonded, only the name must match, ignoring case; when bonded, the address must
    	// match too.
    	if((bBonded == false)
    	&& (deviceName.equalsIgnoreCase(name) == true)){
    		return true;
    	}
    	
    	if((bBonded == true)
   		&& (deviceName.equalsIgnoreCase(name) == true)
   		&& (address.equalsIgnoreCase(addr) == true)){
   			return true;
   		}
     	return false;
    }

    public static void setBondDeviceArea(int areaFlag) {
    	
    	// Reloads from disk first so the rewrite keeps the stored name, address and bond flag.
    	getBondDevice(); 
    	BleApi.mAreaFlag = (byte)areaFlag;
    	
    	setBondDevice(deviceName, address, bBonded, areaFlag);
    }
    
    /**
     * deviceInfo needs at least two slots; the return value is the bond flag.
     */
    public static boolean getBondDeviceInfo(String[] deviceInfo) {
    	
    	getBondDevice(); 
    	deviceInfo[0] = deviceName;
    	deviceInfo[1] = address;
    	return bBonded;
    }	
    public static int getBondDeviceArea() {
    	
    	getBondDevice();
    	return BleApi.mAreaFlag;
    }	
    /**
     * Compares against the address in memory without reloading the file.
     */
    public static boolean findBondDevice(String addr) {
    	
    	if(address.equalsIgnoreCase(addr) == true) {
    		return true;
    	}
    	
    	return false;
    }
}
