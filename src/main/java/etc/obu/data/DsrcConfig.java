package etc.obu.data;

/**
 * DSRC and PSAM settings with built-in defaults. Every operation uses directory DF01 in slot 2
 * unless it is changed.
 */
public class DsrcConfig {
	/**
	 * KeycardSlot has a getter but no setter, so it stays at 1.
	 */
	private int KeycardSlot = 1;
	/**
	 * Key indexes are kept as hex text, for example "4601". They are passed on as they are, not
	 * parsed.
	 */
	private String SysMacKeyId = "4601";
	private String VehMacKeyId = "4602";
	private String VehDecKeyId = "5903";
	private String PsamDirActive = "DF01";//激活时使用的目录
	private int PsamSlotActive =2;//激活时使用的卡槽
	private String PsamDirVehMac =  "DF01";
	private int PsamSlotVehMac =2;
	private String PsamDirPurchase =  "DF01";
	private int PsamSlotPurchase =2;
	private String PsamDirVehDec =  "DF01";
	private int PsamSlotVehDec =2;
	private int BstInterval = 5;
	private int RetryInterval = 5;
	private int TxPower =31;
	private int PllChannelID=0;
	
	/**
	 * RSU启动配置
	 * @param BstInterval 广播间隔
	 * @param RetryInterval 重试间隔
	 * @param TxPower RSU的广播功率
	 * @param PllChannelID 载波频率
	 */
	public void SetRsuInitCfg(int BstInterval,int RetryInterval,int TxPower,int PllChannelID)
	{
		this.BstInterval=BstInterval;
		this.RetryInterval=RetryInterval;
		this.TxPower=TxPower;
		this.PllChannelID=PllChannelID;
	}
	/**
	 * @return 获取广播间隔
	 */
	public int getBstInterval() {
		return BstInterval;
	}
	/**
	 * @return 获取卡片重试间隔
	 */
	public int getRetryInterval() {
		return RetryInterval;
	}
	/**
	 * @return 获取RSU广播功率
	 */
	public int getTxPower() {
		return TxPower;
	}
	/**
	 * @return 获取RSU广播频率
	 */
	public int getPllChannelID() {
		return PllChannelID;
	}
	/**
	 * @return 获取卡槽索引号
	 */
	public int getKeycardSlot() {
		return KeycardSlot;
	}
	/**
	 * @param sysMacKeyId 当前使用的系统mac密钥索引
	 */
	public void setSysMacKeyId(String sysMacKeyId) {
		SysMacKeyId = sysMacKeyId;
	}
	/**
	 * @return 当前使用的系统mac密钥索引
	 */
	public String getSysMacKeyId() {
		return SysMacKeyId;
	}
	/**
	 * @param vehMacKeyId 当前使用的车辆mac密钥索引
	 */
	public void setVehMacKeyId(String vehMacKeyId) {
		VehMacKeyId = vehMacKeyId;
	}
	/**
	 * @return 当前使用的车辆密钥索引
	 */
	public String getVehMacKeyId() {
		return VehMacKeyId;
	}
	/**
	 * @param vehDecKeyId 当前使用的解密密钥索引
	 */
	public void setVehDecKeyId(String vehDecKeyId) {
		VehDecKeyId = vehDecKeyId;
	}
	/**
	 * @return 当前使用的解密密钥索引
	 */
	public String getVehDecKeyId() {
		return VehDecKeyId;
	}
	/**
	 * @param psamDirActive 激活指令对应的PSAM卡高级目录
	 */
	public void setPsamDirActive(String psamDirActive) {
		PsamDirActive = psamDirActive;
	}
	/**
	 * @return 激活指令对应的PSAM卡高级目录
	 */
	public String getPsamDirActive() {
		return PsamDirActive;
	}
	/**
	 * @param psamSlotActive 激活指令对应的PSAM卡槽索引
	 */
	public void setPsamSlotActive(int psamSlotActive) {
		PsamSlotActive = psamSlotActive;
	}
	/**
	 * @return  激活指令对应的PSAM卡槽索引
	 */
	public int getPsamSlotActive() {
		return PsamSlotActive;
	}
	/**
	 * @param psamDirVehMac 车辆mac对应的PSAM卡高级目录
	 */
	public void setPsamDirVehMac(String psamDirVehMac) {
		PsamDirVehMac = psamDirVehMac;
	}
	/**
	 * @return 车辆mac对应的PSAM卡高级目录
	 */
	public String getPsamDirVehMac() {
		return PsamDirVehMac;
	}
	/**
	 * @param psamSlotVehMac 车辆mac对应的PSAM卡槽索引
	 */
	public void setPsamSlotVehMac(int psamSlotVehMac) {
		PsamSlotVehMac = psamSlotVehMac;
	}
	/**
	 * @return 车辆mac对应的PSAM卡槽索引
	 */
	public int getPsamSlotVehMac() {
		return PsamSlotVehMac;
	}
	/**
	 * @param psamDirPurchase 消费使用的高级目录
	 */
	public void setPsamDirPurchase(String psamDirPurchase) {
		PsamDirPurchase = psamDirPurchase;
	}
	/**
	 * @return 消费使用的高级目录
	 */
	public String getPsamDirPurchase() {
		return PsamDirPurchase;
	}
	/**
	 * @param psamSlotPurchase 消费使用的卡槽索引
	 */
	public void setPsamSlotPurchase(int psamSlotPurchase) {
		PsamSlotPurchase = psamSlotPurchase;
	}
	/**
	 * @return 消费使用的卡槽索引
	 */
	public int getPsamSlotPurchase() {
		return PsamSlotPurchase;
	}
	/**
	 * @param psamDirVehDec 通信使用的消费目录
	 */
	public void setPsamDirVehDec(String psamDirVehDec) {
		PsamDirVehDec = psamDirVehDec;
	}
	/**
	 * @return 通信使用的消费目录
	 */
	public String getPsamDirVehDec() {
		return PsamDirVehDec;
	}
	/**
	 * @param psamSlotVehDec 通信使用的卡槽索引
	 */
	public void setPsamSlotVehDec(int psamSlotVehDec) {
		PsamSlotVehDec = psamSlotVehDec;
	}
	/**
	 * @return 通信使用的卡槽索引
	 */
	public int getPsamSlotVehDec() {
		return PsamSlotVehDec;
	}

}
