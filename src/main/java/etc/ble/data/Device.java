/*
 * Holds one Bluetooth device found by a scan: its name, its address and its signal strength as an
 * int rssi, each with a getter and a setter.
 */
package etc.ble.data;

// 扫描到的蓝牙设备
public class Device {
	private String deviceName;
	private String address;
	private int rssi;

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}
}
