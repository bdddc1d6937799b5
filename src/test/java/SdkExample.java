/*
 * Runs the SDK end to end as two JUnit tests that print each step through show and assert nothing.
 * uart scripts an M910bReader with APDU replies for a card in module 0 and an OBU whose card
 * answers on channel 1, then drives ObuInterface. The calls go in order: open the reader, read it,
 * find the OBU and read its card, read the reader's card, then load credit as MAC1, then MAC2,
 * then the card write. bluetooth has a BleBox advertise and answer commands, drives
 * BlueToothManage, and catches what it posts to a Handler on the main looper.
 */
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.recharge.DES;
import com.android.recharge.ObuInterface;
import com.android.util.MyUtil;
import com.lannovio.bluetooth.manage.BlueToothManage;
import com.lannovio.bluetooth.manage.ConfigFile;
import com.lannovio.etc.manage.DsrcApi;

import etc.ble.data.Device;
import etc.obu.data.CardInformation;
import etc.obu.data.DeviceInformation;
import etc.obu.data.ObuSystemInformation;
import etc.obu.data.ServiceStatus;
import etc.stubs.BleBox;
import etc.stubs.M910bReader;
import etc.stubs.ShadowM910bLib;

/**
 * Example: what an app does with both faces of the SDK, on Robolectric as the Android host and the
 * stand-ins of stubs/ (M910bReader for the reader, OBU and card; BleBox for the Bluetooth box).
 * Run it with: mvn -q test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
	// 0015 issuer file: provider, type, version, card id, signed and expiry date, plate (GBK), user type..
	static final String CARD_ID = "33010000000012345678";
	/**
	 * The fields add up to 8+1+1+10+4+4+12+1+1+1 = 43 bytes (0x2B), the length that the scripted
	 * read command 00B095002B asks for.
	 */
	static final String FILE_0015 = "D5E3BDAD00000000" + "16" + "40" + CARD_ID + "20240101" + "20991231"
			+ "D5E341313233343500000000" + "00" + "00" + "01";

	/**
	 * Prints ">> what: result" to stdout, so the console output is all these tests produce.
	 */
	static void show(String what, Object result) {
		System.out.println(">> " + what + ": " + result);
	}

	@Test
	public void uart() {
		Context context = RuntimeEnvironment.getApplication();
		// The reader, its card in module 0, and an OBU in range whose card answers on channel 1.
		M910bReader reader = ShadowM910bLib.reader = new M910bReader();
		// getDeviceInformation reads back these three values as the device's version, battery
		// state and serial number.
		reader.version = "M910B V1.02";
		reader.battery = 80;
		reader.sn = "M910B0001";
		// rand and serial must be the same values that the 8050 reply below returns, or the MAC1
		// built from them will not verify.
		String terminal = "010203040506", rand = "11223344", serial = "0005";
		// The session key is 3DES of rand + serial + "8000" under the credit key derived from
		// CARD_ID; FormDataMac2 checks MAC1 against a key built the same way.
		String session = DES.TripleDes((byte) 0, (byte) 0, rand + serial + "8000", DsrcApi.genCreditKey(CARD_ID));
		// MAC1 is the first 8 hex digits of a MAC over balance 0x2710 = 10000, amount 0x3E8 =
		// 1000, "02" and the terminal, which matches the amount of 1000 passed to
		// loadCreditGetMac1.
		String mac1 = DES.CalcSingleMac(session, "0000000000000000", "00002710" + "000003E8" + "02" + terminal).substring(0, 8);
		// Replies are keyed by command prefix and each ends in 9000; 805C gives the balance 0x2710
		// = 10000, and 8050 gives balance, serial, 0100, rand and mac1.
		reader.module(0).on("00A4", "9000").on("0020", "9000").on("00B095002B", FILE_0015 + "9000")
				.on("805C000204", "000027109000").on("8050", "00002710" + serial + "0100" + rand + mac1 + "9000")
				.on("8052", "5E6F70819000");
		// With no obu set, findObu finds nothing; the zero-commands test gets ERR_TIMEOUT in that
		// case.
		reader.obu = new M910bReader.Obu();
		reader.obu.id = MyUtil.hexToBin("01020304");
		reader.obu.sysFile = MyUtil.hexToBin("D5E3BDAD00000000" + "0110" + "3301000000000001" + "20240101" + "20341231" + "01");
		// Channel 1 carries the OBU's card, so obuReadCpuCard reads the same 0015 file and balance
		// here.
		reader.obu.channel(1).on("00A4", "9000").on("00B095002B", FILE_0015 + "9000").on("805C000204", "000027109000");

		ObuInterface obu = new ObuInterface(context);
		show("dsrcOpen", obu.dsrcOpen());
		DeviceInformation dev = obu.getDeviceInformation();
		show("device", dev.Version + ", " + dev.Battery + ", SN " + dev.Sn);

		ObuSystemInformation sys = new ObuSystemInformation();
		CardInformation obuCard = new CardInformation();
		// findObu fills sys and obuCard; obuReadCpuCard runs after it on the same two objects.
		show("findObu", obu.findObu(sys, obuCard) + ", OBU " + sys.getObuId() + ", serial " + sys.getSerialNumber());
		show("obuReadCpuCard", obu.obuReadCpuCard(sys, obuCard) + ", card " + obuCard.getCardId() + ", balance "
				+ obuCard.getBalanceString());

		CardInformation card = new CardInformation();
		show("getCardInformation", obu.getCardInformation(card) + ", card " + card.getCardId() + ", plate "
				+ card.getVehicleNumber() + ", balance " + card.getBalanceString() + ", status " + card.getCardStatus());

		// The arguments are the card id, the amount 1000, the terminal, "123456" (sent in the 0020
		// verify command), "02" and "01"; the info string carries the MAC1 fields.
		ServiceStatus st = obu.loadCreditGetMac1(CARD_ID, 1000, terminal, "123456", "02", "01");
		show("loadCreditGetMac1", st.getServiceCode() + ", " + st.getServiceInfo());
		// Takes the same rand, serial and mac1 plus the balance "10000"; it returns null if mac1
		// does not verify, and the test then passes that null to loadCreditWriteCard.
		String dateMac2 = obu.FormDataMac2(CARD_ID, terminal, "02", "1000", rand, "10000", mac1, serial);
		show("FormDataMac2", dateMac2);
		// Sends dateMac2 in the 8052 command; the first four reply bytes before 9000 come back as
		// the TAC in serviceInfo.
		st = obu.loadCreditWriteCard(dateMac2);
		show("loadCreditWriteCard", st.getServiceCode() + ", TAC " + st.getServiceInfo());
		obu.dsrcClose();
		// reader.open shows whether dsrcClose shut the reader.
		show("dsrcClose", reader.open ? "still open" : "closed");
	}

	@Test
	public void bluetooth() {
		// The Looper recycles a Message once it is handled, so the callback keeps a copy made with
		// Message.obtain in a one-element array the inner class can write.
		final Message[] last = new Message[1];
		Handler main = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				last[0] = Message.obtain(msg);
				return true;
			}
		});
		// Turns the shadow adapter on so initialize and discovery find Bluetooth enabled.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Records the box's name and address as the bonded device, matching the BleBox below.
		ConfigFile.setBondDevice("GV_BT_BOX-01", "C0:11:22:33:44:55", false, 0);
		// A 通用 box in range, with its version and the card it holds.
		BleBox box = new BleBox("GV_BT_BOX-01", "C0:11:22:33:44:55", 0);
		// -45 is the rssi that discovery should report for this box.
		box.advertise(-45);
		// Command 14 answers with the hex of the 11 ASCII bytes of "TY-BOX V3.1", which getVersion
		// prints.
		box.command("14", MyUtil.binToHex("TY-BOX V3.1".getBytes(), 0, 11));
		box.command("04", "000000000000000000000000" + "0205");
		// The card answers selecting 3F00 and 1001, the 43-byte read of 0015 and the balance,
		// which is what getCardInformation sends.
		box.card("00A40000023F00", "9000").card("00A40000021001", "9000").card("00B095002B", FILE_0015 + "9000").card("805C000204", "000027109000");

		BlueToothManage ble = new BlueToothManage(RuntimeEnvironment.getApplication(), main);
		show("initialize", ble.initialize());
		show("startDiscovery", ble.startDiscovery(2000));
		// Advances the main looper by the 2000 ms discovery window so the result message is
		// handled; its obj is the list of Devices.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000));
		@SuppressWarnings("unchecked")
		List<Device> found = (List<Device>) last[0].obj;
		for (Device d : found) {
			show("found", d.getDeviceName() + " " + d.getAddress() + " rssi " + d.getRssi());
		}

		// Clears the slot so the loop below waits for the message from connect, not the one left
		// over from discovery.
		last[0] = null;
		show("connect", ble.connect(found.get(0).getAddress()));
		// Polls up to 500 times with 10 ms pauses, about 5 s, running the main looper each round
		// until a message lands.
		for (int i = 0; i < 500 && last[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			MyUtil.delayms(10);
		}
		// Any message other than MSG_CONNECTED is printed as MSG_ERROR.
		show("message", last[0].what == BlueToothManage.MSG_CONNECTED ? "MSG_CONNECTED" : "MSG_ERROR");
		show("getVersion", ble.getVersion());
		CardInformation card = new CardInformation();
		show("getCardInformation", ble.getCardInformation(card) + ", card " + card.getCardId() + ", plate "
				+ card.getVehicleNumber() + ", balance " + card.getBalanceString());
		ble.disconnect(false);
		// A null link device name after disconnect(false) is read as the link being down.
		show("disconnect", ble.getLinkDeviceName() == null ? "link down" : "still linked");
		ble.close();
		box.close();
	}
}
