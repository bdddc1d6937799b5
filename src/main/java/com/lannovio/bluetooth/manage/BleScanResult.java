/*
 * Collects Bluetooth devices seen during a scan, one entry per address. It filters them by name
 * prefix against a table of prefixes enabled by a bitmask. addDevice records or refreshes entries,
 * and isJYJLDevice tests a single device. getJYJLDeviceList copies the matching entries into the
 * caller's list, strongest signal first.
 */
package com.lannovio.bluetooth.manage;

import com.android.util.MyUtil;
import android.bluetooth.BluetoothDevice;

import etc.ble.data.Device;

import java.util.ArrayList;
import java.util.List;

public class BleScanResult {

	List<Device> deviceList;
	
	/**
	 * Slot 7 stays null; the constructor and setScanDevice both leave mask bit 7 clear, so that
	 * slot is never compared.
	 */
	String scanDeviceName[] = null;
	/**
	 * Bit i enables prefix slot i, so 0x7f enables slots 0 to 6; a value of 0 accepts any
	 * non-empty name.
	 */
	int scanDeviceFlag = 0;
	
	public BleScanResult() {
		deviceList = new ArrayList<Device>();
		scanDeviceName = new String[8];

		scanDeviceName[0] = "LANNOVIO";
		scanDeviceName[1] = "JY";
		scanDeviceName[2] = "GV_Q1";
		scanDeviceName[3] = "GANX-100/01";
		scanDeviceName[4] = "GV__BT_WX";
		scanDeviceName[5] = "SD_BT_WX";
		scanDeviceName[6] = "GV_BT_BOX";
		
		scanDeviceFlag = 0x7f;
	}
	
	
    /**
     * Replaces slot 0 and sets the mask to 0x01, so afterwards only this prefix matches.
     */
    public void setScanDevice(String devicename) {
    	scanDeviceName[0] = devicename;
    	scanDeviceFlag = 0x01;
    }
    
    private boolean findScanDevice(String name) {
    	
    	String pname;
    	int value = 0x00;

    	if((name == null) ||( name == "")) {
    		return false;
    	}
    	
    	if(scanDeviceFlag == 0x00) {     /* 扫描所有设备 */
    		return true;
    	}
    	
    	for(int i = 0; i < 8; i++) {
    		
    		value = (1 << i) & 0xff;
    		
    		// The mask is tested before the slot is read, so disabled slots are skipped, and a
    		// name shorter than the prefix cannot match.
    		if(((scanDeviceFlag & value) == value)
    		&& (name.length() >= scanDeviceName[i].length())) {
    			
    			pname = name.substring(0, scanDeviceName[i].length());
    			if(scanDeviceName[i].equals(pname) == true) {
    				return true;
    			}
    		}
    	}
    	
    	return false;
    }
    
	public void clear() {
		deviceList.clear();	// 已设备列表清空
	}
	private int getCount() {
		return deviceList.size();
	}
	private Device getItem(int position) {
		if (position >= deviceList.size()) return null;

		return deviceList.get(position);
	}

	public List<Device> getAllDeviceList() {
		return deviceList;
	}
	
	public boolean isJYJLDevice(BluetoothDevice device) {
		if(device == null) {
			return false;
		}
		if(findScanDevice(device.getName()) == true) {
			return true;
		}
		return false;
	}
	
	/**
	 * Matches are appended; resultList is not cleared first, and false means nothing was added.
	 */
	public boolean getJYJLDeviceList(List<Device> resultList) {
		int num = 0;
		int count;
		Device newDevice;
		
		if(resultList == null) return false;

		count = getCount();
		if(count == 0) return false;
		
		// A single entry is copied straight after the name check, without the RSSI ranking.
		if(count == 1) {
			Device device = getItem(0);
			if (findScanDevice(device.getDeviceName()) == true) {
				newDevice = new Device();
				newDevice.setDeviceName(device.getDeviceName());
				newDevice.setAddress(device.getAddress());
				newDevice.setRssi(device.getRssi());
				resultList.add(newDevice);

				MyUtil.writeLog("getJYJLDeviceList0: num = " + resultList.size());
				return true;
			}
			else {
				return false;
			}
		}

		// One byte per entry: nameless or non-matching entries get -128, which the ranking loop
		// treats as already taken.
		byte[] rssi = new byte[count];
		
		int index = 0;
		for (Device e : deviceList) {
			if(e.getDeviceName() == null) {
				rssi[index++] = -128;
			}
			else if(findScanDevice(e.getDeviceName()) == true) {
				rssi[index++] = (byte)e.getRssi();
				num++;
			} 
			else {
				rssi[index++] = -128;
			}
		}
		
		if(num == 0) {
			return false;
		}
		
		byte max_value = 0;
		int max_point = 0;
		
		// Each pass picks the largest remaining value, marks it -128, and stops once only -128 is
		// left; for {-70, -128, -50} it adds index 2, then index 0, then stops.
		for(int i = 0; i < count; i++) {
			max_value = rssi[i];
			max_point = i;
			for(int j = 0; j < count; j++) {
				if(rssi[j] > max_value) {
					max_value = rssi[j];
					max_point = j;
				}
			}
			rssi[max_point] = -128;
			if(max_value == -128) {
				break;
			}
			
			Device device = getItem(max_point);
			newDevice = new Device();
			newDevice.setDeviceName(device.getDeviceName());
			newDevice.setAddress(device.getAddress());
			newDevice.setRssi(device.getRssi());
			resultList.add(newDevice);
		}
		
		MyUtil.writeLog("getJYJLDeviceList1: num = " + resultList.size());
		return true;
	}
	

	public void addDevice(BluetoothDevice device, int rssi) {

		boolean deviceFound = false;

		// A known address only has its RSSI refreshed; an unseen device with no name is not added.
		for (Device listDev : deviceList) {
			if(listDev.getAddress().equals(device.getAddress())) {
				listDev.setRssi(rssi);
				deviceFound = true;
				break;
			}
		}
 
		if (!deviceFound) {
			Device menuDevice = new Device();
			if(device.getName() == null) return;
			menuDevice.setDeviceName(device.getName());
			menuDevice.setAddress(device.getAddress());
			menuDevice.setRssi(rssi);
			deviceList.add(menuDevice);
		}
	}

}
