/*
 * Public-field holder for OBU VST data. The constructor sets up a 4-byte ID and a 7-byte
 * configuration buffer and leaves the file arrays null for callers to fill.
 */
package etc.obu.data;

public class ObuVstInformation {
	public byte[] obuId; //OBU设备ID
	public int dataStatus;
	public byte profile;
	public byte applicationlist;
	public byte didOptional;
	public byte did;
	public byte indicator;
	public byte[] sysInfoFile;
	public byte[] obuConfiguration;
	public byte[] cardInfoFile;
	public byte[] vstData;
	public ObuVstInformation(){
		obuId = new byte[4];
		obuConfiguration = new byte[7];
		dataStatus = 0;
		vstData = null;
		sysInfoFile = null;
		cardInfoFile = null;
	}
}
