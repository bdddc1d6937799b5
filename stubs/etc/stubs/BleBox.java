package etc.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import com.google.protobuf.ByteString;
import com.protobufBle.protobuf.BleProbuf;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the Bluetooth ETC box (a device), on Robolectric's Bluetooth shadows.
 *
 * It advertises through the LE scanner shadow, offers its GATT services when the SDK connects
 * (通用: service FF12, write FF01, notify FF02; AirSync areas: service FEE7, write FEC7, indicate
 * FEC8), receives what the SDK writes and answers through the SDK's GATT callback notifications,
 * on its own thread. It reassembles exactly the frames the SDK writes:
 *   Ty:      33, seq(0x80 on the first frame), cmd, frames left, len, data, BCC (XOR of all before)
 *   Gd:      '3', SN, index(0x80 on the first frame | frames left), len, data, BCC (XOR from byte 1)
 *   Jx:      33, index(0x80 on the first frame | frames left), len, data, BCC (XOR from byte 1)
 *   Gd/Jx frames travel in AirSync frames (FE, ver, len16, cmd16, seq16, protobuf; big-endian),
 *   the SDK's as RecvDataPush (0x7531), the box's as SendDataRequest (10002), one frame each.
 * An AirSync box sends its AuthRequest (10001) once indications are on and its InitRequest
 * (10003) after the SDK's AuthResponse.
 *
 * A reassembled request is answered with content the test set: command(prefix, reply) answers a
 * request whose hex starts with prefix (the longest prefix wins; a Ty request is its command
 * byte then its data; the Ty frame status byte is given separately); card(apdu, response) and
 * esam(apdu, response) answer the APDUs the ICC and ESAM commands carry (layouts at apduAnswer).
 * Requests it has no answer for go unanswered. Nothing else is known to it.
 */
public class BleBox {

	public static final UUID TY_SERVICE = uuid("FF12");
	public static final UUID TY_WRITE = uuid("FF01");
	public static final UUID TY_NOTIFY = uuid("FF02");
	public static final UUID AIRSYNC_SERVICE = uuid("FEE7");
	public static final UUID AIRSYNC_WRITE = uuid("FEC7");
	public static final UUID AIRSYNC_INDICATE = uuid("FEC8");
	static final UUID CCC = uuid("2902");

	private static final int TY = 0, GD = 2, JX = 4;

