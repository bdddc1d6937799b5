/*
 * Holds an OBU's vehicle information. setVehInfo decodes a 59-byte record into strings and raw
 * codes, and getxsVehInfo packs the current fields back into the same layout as hex. Plate colour
 * and vehicle class are stored as numeric codes and turned into labels only when read, so their
 * getters return text while their setters take ints. bOK is a caller-managed flag.
 */
package etc.obu.data;

import com.android.util.MyUtil;

public class ObuVehicleInformation {
	private boolean bOK;
	private String LicencePlateNumber;
	/**
	 * Raw 16-bit colour code; getLicencePlateColor maps it to a label.
	 */
	private int LicencePlateColor;
	/**
	 * Raw class byte; getVehicleClass maps it to a label.
	 */
	private int VehicleClass;
	private String UserType;
	private String Length;
	private String Width;
	private String Height;
	private String Wheels;
	private String Axles;
	private String WheelBases;
	private String WeightLimits;
	private String SpecificInfomation;
	private String EngineNumber;
	
	public ObuVehicleInformation(){
		init();
	}
	
	private void init(){
		bOK = false;
		LicencePlateNumber = "";
		LicencePlateColor = 0;
		VehicleClass = 0;
		UserType = "";
		Length = "";
		Width = "";
		Height = "";
		Wheels = "";
		Axles = "";
		WheelBases = "";
		WeightLimits = "";
		SpecificInfomation = "";
		EngineNumber = "";
	}
	
	public void setStatus(boolean status) {
		bOK = status;
	}
	
	public boolean getStatus(){
		return bOK;
	}
	
	/**
	 * Record layout: bytes 0-11 hold the plate, 12-13 the colour, 14 the class, 15 the user type,
	 * 16-17 the length, 18 the width, 19 the height, 20 the wheels, 21 the axles, 22-23 the
	 * wheelbase, 24-26 the weight limit, 27-42 the specific information and 43-58 the engine
	 * number. Input that is null or shorter than 59 bytes changes nothing.
	 */
	public void setVehInfo(byte[] vehinfo){
		if (vehinfo!= null && vehinfo.length >= 59){
			LicencePlateNumber = MyUtil.byteToString(vehinfo, 0, 12);
			// Byte 12 is the low byte and byte 13 the high byte. The shift sign-extends byte 13,
			// and the mask with 0xffff removes that. For example, bytes 0x01,0x00 give colour 1.
			LicencePlateColor = ((vehinfo[12]&0xff) | vehinfo[13]<<8)&0xffff;
			VehicleClass = vehinfo[14]&0xff;
			int value = vehinfo[15] & 0xff;
			UserType = String.valueOf(value);
			value = MyUtil.bytesToInt(vehinfo, 16, 2);
			Length = String.valueOf(value);
			value = vehinfo[18] & 0xff;
			Width = String.valueOf(value);
			value = vehinfo[19] & 0xff;
			Height = String.valueOf(value);
			value = vehinfo[20] & 0xff;
			Wheels = String.valueOf(value);
			value = vehinfo[21] & 0xff;
			Axles = String.valueOf(value);
			value = MyUtil.bytesToInt(vehinfo, 22, 2);
			WheelBases = String.valueOf(value);
			value = MyUtil.bytesToInt(vehinfo, 24, 3);
			WeightLimits = String.valueOf(value);
			SpecificInfomation = MyUtil.byteToString(vehinfo, 27, 16);
			EngineNumber = MyUtil.byteToString(vehinfo, 43, 16);
			MyUtil.writeLog("EngineNumber = " + EngineNumber);
		}
	}
	
