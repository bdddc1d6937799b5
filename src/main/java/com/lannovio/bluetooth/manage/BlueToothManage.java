/*
 * Drives a BLE box for the app. It scans and reports the devices found, connects GATT and enables
 * one notification on the area's service. Then it hands the GATT handle to TyProtocol when the
 * area flag was 0 at connect time, or to ProtoBufProtocol otherwise. Notifications feed that
 * protocol's receive path and successful writes are reported to it, while device and card calls go
 * to BleApi, InterfaceApi and the regional protocols chosen by the live BleApi.mAreaFlag. Results
 * reach the app only as Handler messages. initialize must succeed first, since connect and
 * discovery need the adapter it stores.
 */
package com.lannovio.bluetooth.manage;

import com.android.util.MyUtil;
import etc.obu.data.ReturnStatus;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import etc.ble.data.Device;
import etc.obu.data.CardConsumeRecord;
import etc.obu.data.CardInformation;
import etc.obu.data.CardOwner;
import etc.obu.data.CardTransactionRecord;
import etc.obu.data.CreditForLoadResult;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/*
 * 蓝牙盒子管理: 扫描, 连接GATT, 把连接交给地区协议(通用:TyProtocol, 其他:ProtoBufProtocol),
 * 把通知送入协议的接收缓冲, 卡片业务经 BleApi/InterfaceApi
 * 结果消息发给 App 主线程的 Handler: MSG_CONNECTED, MSG_ERROR, MSG_DISCOVERY_FINISHED(obj 为 List<Device>)
 */
public class BlueToothManage implements BlueToothManageInterface {

	public static final int MSG_CONNECTED = 1;			// 连接成功
	public static final int MSG_ERROR = 2;				// 连接失败
	public static final int MSG_DISCOVERY_FINISHED = 3;	// 扫描结束, obj: 符合条件的设备(信号强的在前)

	private static final String SDK_VERSION = "BleEtc-SDK-V2.1";
	private static final UUID TY_SERVICE_UUID = UUID.fromString("0000FF12-0000-1000-8000-00805F9B34FB");
	private static final UUID AIRSYNC_SERVICE_UUID = UUID.fromString("0000FEE7-0000-1000-8000-00805F9B34FB");
	private static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
	/**
	 * Polled every 50 ms by waitAirSyncReady, so 10000 ms allows about 200 checks.
	 */
	private static final int AIRSYNC_READY_TIMEOUT = 10000; // 等待盒子认证与初始化请求(毫秒)

	private Context mContext = null;
	private Handler mHandler = null;	// App 主线程
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothLeScanner mLeScanner = null;
	private BleScanResult mScanResult = new BleScanResult();
	private boolean bScanning = false;

	private volatile BluetoothGatt mBluetoothGatt = null;
	private BluetoothDevice mLinkDevice = null;
	/**
	 * Captured in connect so the callbacks keep feeding the protocol they started with even if
	 * BleApi.mAreaFlag changes later.
	 */
	private volatile byte mLinkArea = 0;			// 连接时的地区标志
	private volatile boolean bConnecting = false;	// 尚未给出 MSG_CONNECTED/MSG_ERROR
	private volatile boolean bAutoReConnect = false;
	private volatile boolean bLinked = false;		// 已连接且协议可用

