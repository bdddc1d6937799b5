package com.lannovio.bluetooth.manage;

import etc.obu.data.CardConsumeRecord;
import etc.obu.data.CardInformation;
import etc.obu.data.CardOwner;
import etc.obu.data.CardTransactionRecord;
import etc.obu.data.CreditForLoadResult;

import java.util.List;

/**
 * Bluetooth device and card operations. initialize() must be called first.
 */
public interface BlueToothManageInterface {

    /**
     * 初始化蓝牙功能及权限
     * 此函数是使用蓝牙模块第一步要执行的函数
     * @return 成功返回true,否则都是false
     */
    public boolean initialize();
    
    /**
     * 开始主动扫描周边蓝牙设备(不是已经配对的设备)
     * @param timeoutMillis 扫描周边蓝牙设备持续时间(单位毫秒)
     *                      = 0 表示一直搜索直到使用cancelDiscovery()
     * @return 蓝牙设备是否已打开
     */
    public boolean startDiscovery(long timeoutMillis);
    
    /**
     * 取消主动扫描周边蓝牙设备(不是已经配对的设备)
     */
    public boolean cancelDiscovery();
    
    /**
     * 连接蓝牙模块，示例中该接口成功后会自动给主线程发送MSG_CONNECTED消息,失败会自动给主线程发送MSG_ERROR消息
     * 本函数为异步函数（Message）
     * @param address 蓝牙设备地址
     * @return connecting start
     */
    public boolean connect(String address);
    
    /**
     * 与蓝牙模块断开连接
     * @param bAutoReConnect 是否自动执行重连
     */
    public void disconnect(boolean bAutoReConnect);

    
    /**
     * 关闭蓝牙模块通信
     */
    public void close();
    


    /**
     * sdk 握手
     * @return sdkversion of lannovio bluetooth sdk
     */
    public String shakeHands(); 

    /**
     * getVersion 获取版本信息
     * @return 手机版本，蓝牙盒子软硬件版本
     */
    public String getVersion();
    // 配置指令,配置基本信息
    public void   setParameter(int config[]);

     /**
      * 透明指令传输
      * @param autoGetLoadingCert
      *            是否自动获取装载证书
      * @param instruction
      *            业务指令
      * @param cpuData
      *            发送的数据
      * @param length
      *            发送数据长度
      * @param rsp
      *            返回的数据
      * @return rsp 返回字节数,返回负数-1，-2则分别是验签错误和解密错误
     */
    public int transCommand(boolean autoGetLoadingCert, byte instruction, byte[] cpuData, int length, byte[] rsp);
    
    
    /**
     * ReadCardInfo 读卡API(包含CPU认证通道校验)
     * @param pCardInfo
     *            - 卡片信息返回
     */
    public int ReadCardInfo(CpuCardInfo pCardInfo);

    /**
     * SdkVersion 获取SDK版本
     * @return 成功返回版本信息 
     */
    public String SdkVersion();
    
    /**
     * getLinkDeviceName 获取已连接的硬件设备名称
     * @return 设备名称
     */
    public String getLinkDeviceName();
    
    /**
     * getLinkDeviceMacAddress 获取已连接的硬件MAC地址
     * @return 设备的MAC地址
     */
    public String getLinkDeviceMacAddress();
    
    /**
     * 获取CPU卡的基本信息
     * @param cardInformation 在线圈交易前的卡片信息
     * @return 成功返回Success，否则都是错误代码
     */
    public int getCardInformation(CardInformation cardInformation);
    

    /**
     * loadCreditGetMac1 圈存初始化(IC卡写入并获取Mac1)
     * @param Amount
     *            圈存金额
     * @param SAMNo
     *            PSAM卡号
     * @param SAMKeyNo
     *            PSAM密钥序号
     * @param TAC
     *            交易认证码(对应8字节MAC)
     * @param TransCountOfLoad
     *            IC卡圈存交易计数
     * @param pResult
     *            圈存信息收集
     * @return 成功返回 SUCCESS_TAG，否则都是负数   
     */
	public int loadCreditGetMac1(int Amount, String SAMNo, String SAMKeyNo, String TAC, String TransCountOfLoad,
			CreditForLoadResult pResult);
	
    /**
     * 圈存提交
     * @param TAC
     *            授权代码(Mac2)
     * @param result      
     * @return	交易结果
     */
	public int loadCreditWriteCard(String TAC, CreditForLoadResult result);


	/**
	 * 读取卡交易记录
	 * @param CardSerial
	 * 			  卡号
	 * @param RecordCount 
	 * 			  读取的条数
	 * @param recordlist
	 * 			  读取的卡交易记录
	 * @return	交易结果
	 */
	public int readCardTransactionRecord(String CardSerial, int RecordCount, List<CardTransactionRecord> recordlist);

	/**
	 * 读圈存和卡消费记录
	 * @param RecordCount 
	 * 			  读取的条数
	 * @param recordlist
	 * 			  读取的圈存和消费记录
	 * @return	交易结果
	 */
	public int readCardConsumeRecord(int RecordCount, List<CardConsumeRecord> recordlist);
	
	/**
	 * 读车主信息
	 * @param PlateNumber 车牌号
	 * 			  
	 * @param owner 
	 * 			  输出车主信息
	 * @return	交易结果
	 */
	public int readCardOwnerRecord(String PlateNumber, CardOwner owner);
    
}