	public void setLicencePlateNumber(String LicencePlateNumber){
		this.LicencePlateNumber = LicencePlateNumber;
	}
	public void setLicencePlateColor(int licencePlateColor){
		LicencePlateColor = licencePlateColor;
	}
	public void setVehicleClass(int vehicleClass) {
		VehicleClass = vehicleClass;
	}
	public void setUserType(String UserType){
		this.UserType = UserType;
	}
	public void setLength(String Length){
		this.Length = Length;
	}
	public void setWidth(String Width){
		this.Width = Width;
	}
	public void setHeight(String Height){
		this.Height = Height;
	}
	public void setWheels(String Wheels){
		this.Wheels = Wheels;
	}
	public void setAxles(String Axles){
		this.Axles = Axles;
	}
	public void setWheelBases(String WheelBases){
		this.WheelBases = WheelBases;
	}
	public void setWeightLimits(String WeightLimits){
		this.WeightLimits = WeightLimits;
	}
	public void setSpecificInfomation(String SpecificInfomation){
		this.SpecificInfomation = SpecificInfomation;
	}
	public void setEngineNumber(String EngineNumber){
		this.EngineNumber = EngineNumber;
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException on the empty string the numeric fields start
	 * with, so they must be filled, for example by setVehInfo, before this is called. Each text
	 * field's bytes from MyUtil.stringToByte must fit its slot (12, 16, 16). Longer bytes either
	 * get overwritten by later fields or run past byte 58 and make arraycopy throw.
	 */
	public String getxsVehInfo(){
		byte[] vehinfo = new byte[59];
		MyUtil.memset(vehinfo, 59);
		byte[] bin = MyUtil.stringToByte(LicencePlateNumber);
		System.arraycopy(bin, 0, vehinfo, 0, bin.length);
		// Multi-byte numbers are written low byte first, the order setVehInfo reads the colour in.
		vehinfo[12] = (byte)(LicencePlateColor&0xff);
		vehinfo[13] = (byte)(LicencePlateColor>>8&0xff);
		vehinfo[14] = (byte)VehicleClass;
		vehinfo[15] = (byte)Integer.parseInt(UserType);
		int value = Integer.parseInt(Length);
		vehinfo[16] = (byte)(value & 0xff);
		vehinfo[17] = (byte)(value>>8 & 0xff);
		// The single-byte casts keep only the low 8 bits, so a width of 300 is stored as 44.
		vehinfo[18] = (byte)Integer.parseInt(Width);
		vehinfo[19] = (byte)Integer.parseInt(Height);
		vehinfo[20] = (byte)Integer.parseInt(Wheels);
		vehinfo[21] = (byte)Integer.parseInt(Axles);
		value = Integer.parseInt(WheelBases);
		vehinfo[22] = (byte)(value & 0xff);
		vehinfo[23] = (byte)(value>>8 & 0xff);
		// Three bytes, low first: a limit of 100000 (0x0186A0) is written as A0, 86, 01. Any bits
		// above 24 are dropped.
		value = Integer.parseInt(WeightLimits);
		vehinfo[24] = (byte)(value & 0xff);
		vehinfo[25] = (byte)(value>>8 & 0xff);
		vehinfo[26] = (byte)(value>>16 & 0xff);
		bin = MyUtil.stringToByte(SpecificInfomation);
		System.arraycopy(bin, 0, vehinfo, 27, bin.length);
		bin = MyUtil.stringToByte(EngineNumber);
		System.arraycopy(bin, 0, vehinfo, 43, bin.length);
		return MyUtil.binToHex(vehinfo, 0, 59);
	}
	
	public String getLicencePlateNumber() {
		return LicencePlateNumber;
	}
	
	/**
	 * Codes above 3 fall to the default label.
	 */
	public String getLicencePlateColor(){
		String color = null;
		switch (LicencePlateColor) {
		case 0:
			color = "蓝";
			break;
		case 1:
			color = "黄";
			break;
		case 2:
			color = "黑";
			break;
		case 3:
			color = "白";
			break;
		default:
			color = "未定";
			break;
		}
		return color;
	}
	
	/**
	 * Only codes 0x01-0x06 and 0x0B-0x10 have labels. Zero, 0x07-0x0A and every other value get
	 * the default label.
	 */
	public String getVehicleClass(){
		String vehicleClassName = null;
		switch (VehicleClass) {
		case 0x01:
			vehicleClassName = "A型车";
			break;
		case 0x02:
			vehicleClassName = "B型车";
			break;
		case 0x03:
			vehicleClassName = "C型车";
			break;
		case 0x04:
			vehicleClassName = "D型车";
			break;
		case 0x05:
			vehicleClassName = "E型车";
			break;
		case 0x06:
			vehicleClassName = "F型车";
			break;
		case 0x0B:
			vehicleClassName = "A型货车";
			break;
		case 0x0C:
			vehicleClassName = "B型货车";
			break;
		case 0x0D:
			vehicleClassName = "C型货车";
			break;
		case 0x0E:
			vehicleClassName = "D型货车";
			break;
		case 0x0F:
			vehicleClassName = "E型货车";
			break;
		case 0x10:
			vehicleClassName = "F型货车";
			break;
		default:
			vehicleClassName = "非法车型";
			break;
		}
		return vehicleClassName;
	}
	
	public String getUserType(){
		return UserType;
	}
	
	public String getLength(){
		return Length;
	}
	
	public String getWidth(){
		return Width;
	}
	
	public String getHeight(){
		return Height;
	}
	
	public String getWheels(){
		return Wheels;
	}
	
	public String getAxles(){
		return Axles;
	}
	
	public String getWheelBases(){
		return WheelBases;
	}
	
	public String getWeightLimits(){
		return WeightLimits;
	}
	
	public String getSpecificInfomation(){
		return SpecificInfomation;
	}
	
	public String getEngineNumber(){
		return EngineNumber;
	}
}