	public BlueToothManage(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	private void sendMessage(int what, Object obj) {
		if (mHandler != null) {
			mHandler.obtainMessage(what, obj).sendToTarget();
		}
	}

	@Override
	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		if (manager == null) {
			MyUtil.writeLog("initialize: no BluetoothManager");
			return false;
		}
		mBluetoothAdapter = manager.getAdapter();
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			MyUtil.writeLog("initialize: bluetooth off");
			return false;
		}
		// 读绑定设备及地区(设置 BleApi.mAreaFlag)
		String[] deviceInfo = new String[2];
		// The result is only logged; initialize succeeds whenever Bluetooth is on, whether or not
		// a device is bonded.
		boolean bond = ConfigFile.getBondDeviceInfo(deviceInfo);
		MyUtil.writeLog("bond device:" + deviceInfo[0] + "," + deviceInfo[1] + "," + bond + ", area " + BleApi.mAreaFlag);
		return true;
	}

	/*---------------------------------------- 扫描 ----------------------------------------*/
	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// Each report is collected in mScanResult, from which stopScan builds the finished
			// list.
			mScanResult.addDevice(result.getDevice(), result.getRssi());
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			for (ScanResult result : results) {
				mScanResult.addDevice(result.getDevice(), result.getRssi());
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			MyUtil.writeLog("scan failed:" + errorCode);
			// A failed scan still goes through stopScan, so the app gets MSG_DISCOVERY_FINISHED.
			stopScan();
		}
	};

	private final Runnable mScanTimeout = new Runnable() {
		@Override
		public void run() {
			stopScan();
		}
	};

	private void stopScan() {
		// The timeout, a scan failure, cancelDiscovery and connect may all reach here; only the
		// first call for a scan sends the finished message.
		if (!bScanning) return;
		bScanning = false;
		mHandler.removeCallbacks(mScanTimeout);
		// Stopping the scanner is skipped when Bluetooth is off, but the message is still sent.
		if (mLeScanner != null && mBluetoothAdapter.isEnabled()) {
			mLeScanner.stopScan(mScanCallback);
		}
		List<Device> list = new ArrayList<Device>();
		mScanResult.getJYJLDeviceList(list);
		sendMessage(MSG_DISCOVERY_FINISHED, list);
	}

	@Override
	public boolean startDiscovery(long timeoutMillis) {
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			return false;
		}
		if (bScanning) {
			// A scan already running is stopped without a finished message, so the app gets one
			// MSG_DISCOVERY_FINISHED, for the new scan only.
			mHandler.removeCallbacks(mScanTimeout);
			mLeScanner.stopScan(mScanCallback);
		}
		mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
		if (mLeScanner == null) {
			return false;
		}
		mScanResult.clear();
		bScanning = true;
		mLeScanner.startScan(mScanCallback);
		// With a timeout of 0 or less, the scan runs until cancelDiscovery, connect or a scan
		// failure stops it.
		if (timeoutMillis > 0) {
			mHandler.postDelayed(mScanTimeout, timeoutMillis);
		}
		return true;
	}

	@Override
	public boolean cancelDiscovery() {
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			return false;
		}
		stopScan();
		return true;
	}

	/*---------------------------------------- 连接 ----------------------------------------*/
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			MyUtil.writeLog("onConnectionStateChange: status " + status + ", state " + newState);
			// Callbacks from a GATT replaced by a newer connect are ignored.
			if (isOtherGatt(gatt)) return;
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				// The result arrives in onServicesDiscovered; a refused request ends the attempt
				// at once.
				if (!gatt.discoverServices()) {
					connectFailed("discoverServices");
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Any disconnect first drops the protocol handles, then decides between a failed
				// attempt and a lost link.
				linkDown();
				if (bConnecting) {
					connectFailed("connect status " + status);
				} else if (bAutoReConnect) {
					// Reconnects only when no attempt was pending and disconnect(true) set the
					// flag. It reuses the same GATT, so the new attempt runs through these
					// callbacks again.
					bConnecting = true;
					gatt.connect();
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (isOtherGatt(gatt)) return;
			UUID serviceUuid = (mLinkArea == 0) ? TY_SERVICE_UUID : AIRSYNC_SERVICE_UUID;
			BluetoothGattService service = gatt.getService(serviceUuid);
			if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
				connectFailed("service " + serviceUuid + " not found");
				return;
			}
			// 打开该服务上可通知的特征值
			boolean enabled = false;
			// Enables only the first characteristic that can notify or indicate and has a client
			// configuration descriptor; the loop stops after that single descriptor write.
			for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
				int prop = ch.getProperties();
				if ((prop & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) == 0) {
					continue;
				}
				BluetoothGattDescriptor ccc = ch.getDescriptor(CCC_DESCRIPTOR_UUID);
				if (!gatt.setCharacteristicNotification(ch, true) || ccc == null) {
					continue;
				}
				// Notify is chosen when a characteristic supports both notify and indicate.
				if ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
					ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				} else {
					ccc.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
				}
				// A refused write leaves enabled false and fails the attempt; a queued write
				// continues in onDescriptorWrite.
				enabled = gatt.writeDescriptor(ccc);
				break;
			}
			if (!enabled) {
				connectFailed("enable notification");
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Only a pending attempt continues past this point.
			if (isOtherGatt(gatt) || !bConnecting) return;
			if (status != BluetoothGatt.GATT_SUCCESS) {
				connectFailed("write descriptor " + status);
				return;
			}
			// An area-0 box is usable as soon as notifications are on. Other boxes must first
			// finish their own auth and init exchange, which waitAirSyncReady watches for.
			if (mLinkArea == 0) {
				TyProtocol.setHandle(gatt);
				connected();
			} else {
				ProtoBufProtocol.setHandle(gatt);
				waitAirSyncReady(gatt);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Only successful writes are reported to the protocol as sent.
			if (status != BluetoothGatt.GATT_SUCCESS) return;
			if (mLinkArea == 0) {
				TyProtocol.SendDataSuccess();
			} else {
				ProtoBufProtocol.SendDataSuccess();
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Older callback form that reads the value from the characteristic; the overload below
			// receives it directly, and both go through recvData.
			recvData(characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			recvData(value);
		}
	};

	// 回调可能早于 connectGatt 返回
	private boolean isOtherGatt(BluetoothGatt gatt) {
		// A null mBluetoothGatt counts as ours, because connectGatt may call back before its
		// result is stored.
		return mBluetoothGatt != null && gatt != mBluetoothGatt;
	}

	// 通知数据送入协议
	private void recvData(byte[] value) {
		// Routed by the area captured at connect: area-0 bytes go to TyProtocol's ring buffer,
		// others to ProtoBufProtocol's parser.
		if (value == null || value.length == 0) return;
		if (mLinkArea == 0) {
			TyProtocol.ringWrite(value, 0, value.length);
		} else {
			ProtoBufProtocol.recvProtoProcess(value);
		}
	}

	// AirSync 盒子: 应答其认证与初始化请求后才能通信
	private void waitAirSyncReady(final BluetoothGatt gatt) {
		// Polls on its own thread so the descriptor callback returns and further notifications can
		// still arrive while it waits.
		new Thread(new Runnable() {
			@Override
			public void run() {
				long start = System.currentTimeMillis();
				while (System.currentTimeMillis() - start < AIRSYNC_READY_TIMEOUT) {
					// Stops quietly if a newer connect, a disconnect or close has ended this
					// attempt.
					if (isOtherGatt(gatt) || !bConnecting) return;
					if (ProtoBufProtocol.canSendData()) {
						connected();
						return;
					}
					MyUtil.delayms(50);
				}
				// connectFailed does nothing if the attempt has already ended.
				connectFailed("no auth/init request");
			}
		}).start();
	}

	private void connected() {
		bConnecting = false;
		bLinked = true;
		sendMessage(MSG_CONNECTED, null);
	}

	private void connectFailed(String reason) {
		MyUtil.writeLog("connect failed: " + reason);
		// Every reason is logged, but MSG_ERROR is sent only while an attempt is pending, so a
		// finished attempt never reports twice.
		if (!bConnecting) return;
		bConnecting = false;
		linkDown();
		sendMessage(MSG_ERROR, null);
	}

	// 协议失去连接句柄
	private void linkDown() {
		bLinked = false;
		// Both handles are cleared whatever the area, so neither protocol keeps a stale
		// connection.
		TyProtocol.setHandle(null);
		ProtoBufProtocol.setHandle(null);
	}

	@Override
	public boolean connect(String address) {
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled() || address == null) {
			return false;
		}
		if (bScanning) {
			stopScan();
		}
		// The old GATT is closed, not just disconnected, so it stops calling back and isOtherGatt
		// can tell any late callback apart.
		if (mBluetoothGatt != null) {
			linkDown();
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		BluetoothDevice device;
		try {
			device = mBluetoothAdapter.getRemoteDevice(address);
		} catch (IllegalArgumentException e) {
			MyUtil.writeLog("connect: bad address " + address);
			return false;
		}
		mLinkDevice = device;
		mLinkArea = BleApi.mAreaFlag;
		// A new explicit connect cancels any automatic reconnect left by disconnect(true).
		bAutoReConnect = false;
		bConnecting = true;
		// API 23 and later can request the LE transport explicitly.
		if (Build.VERSION.SDK_INT >= 23) {
			mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
		} else {
			mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
		}
		// Null means no attempt started, and no Handler message will follow.
		if (mBluetoothGatt == null) {
			bConnecting = false;
			return false;
		}
		return true;
	}

	@Override
	public void disconnect(boolean bAutoReConnect) {
		// Stored before disconnecting so onConnectionStateChange sees it when the disconnect
		// arrives; clearing bConnecting keeps that disconnect from being reported as MSG_ERROR.
		this.bAutoReConnect = bAutoReConnect;
		bConnecting = false;
		linkDown();
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	@Override
	public void close() {
		bAutoReConnect = false;
		bConnecting = false;
		linkDown();
		if (mBluetoothGatt != null) {
			// close releases the GATT, so no callbacks or automatic reconnects follow.
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		mLinkDevice = null;
	}

	/*---------------------------------------- 设备 ----------------------------------------*/
	@Override
	public String shakeHands() {
		if (BleApi.mAreaFlag == 0) {
			if (!TyProtocol.doShakeHands((byte) 0)) {
				return null;
			}
		} else if (!ProtoBufProtocol.canSendData()) {
			// AirSync 盒子的握手即连接时的认证与初始化
			return null;
		}
		return SdkVersion();
	}

	@Override
	public String getVersion() {
		String phone = "Android " + Build.VERSION.RELEASE;
		String soft;
		String hard = null;
		// Uses the live BleApi.mAreaFlag, not the connect-time area. Only areas 0 and 2 add a
		// hardware id, so other areas return "phone;soft".
		if (BleApi.mAreaFlag == 0) {
			soft = TyProtocol.doReadVersion();
			hard = TyProtocol.doReadVerId();
		} else if (BleApi.mAreaFlag == 2) {
			soft = GdProtocol.readVersion();
			hard = GdProtocol.Gd_readVerId();
		} else {
			soft = JxProtocol.readVersion();
		}
		if (soft == null) {
			return null;
		}
		String version = phone + ";" + soft;
		if (hard != null) {
			version = version + ";" + hard;
		}
		return version;
	}

	@Override
	public void setParameter(int[] config) {
		if (BleApi.mAreaFlag == 0) {
			TyProtocol.setParameter(config);
		} else if (BleApi.mAreaFlag == 2) {
			GdProtocol.setParameter(config);
		} else {
			JxProtocol.setParameter(config);
		}
	}

	@Override
	public int transCommand(boolean autoGetLoadingCert, byte instruction, byte[] cpuData, int length, byte[] rsp) {
		if (BleApi.mAreaFlag == 0) {
			return TyProtocol.doCommand(false, instruction, cpuData, length, rsp);
		}
		// 广东/江西: 指令字在前, 后接数据
		byte[] reqData = new byte[length + 1];
		reqData[0] = instruction;
		if (length > 0) {
			System.arraycopy(cpuData, 0, reqData, 1, length);
		}
		if (BleApi.mAreaFlag == 2) {
			return GdProtocol.doCommand(reqData, reqData.length, rsp);
		}
		return JxProtocol.doCommand(reqData, reqData.length, rsp);
	}

	@Override
	public String SdkVersion() {
		return SDK_VERSION;
	}

	@Override
	public String getLinkDeviceName() {
		if (!bLinked) return null;
		// bLinked is true only between connected() and the next linkDown, and close clears it
		// before nulling mLinkDevice.
		return mLinkDevice.getName();
	}

	@Override
	public String getLinkDeviceMacAddress() {
		if (!bLinked) return null;
		return mLinkDevice.getAddress();
	}

	/*---------------------------------------- 卡片 ----------------------------------------*/
	// 成功返回0; 失败返回 gRetStatus 记录的错误, 未记录时返回接口的返回值
	private int result(int ret) {
		if (ret == 0) {
			// Success also resets gRetStatus, so an error from an earlier call is not read later.
			BleApi.gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
			return 0;
		}
		int status = BleApi.gRetStatus.getStatus();
		// A status recorded in BleApi.gRetStatus wins over the call's return value; the return
		// value is used only when nothing was recorded.
		return (status != 0) ? status : ret;
	}

	@Override
	public int ReadCardInfo(CpuCardInfo pCardInfo) {
		return result(BleApi.ReadCpuCard(pCardInfo));
	}

	@Override
	public int getCardInformation(CardInformation cardInformation) {
		return result(InterfaceApi.getCardInformation(cardInformation));
	}

	@Override
	public int loadCreditGetMac1(int Amount, String SAMNo, String SAMKeyNo, String TAC, String TransCountOfLoad,
			CreditForLoadResult pResult) {
		return result(InterfaceApi.loadCreditGetMac1(Amount, SAMNo, SAMKeyNo, TAC, TransCountOfLoad, pResult));
	}

	@Override
	public int loadCreditWriteCard(String TAC, CreditForLoadResult result) {
		return result(InterfaceApi.loadCreditWriteCard(TAC, result));
	}

	@Override
	public int readCardTransactionRecord(String CardSerial, int RecordCount, List<CardTransactionRecord> recordlist) {
		return result(BleApi.readCardTransactionRecord(CardSerial, RecordCount, recordlist));
	}

	@Override
	public int readCardConsumeRecord(int RecordCount, List<CardConsumeRecord> recordlist) {
		return result(BleApi.readCardConsumeRecord(RecordCount, recordlist));
	}

	@Override
	public int readCardOwnerRecord(String PlateNumber, CardOwner owner) {
		return result(BleApi.readCardOwnerRecord(PlateNumber, owner));
	}
}
