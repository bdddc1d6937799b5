/*
 * Holds three public string fields, each null until a caller assigns it.
 */
package etc.obu.data;

public class DeviceInformation {
	public String Version;
	public String Battery;
	public String Sn;
}