	private final String name;
	private final String address;
	private final int protocol;
	private final BluetoothDevice device;
	private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "BleBox");
		t.setDaemon(true);
		return t;
	});

	private final Map<String, byte[]> commands = new LinkedHashMap<String, byte[]>();
	private final Map<String, Integer> tyStatus = new LinkedHashMap<String, Integer>();
	private final Map<String, String> cardApdus = new LinkedHashMap<String, String>();
	private final Map<String, String> esamApdus = new LinkedHashMap<String, String>();
	private final List<String> requests = new ArrayList<String>();
	private boolean badChecksum = false;

	private BluetoothGatt gatt;
	private BluetoothGattCallback sdk;
	private BluetoothGattCharacteristic notifyChar;
	private final ByteArrayOutputStream inFrame = new ByteArrayOutputStream(); // AirSync frame being received
	private final ByteArrayOutputStream inData = new ByteArrayOutputStream();  // request being reassembled
	private int airSyncSeq = 0;

	/** area as in ConfigFile: 0 通用 (Ty), 2 广东 (Gd in AirSync), any other Jx in AirSync. */
	public BleBox(String name, String address, int area) {
		this.name = name;
		this.address = address;
		this.protocol = (area == 0) ? TY : (area == 2) ? GD : JX;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::attach);
	}

	private static UUID uuid(String s) {
		return UUID.fromString("0000" + s + "-0000-1000-8000-00805F9B34FB");
	}

	/** Puts an advertisement with this signal strength in the LE scanner. */
	public BleBox advertise(int rssi) {
		ScanResult result = new ScanResult(device, null, rssi, System.nanoTime());
		shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
		return this;
	}

	/** Answers a device request starting with prefix (hex) with reply (hex); Ty frame status 0. */
	public synchronized BleBox command(String prefix, String reply) {
		return command(prefix, 0, reply);
	}

	/** As command(prefix, reply), with the Ty reply frame's status byte. */
	public synchronized BleBox command(String prefix, int status, String reply) {
		commands.put(prefix.toUpperCase(), hex(reply));
		tyStatus.put(prefix.toUpperCase(), status);
		return this;
	}

	/** The user card answers the APDU command (hex) with response (hex, data then status word). */
	public synchronized BleBox card(String command, String response) {
		cardApdus.put(command.toUpperCase(), response.toUpperCase());
		return this;
	}

	/** The box's secure element (ESAM) answers the APDU command with response. */
	public synchronized BleBox esam(String command, String response) {
		esamApdus.put(command.toUpperCase(), response.toUpperCase());
		return this;
	}

	/** The BCC of the following reply frames is wrong. */
	public synchronized void badChecksum(boolean bad) {
		badChecksum = bad;
	}

	/** The reassembled requests so far, as hex. */
	public synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	public void close() {
		thread.shutdownNow();
		try {
			thread.awaitTermination(1, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/*------------------------------------ GATT ------------------------------------*/
	private void attach(BluetoothGatt newGatt) {
		final ShadowBluetoothGatt shadow = shadowOf(newGatt);
		gatt = newGatt;
		sdk = shadow.getGattCallback();
		BluetoothGattService service;
		if (protocol == TY) {
			service = new BluetoothGattService(TY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			service.addCharacteristic(new BluetoothGattCharacteristic(TY_WRITE,
					BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE,
					BluetoothGattCharacteristic.PERMISSION_WRITE));
			notifyChar = new BluetoothGattCharacteristic(TY_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		} else {
			service = new BluetoothGattService(AIRSYNC_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			service.addCharacteristic(new BluetoothGattCharacteristic(AIRSYNC_WRITE,
					BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
			notifyChar = new BluetoothGattCharacteristic(AIRSYNC_INDICATE, BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
		}
		notifyChar.addDescriptor(new BluetoothGattDescriptor(CCC,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notifyChar);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notifyChar);
		shadow.setGattCallback(new Link());
		thread.execute(() -> {
			pause(50);
			shadow.notifyConnection(address);
		});
	}

	/** Sits between the GATT and the SDK's callback: the box sees what the SDK writes. */
	private class Link extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			sdk.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			sdk.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			sdk.onDescriptorWrite(g, descriptor, status);
			if (protocol != TY && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
				thread.execute(() -> {
					inFrame.reset();
					sendAirSync(10001, BleProbuf.AuthRequest.newBuilder().build().toByteArray());
				});
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			final byte[] value = c.getValue().clone();
			thread.execute(() -> received(value));
			sdk.onCharacteristicWrite(g, c, status);
		}
	}

	private void notifySdk(byte[] chunk) {
		notifyChar.setValue(chunk);
		sdk.onCharacteristicChanged(gatt, notifyChar, chunk);
	}

	private static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/*------------------------------------ receiving ------------------------------------*/
	private void received(byte[] chunk) {
		if (protocol == TY) {
			tyFrame(chunk);
			return;
		}
		inFrame.write(chunk, 0, chunk.length);
		byte[] f = inFrame.toByteArray();
		if (f.length < 8) return;
		int len = ((f[2] & 0xff) << 8) | (f[3] & 0xff);
		if (f.length < len) return;
		inFrame.reset();
		int cmd = ((f[4] & 0xff) << 8) | (f[5] & 0xff);
		byte[] body = Arrays.copyOfRange(f, 8, len);
		if (cmd == 0x4E21) {			// AuthResponse: the box goes on with its InitRequest
			sendAirSync(10003, BleProbuf.InitRequest.newBuilder().build().toByteArray());
		} else if (cmd == 0x7531) {	// RecvDataPush: one Gd/Jx frame
			try {
				byte[] frame = BleProbuf.RecvDataPush.parseFrom(body).getData().toByteArray();
				if (protocol == GD) {
					gdFrame(frame);
				} else {
					jxFrame(frame);
				}
			} catch (Exception e) {
				System.out.println("BleBox: bad RecvDataPush " + e);
			}
		}
	}

	private static byte xor(byte[] b, int from, int to) {
		byte x = 0;
		for (int i = from; i < to; i++) x ^= b[i];
		return x;
	}

	private void tyFrame(byte[] f) {
		int len = f[4] & 0xff;
		if (f[0] != 0x33 || f.length != len + 6 || f[len + 5] != xor(f, 0, len + 5)) {
			System.out.println("BleBox: bad Ty frame " + hex(f));
			return;
		}
		if ((f[1] & 0x80) != 0) {
			inData.reset();
			inData.write(f[2]);
		}
		inData.write(f, 5, len);
		if (f[3] == 0) {
			tyAnswer(f[1] & 0x0f, inData.toByteArray());
		}
	}

	private void gdFrame(byte[] f) {
		int len = f[3] & 0xff;
		if (f[0] != '3' || f.length != len + 5 || f[len + 4] != xor(f, 1, len + 4)) {
			System.out.println("BleBox: bad Gd frame " + hex(f));
			return;
		}
		if ((f[2] & 0x80) != 0) inData.reset();
		inData.write(f, 4, len);
		if ((f[2] & 0x7f) == 0) {
			byte[] reply = answer(inData.toByteArray());
			if (reply != null) sendFrames(reply, f[1]);
		}
	}

	private void jxFrame(byte[] f) {
		int len = f[2] & 0xff;
		if (f[0] != 0x33 || f.length != len + 4 || f[len + 3] != xor(f, 1, len + 3)) {
			System.out.println("BleBox: bad Jx frame " + hex(f));
			return;
		}
		if ((f[1] & 0x80) != 0) inData.reset();
		inData.write(f, 3, len);
		if ((f[1] & 0x7f) == 0) {
			byte[] reply = answer(inData.toByteArray());
			if (reply != null) sendFrames(reply, (byte) 0);
		}
	}

	/*------------------------------------ answering ------------------------------------*/
	private synchronized String match(String request) {
		String best = null;
		for (String prefix : commands.keySet()) {
			if (request.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
				best = prefix;
			}
		}
		return best;
	}

	/** Gd/Jx: the reply payload to a reassembled request, or null. */
	private byte[] answer(byte[] request) {
		String req = hex(request);
		synchronized (this) {
			requests.add(req);
		}
		byte[] reply = apduAnswer(request);
		if (reply != null) return reply;
		String prefix = match(req);
		if (prefix == null) {
			System.out.println("BleBox: no answer for " + req);
			return null;
		}
		return commands.get(prefix);
	}

	private void tyAnswer(int seq, byte[] request) {
		String req = hex(request);
		synchronized (this) {
			requests.add(req);
		}
		byte[] data = apduAnswer(request);
		int status = 0;
		if (data == null) {
			String prefix = match(req);
			if (prefix == null) {
				System.out.println("BleBox: no answer for " + req);
				return;
			}
			data = commands.get(prefix);
			status = tyStatus.get(prefix);
		}
		int chunk = 13;
		int num = Math.max(1, (data.length + chunk - 1) / chunk);
		for (int i = 0; i < num; i++) {
			int len = Math.min(chunk, data.length - i * chunk);
			byte[] f = new byte[len + 6];
			f[0] = 0x33;
			f[1] = (byte) (i == 0 ? (seq | 0x80) : seq);
			f[2] = (byte) status;
			f[3] = (byte) (num - 1 - i);
			f[4] = (byte) len;
			System.arraycopy(data, i * chunk, f, 5, len);
			f[len + 5] = xor(f, 0, len + 5);
			if (badChecksum) f[len + 5] ^= 0x5A;
			notifySdk(f);
		}
	}

	/** Gd/Jx reply frames of at most 95 data bytes, each in one SendDataRequest. */
	private void sendFrames(byte[] data, byte sn) {
		int chunk = 95;
		int num = Math.max(1, (data.length + chunk - 1) / chunk);
		for (int i = 0; i < num; i++) {
			int len = Math.min(chunk, data.length - i * chunk);
			int head = (protocol == GD) ? 4 : 3;
			byte[] f = new byte[len + head + 1];
			int k = 0;
			f[k++] = 0x33;
			if (protocol == GD) f[k++] = sn;
			f[k++] = (byte) ((num - 1 - i) | (i == 0 ? 0x80 : 0));
			f[k++] = (byte) len;
			System.arraycopy(data, i * chunk, f, head, len);
			f[len + head] = xor(f, 1, len + head);
			if (badChecksum) f[len + head] ^= 0x5A;
			BleProbuf.SendDataRequest push = BleProbuf.SendDataRequest.newBuilder()
					.setData(ByteString.copyFrom(f))
					.setType(BleProbuf.EmDeviceDataType.EDDT_manufatureSvr).build();
			sendAirSync(10002, push.toByteArray());
		}
	}

	private void sendAirSync(int cmd, byte[] body) {
		int len = body.length + 8;
		byte[] f = new byte[len];
		f[0] = (byte) 0xFE;
		f[1] = 0x01;
		f[2] = (byte) (len >> 8);
		f[3] = (byte) len;
		f[4] = (byte) (cmd >> 8);
		f[5] = (byte) cmd;
		f[6] = (byte) (airSyncSeq >> 8);
		f[7] = (byte) airSyncSeq;
		airSyncSeq++;
		System.arraycopy(body, 0, f, 8, body.length);
		for (int i = 0; i < len; i += 20) {
			notifySdk(Arrays.copyOfRange(f, i, Math.min(len, i + 20)));
		}
	}

	/**
	 * The reply to an ICC or ESAM command, or null if the request is none:
	 *   Ty 03 (card) / 02 (ESAM): n, then n times len, APDU; reply n, then n times len, response
	 *   Gd a3 (card) / a4 (ESAM): type, len16 LE, APDU; reply b3/b4, 00, type, len16 LE, response
	 *   Jx c2, module 1 (card) / 2 (ESAM): len16 LE, APDU; reply b2, 00, module, len16 LE, response
	 */
	private byte[] apduAnswer(byte[] r) {
		int cmd = r[0] & 0xff;
		if (protocol == TY && (cmd == 0x03 || cmd == 0x02)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int num = r[1] & 0xff;
			out.write(num);
			for (int i = 0, p = 2; i < num; i++) {
				int len = r[p] & 0xff;
				byte[] resp = apduResponse(cmd == 0x03, hex(Arrays.copyOfRange(r, p + 1, p + 1 + len)));
				if (resp == null) return null;
				out.write(resp.length);
				out.write(resp, 0, resp.length);
				p += len + 1;
			}
			return out.toByteArray();
		}
		boolean gd = protocol == GD && (cmd == 0xa3 || cmd == 0xa4);
		boolean jx = protocol == JX && cmd == 0xc2 && (r[1] == 1 || r[1] == 2);
		if (!gd && !jx) return null;
		int len = (r[2] & 0xff) | ((r[3] & 0xff) << 8);
		byte[] resp = apduResponse(gd ? cmd == 0xa3 : r[1] == 1, hex(Arrays.copyOfRange(r, 4, 4 + len)));
		if (resp == null) return null;
		byte[] reply = new byte[resp.length + 5];
		reply[0] = (byte) (gd ? cmd + 0x10 : cmd - 0x10);
		reply[1] = 0;
		reply[2] = r[1];
		reply[3] = (byte) resp.length;
		reply[4] = (byte) (resp.length >> 8);
		System.arraycopy(resp, 0, reply, 5, resp.length);
		return reply;
	}

	private synchronized byte[] apduResponse(boolean card, String command) {
		String response = (card ? cardApdus : esamApdus).get(command);
		if (response == null) {
			System.out.println("BleBox: no " + (card ? "card" : "ESAM") + " answer for APDU " + command);
			return null;
		}
		return hex(response);
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02X", x & 0xff));
		return sb.toString();
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
