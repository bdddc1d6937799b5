/*
 * Drives BlueToothManage and its protocol classes against BleBox devices on Robolectric's
 * Bluetooth shadows. The tests cover scanning, connecting per area, Ty, Gd and Jx commands, card
 * and ESAM APDUs, top-up, record reads, disconnects and failure paths. Each test sets the box's
 * canned replies before calling the SDK. The box answers on its own thread, while a main-looper
 * Handler collects every posted message into whats and objs. Most tests start with
 * connected(area), which bonds, initializes, connects and waits for MSG_CONNECTED; tearDown closes
 * the link, restores the static parameters, keys and PINs tests overwrite, and stops every box
 * made through box().
 */
package com.lannovio.bluetooth.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.android.recharge.DES;

import etc.ble.data.Device;
import etc.obu.data.CardConsumeRecord;
import etc.obu.data.CardInformation;
import etc.obu.data.CardOwner;
import etc.obu.data.CardTransactionRecord;
import etc.obu.data.CreditForLoadResult;
import etc.stubs.BleBox;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlueToothManageTest {

	/**
	 * Bond address and box address are the same string, so the SDK connects to the very device
	 * whose GATT connection the box intercepts.
	 */
	static final String ADDR = "C0:11:22:33:44:55";

	/**
	 * what and obj of each main-thread message, index-aligned in arrival order; tests clear whats
	 * between connections so nextMessage cannot return an earlier MSG_CONNECTED.
	 */
	final List<Integer> whats = new ArrayList<Integer>();
	final List<Object> objs = new ArrayList<Object>();
	/**
	 * Every box made through box(), so tearDown can stop each one's answering thread.
	 */
	final List<BleBox> boxes = new ArrayList<BleBox>();
	BlueToothManage ble;

	@Before
	public void setUp() {
		// Bluetooth starts enabled here; initializeFailsWithBluetoothOff switches it off again for
		// its own check.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Returning true marks the message as handled after recording it.
		Handler main = new Handler(Looper.getMainLooper(), msg -> {
			whats.add(msg.what);
			objs.add(msg.obj);
			return true;
		});
		ble = new BlueToothManage(RuntimeEnvironment.getApplication(), main);
	}

	@After
	public void tearDown() {
		ble.close();
		// Static settings that individual tests change; restoring them keeps later tests from
		// inheriting one test's parameters, keys or PINs.
		TyProtocol.setParameter(new int[] { 5000, 30 });
		GdProtocol.setParameter(new int[] { 5000 });
		JxProtocol.setParameter(new int[] { 5000 });
		pki.sMasterKey = cvchip.szMasterKey = fm1280.szMasterKey = fm15160.szMasterKey = repeat("FF", 16);
		pki.sPin = cvchip.szPin = "554E49544F4C";
		fm1280.szPin = fm15160.szPin = "080906050303";
		for (BleBox box : boxes) box.close();
	}

	BleBox box(String name, String address, int area) {
		BleBox box = new BleBox(name, address, area);
		boxes.add(box);
		return box;
	}

	/** The next message the app's main thread gets. */
	int nextMessage() {
		// Replies come from the box's own thread, so the main looper is idled again and again,
		// with 10 ms sleeps, for up to 15 s until some message is posted.
		long end = System.currentTimeMillis() + 15000;
		while (whats.isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (whats.isEmpty()) sleep(10);
		}
		assertFalse("no message", whats.isEmpty());
		// Returns the newest message, not the oldest, which is why tests clear whats before
		// waiting for a second MSG_CONNECTED.
		return whats.get(whats.size() - 1);
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Bond config for the area, initialize, connect to a box of that area. */
	BleBox connected(int area) {
		// Bonding first lets initialize() take the area from the config. Resetting mAreaFlag to 0
		// makes the next assertion show initialize set it, though for area 0 it only shows the
		// value stayed 0.
		ConfigFile.setBondDevice("GV_BT_BOX-01", ADDR, false, area);
		BleApi.mAreaFlag = 0;
		assertTrue(ble.initialize());
		assertEquals(area, BleApi.mAreaFlag);
		// The box must exist before connect(): its constructor installs the GATT connection
		// interceptor that attaches its services.
		BleBox box = box("GV_BT_BOX-01", ADDR, area);
		assertTrue(ble.connect(ADDR));
		// The box reports the connection from its thread about 50 ms after attaching, so this wait
		// is needed before any command.
		assertEquals(BlueToothManage.MSG_CONNECTED, nextMessage());
		return box;
	}

	@Test
	public void scanFindsBoxesByNamePrefixStrongestFirst() {
		assertTrue(ble.initialize());
		// Of four adverts, the expected result keeps three and drops Phone, ordered by signal
		// strength: -40 for BOX-07, then -70 for Q1, then -90 for JY-9.
		box("GV_Q1-0002", "C0:00:00:00:00:02", 0).advertise(-70);
		box("Phone", "C0:00:00:00:00:03", 0).advertise(-20);
		box("GV_BT_BOX-07", "C0:00:00:00:00:01", 0).advertise(-40);
		box("JY-9", "C0:00:00:00:00:04", 0).advertise(-90);

		assertTrue(ble.startDiscovery(3000));
		// Idling 2999 ms of the 3000 ms window must post nothing; the final 1 ms then ends
		// discovery, pinning the finish to exactly 3000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(2999, TimeUnit.MILLISECONDS);
		assertTrue(whats.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);

		assertEquals(BlueToothManage.MSG_DISCOVERY_FINISHED, nextMessage());
		@SuppressWarnings("unchecked")
		List<Device> found = (List<Device>) objs.get(0);
		assertEquals(3, found.size());
		assertEquals("GV_BT_BOX-07", found.get(0).getDeviceName());
		assertEquals("GV_Q1-0002", found.get(1).getDeviceName());
		assertEquals("C0:00:00:00:00:04", found.get(2).getAddress());
		assertEquals(-90, found.get(2).getRssi());
	}

	@Test
	public void connectsToTyAndAirSyncBoxes() {
		connected(0);
		// The area 0 link goes to a Ty box. After close, the area 4 link goes to an AirSync box,
		// and whats is cleared so the second wait sees a new MSG_CONNECTED.
		ble.close();
		whats.clear();
		connected(4);
		// For the area 4 box, the protobuf layer must report it can send once connected.
		assertTrue(ProtoBufProtocol.canSendData());
	}

	/**
	 * Hex of the text's bytes in the platform charset, used to put strings into canned replies.
	 */
	static String ascii(String text) {
		StringBuilder sb = new StringBuilder();
		for (byte b : text.getBytes()) sb.append(String.format("%02X", b));
		return sb.toString();
	}

	/**
	 * Repeats a hex pattern; for example, repeat("FF", 16) gives 32 hex digits, which is 16 bytes.
	 */
	static String repeat(String hex, int times) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < times; i++) sb.append(hex);
		return sb.toString();
	}

	@Test
	public void tyHandshakeVersionAndLinkInfo() {
		BleBox box = connected(0);
		// Canned Ty replies keyed by command byte: 01, 14 with the box text, and 04 with twelve
		// zero bytes then 0205.
		box.command("01", "0D0074041E");
		box.command("14", ascii("TY-BOX V3.1"));
		box.command("04", "000000000000000000000000" + "0205");
		ble.setParameter(new int[] { 3000, 40 });

		// shakeHands is expected to return the SDK version string; requests().get(0) is the first
		// reassembled request, recorded by BleBox as command byte then data.
		assertEquals(ble.SdkVersion(), ble.shakeHands());
		assertEquals("01" + "00" + "0D00" + "7404" + "28" + "00", box.requests().get(0));
		// The version joins the Android release, the 14 reply text and the last two bytes of the
		// 04 reply, as in Android <release>;TY-BOX V3.1;0205.
		assertEquals("Android " + Build.VERSION.RELEASE + ";TY-BOX V3.1;0205", ble.getVersion());
		assertEquals("GV_BT_BOX-01", ble.getLinkDeviceName());
		assertEquals(ADDR, ble.getLinkDeviceMacAddress());
	}

	@Test
	public void transCommandCarriesInstructionAndReply() {
		BleBox box = connected(0);
		box.command("0801", "AABBCC");
		byte[] rsp = new byte[64];
		// Only 1 of the 2 data bytes is sent, so the box sees 0801. The return is the reply
		// length, 3 for AABBCC, and rsp holds the reply with BB at index 1.
		assertEquals(3, ble.transCommand(false, (byte) 0x08, new byte[] { 1, 2 }, 1, rsp));
		assertEquals("0801", box.requests().get(0));
		assertEquals((byte) 0xBB, rsp[1]);
	}

	@Test
	public void maintenanceCommandsOfTyAndJx() {
		BleBox ty = connected(0);
		ty.command("16", ascii("4402154110000001"));
		assertEquals("4402154110000001", TyProtocol.doReadDeviceId());
		// 升级头: 地址, 总长, 校验和, 段号, 各4字节小端
		ty.command("20", "00").command("22", "00");
		// The value 0x1234 goes out as 34120000 in the little-endian order given above. The first
		// argument, 3 here and 2 in doUpdate2, lands in the last field.
		assertEquals(0, TyProtocol.doUpdate1(3, 1, 0x8000, 0x1234, 0xABCD));
		assertEquals(0, TyProtocol.doUpdate2(2, 1, 0x8000, 0x1234, 0xABCD));
		List<String> requests = ty.requests();
		// The two upgrade requests are the last two recorded, in call order.
		assertEquals("20" + "00800010" + "34120000" + "CDAB0000" + "03000000", requests.get(requests.size() - 2));
		assertEquals("22" + "00800010" + "34120000" + "CDAB0000" + "02000000", requests.get(requests.size() - 1));
		ble.close();
		whats.clear();

		BleBox jx = connected(4);
		// 单帧测试帧 (首帧标志0x80) 等到并取走自己的应答
		jx.command("AB", "BB07");
		// The BCC is the XOR of every byte after 33, as BleBox.jxFrame checks. Index 0x80 with no
		// frames left and length 1 make one complete request, AB, which is answered BB07;
		// mAckStatus is expected to take 07 from that reply.
		assertEquals(0, JxProtocol.doTestCommand(new byte[] { 0x33, (byte) 0x80, 1, (byte) 0xAB, (byte) (0x80 ^ 1 ^ 0xAB) }));
		assertEquals(7, JxProtocol.mAckStatus);
		jx.command("C5040080020200", "B5000000000000" + "00" + ascii("3601154110000002"));
		assertEquals("3601154110000002", JxProtocol.readDeviceSn());
		jx.command("C0", "B000" + repeat("00", 30) + ascii("JX-BOX V2.0"));
		// The Jx version has no third field: it is the release, then the box text that follows 32
		// bytes of B000 and zero padding.
		assertEquals("Android " + Build.VERSION.RELEASE + ";JX-BOX V2.0", ble.getVersion());
	}

	@Test
	public void authApiRepliesAndGdMaintenanceOverGdBox() {
		BleBox gd = connected(2);
		String rnd1 = repeat("1A", 32);
		// Each reply is spliced from known values so every AuthApi getter can be compared with the
		// piece it should cut out; C3's request carries rnd2 after the 01 passed as its first
		// argument.
		gd.command("A60100C0", "B6002200C0" + rnd1 + "80");
		assertTrue(AuthApi.auth_C0());
		assertEquals(rnd1, AuthApi.getRnd1());
		assertEquals("80", AuthApi.getA1());

		String rnd2 = repeat("2B", 32);
		String s1 = repeat("51", 128), e1 = repeat("E1", 128), sn = "0102030405060708";
		gd.command("A62200C301" + rnd2, "B6000901C3" + s1 + e1 + sn);
		assertTrue(AuthApi.auth_C3((byte) 1, rnd2));
		assertEquals(s1, AuthApi.getS1());
		assertEquals(e1, AuthApi.getE1());
		assertEquals(sn, AuthApi.getSN());

		String rnd1c6 = repeat("6C", 16), s1c6 = repeat("5C", 128);
		gd.command("A60100C6", "B6009A00C6" + sn + rnd1c6 + s1c6 + "81");
		assertTrue(AuthApi.auth_C6());
		assertEquals(rnd1c6, AuthApi.getRnd1());
		assertEquals(s1c6, AuthApi.getS1());

		gd.command("AE01C0", "BE0011C0" + ascii("4402154110000001"));
		assertEquals("4402154110000001", GdProtocol.readDeviceId());
		// 应答命令字不对
		gd.command("AE01C0", "BF0011C0" + ascii("4402154110000001"));
		assertNull(GdProtocol.readDeviceId());
	}

	@Test
	public void secureElementHelpersOverTheBoxEsam() {
		BleBox jx = connected(4);
		// ESAM answers registered on the Jx box; pki, cvchip, fm1280 and fm15160 all reach this
		// same ESAM through the link.
		jx.esam("00A4000002DF01", "9000");
		jx.esam("80CE00000400120011", "9000");
		jx.esam("80C7810080", repeat("C7", 16) + "9000");
		jx.esam("00B2010C80", repeat("B2", 16) + "9000");
		assertTrue(pki.EnterDir("DF01"));
		assertTrue(cvchip.GenSM2Key());
		// GetDevPubkey returns the response data without the trailing 9000 status word.
		assertEquals(repeat("C7", 16), fm1280.GetDevPubkey(1));
		assertEquals(repeat("B2", 16), fm15160.GetDevPubkey(1));

		// ESAM拒绝(6982)不发GET RESPONSE, 状态字保留
		String rnd = "1122334455667788";
		// The expected MAC is the first 4 bytes (8 hex digits) of a MAC under the all-FF key that
		// tearDown also restores, computed over the rnd the 0084 challenge returns.
		String mac = DES.CalcSingleMac("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF", rnd, "04C5920004").substring(0, 8);
		jx.esam("00A40000020002", "9000").esam("0084000008", rnd + "9000").esam("04C5920004" + mac, "6982");
		assertNull(pki.GetDevPubkey(2));
		// The 6982 status word from the ESAM is kept in gRetStatus.
		assertEquals(0x6982, BleApi.gRetStatus.getStatus());
		assertTrue(jx.requests().get(jx.requests().size() - 1).endsWith("04C5920004" + mac));

		// 主控密钥和PIN取自设置: PIN校验(长度随PIN), 外部认证, 安全报文写文件
		String key = repeat("11", 16);
		pki.sMasterKey = cvchip.szMasterKey = fm1280.szMasterKey = fm15160.szMasterKey = key;
		pki.sPin = cvchip.szPin = fm1280.szPin = fm15160.szPin = "12345678";
		// PIN 12345678 is 4 bytes, hence VERIFY length 04. The external-auth data is the triple
		// DES of the same rnd under the new key.
		jx.esam("002000000412345678", "9000").esam("00A40000023F00", "9000");
		jx.esam("0082000008" + DES.TripleDes((byte) 0, (byte) 0, rnd, key), "9000").esam("00A40000020015", "9000");
		// The update data 0102 is padded and encrypted under the key, then MAC'd over rnd like the
		// earlier secured command.
		String upd = "04D600000C" + DES.TripleDesWithPadding((byte) 0, (byte) 0, "0102", key, true);
		jx.esam(upd + DES.CalcSingleMac(key, rnd, upd).substring(0, 8), "9000");
		assertEquals(0, pki.VerifyPin());
		assertEquals(0, cvchip.VerifyPin());
		assertEquals(0, fm1280.VerifyPin());
		assertEquals(0, fm15160.VerifyPin());
		assertEquals(0, pki.DesExternalAuth());
		assertEquals(0, cvchip.DesExternalAuth());
		assertEquals(0, fm1280.DesExternalAuth());
		assertEquals(0, fm15160.UpdateFile("0015", "0102", true));
	}

	/**
	 * Canned card file data; readCardAndTopUpWithTac expects card ID 33010000000012345678, the
	 * plate and end date 20991231 to be read out of it.
	 */
	static final String FILE_0015 = "4554434953535545" + "16" + "40" + "33010000000012345678" + "20240101" + "20991231"
			+ "D5E341313233343500000000" + "00" + "00" + "01";

	@Test
	public void readCardAndTopUpWithTac() {
		BleBox box = connected(0);
		box.card("00A40000023F00", "9000").card("00A40000021001", "9000").card("00B095002B", FILE_0015 + "9000")
				.card("805C000204", "000027109000");
		CpuCardInfo card = new CpuCardInfo();
		// The balance reply 00002710 is hex for 10000, the Money expected.
		assertEquals(0, ble.ReadCardInfo(card));
		assertEquals("33010000000012345678", card.CardID);
		assertEquals("浙A12345", card.LicencePlateNumber);
		assertEquals(10000, card.Money);
		CardInformation info = new CardInformation();
		assertEquals(0, ble.getCardInformation(info));
		assertEquals("20991231", info.getExpiredDate());
		assertEquals(0, info.getCardStatus());

		// PIN 123456 is 3 bytes, hence VERIFY length 03.
		box.card("0020000003123456", "9000");
		// The amount 1000 is 000003E8 in the request. The reply holds old balance, serial 0005,
		// two single bytes, random 11223344 and MAC1 A1B2C3D4, before 9000.
		box.card("80500002" + "0B" + "01" + "000003E8" + "010203040506" + "10", "00002710" + "0005" + "01" + "00" + "11223344" + "A1B2C3D4" + "9000");
		CreditForLoadResult load = new CreditForLoadResult();
		assertEquals(0, ble.loadCreditGetMac1(1000, "010203040506", "123456", "02", "01", load));
		assertEquals("00002710", load.creditGetOldMoney());
		assertEquals("0005", load.creditGetPaySerial());
		assertEquals("11223344", load.creditGetRand());
		assertEquals("A1B2C3D4", load.creditGetMac1());
		box.card("805200000B" + "20261212081500" + "0A0B0C0D" + "04", "5E6F70819000");
		// Lc 0B is 11, the 7 date-time bytes plus the 4 MAC2 bytes; the trailing 04 asks for 4
		// bytes, and the TAC is the reply data before 9000.
		assertEquals(0, ble.loadCreditWriteCard("20261212081500" + "0A0B0C0D", load));
		assertEquals("5E6F7081", load.creditGetTac());
	}

	@Test
	public void topUpFailsOnShortMac1Reply() {
		BleBox box = connected(0);
		box.card("00A40000021001", "9000").card("0020000003123456", "9000");
		// 8050 只回旧余额, 无序号/随机数/MAC1
		box.card("80500002" + "0B" + "01" + "000003E8" + "010203040506" + "10", "00002710" + "9000");
		CreditForLoadResult load = new CreditForLoadResult();
		// A reply holding only the balance is too short for serial, random and MAC1, so -1 is
		// expected and no MAC1 is stored.
		assertEquals(-1, ble.loadCreditGetMac1(1000, "010203040506", "123456", "02", "01", load));
		assertNull(load.creditGetMac1());
	}

	@Test
	public void tyApduAndReplyOf128BytesOrMore() {
		BleBox box = connected(0);
		// A read reply of 128 bytes plus 9000 is 130 bytes. With its count and length bytes that
		// makes 132 bytes, which the box sends as 11 Ty frames of at most 13 data bytes.
		box.card("00D6950080" + repeat("11", 128), "9000").card("00B0950080", repeat("11", 128) + "9000");
		assertEquals("9000", TyProtocol.proCommand("00D6950080" + repeat("11", 128)));
		assertEquals(repeat("11", 128) + "9000", TyProtocol.proCommand("00B0950080"));
		box.esam("00D6820080" + repeat("22", 128), "9000").esam("00B0820080", repeat("22", 128) + "9000");
		assertEquals("9000", TyProtocol.samCommand("00D6820080" + repeat("22", 128)));
		assertEquals(repeat("22", 128) + "9000", TyProtocol.samCommand("00B0820080"));
	}

	@Test
	public void cardRecordsOverGdBox() {
		BleBox box = connected(2);
		String rec = "0005" + "000000" + "000003E8" + "02" + "010203040506" + "20261212" + "081500";
		String consume = "AA" + "29" + "00" + "3301" + "0102" + "03" + "5F5E1000" + "01" + "02" + repeat("00", 9) + "123456"
				+ "07" + "D5E341313233343500000000" + "00000000";
		String owner = "00" + "00" + "D5C5C8FD" + repeat("00", 16) + ascii("330102199001011234") + repeat("00", 14) + "00";
		box.card("00A40000023F00", "9000").card("00A40000021001", "9000").card("0020000003123456", "9000");
		// Record 3 answers 6A83, which ends the read although 5 records were asked for, so 2 come
		// back; consume record 2 ends that read the same way.
		box.card("00B201C417", rec + "9000").card("00B202C417", rec.replace("0005", "0006") + "9000").card("00B203C417", "6A83");
		box.card("00B201CC2B", consume + "9000").card("00B202CC2B", "6A83");
		box.card("00B0960037", owner + "9000");

		List<CardTransactionRecord> trans = new ArrayList<CardTransactionRecord>();
		assertEquals(0, ble.readCardTransactionRecord("123456", 5, trans));
		assertEquals(2, trans.size());
		assertEquals("0006", trans.get(1).getOnlineSn());
		// The amount 000003E8 is reported as decimal 1000.
		assertEquals("1000", trans.get(0).getTransAmount());
		List<CardConsumeRecord> consumes = new ArrayList<CardConsumeRecord>();
		assertEquals(0, ble.readCardConsumeRecord(5, consumes));
		assertEquals(1, consumes.size());
		assertEquals("0102", consumes.get(0).getTollStationId());
		CardOwner cardOwner = new CardOwner();
		assertEquals(0, ble.readCardOwnerRecord("123456", cardOwner));
		assertEquals("张三", cardOwner.getOwnerName());
		assertEquals("330102199001011234", cardOwner.getOwnerLicenseNumber());
	}

	@Test
	public void disconnectWithReconnectThenWithout() {
		BleBox box = connected(0);
		box.command("08", "AA");
		whats.clear();
		// disconnect(true) is expected to reconnect to the same box and post a fresh
		// MSG_CONNECTED; the 08 reply AA then gives a length of 1.
		ble.disconnect(true);
		assertEquals(BlueToothManage.MSG_CONNECTED, nextMessage());
		assertEquals(1, ble.transCommand(false, (byte) 0x08, new byte[0], 0, new byte[16]));

		// Without reconnect the link is gone: there is no device name, the card read returns -17,
		// and the raw command returns -1 with -17 in gRetStatus.
		ble.disconnect(false);
		assertNull(ble.getLinkDeviceName());
		assertEquals(-17, ble.ReadCardInfo(new CpuCardInfo()));
		assertEquals(-1, ble.transCommand(false, (byte) 0x08, new byte[0], 0, new byte[16]));
		assertEquals(-17, BleApi.gRetStatus.getStatus());
	}

	@Test
	public void connectFailsWithoutTheAreaService() {
		// The bond says area 4, but the box is built for area 0 and offers only the Ty service, so
		// the connect ends in MSG_ERROR.
		ConfigFile.setBondDevice("GV_BT_BOX-01", ADDR, false, 4);
		assertTrue(ble.initialize());
		box("GV_BT_BOX-01", ADDR, 0);
		assertTrue(ble.connect(ADDR));
		assertEquals(BlueToothManage.MSG_ERROR, nextMessage());
	}

	@Test
	public void tyChecksumErrorIsNotTakenAsReply() {
		BleBox box = connected(0);
		// These are the same values tearDown restores, except the first, which is 1000 instead of
		// 5000.
		ble.setParameter(new int[] { 1000, 30 });
		box.command("08", "AABBCC");
		// BleBox XORs each reply BCC with 0x5A. The SDK must reject the frame and return -2,
		// leaving rsp untouched so rsp[0] stays 0.
		box.badChecksum(true);
		byte[] rsp = new byte[16];
		assertEquals(-2, ble.transCommand(false, (byte) 0x08, new byte[0], 0, rsp));
		assertEquals(0, rsp[0]);
	}

	@Test
	public void gdAndJxChecksumErrorIsNotTakenAsReply() {
		BleBox gd = connected(2);
		ble.setParameter(new int[] { 1000, 30 });
		gd.command("AE01C0", "BE0011C0" + ascii("4402154110000001"));
		gd.badChecksum(true);
		byte[] rsp = new byte[64];
		assertEquals(-2, ble.transCommand(false, (byte) 0xAE, new byte[] { 1, (byte) 0xC0 }, 2, rsp));
		assertEquals(0, rsp[0]);
		ble.close();
		whats.clear();

		BleBox jx = connected(4);
		ble.setParameter(new int[] { 1000, 30 });
		jx.command("C0", "B000" + repeat("00", 30) + ascii("JX-BOX V2.0"));
		jx.badChecksum(true);
		assertEquals(-2, ble.transCommand(false, (byte) 0xC0, new byte[0], 0, rsp));
		assertEquals(0, rsp[0]);
	}

	@Test
	public void writeRejectedByTheStackIsAFailure() {
		BleBox gd = connected(2);
		ble.setParameter(new int[] { 1000, 30 });
		gd.command("AE01C0", "BE0011C0" + ascii("4402154110000001"));
		// The shadow GATT fails the write, so nothing reaches the box; -1 with status -7 is
		// expected.
		shadowOf(ProtoBufProtocol.mBluetoothGatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
		assertEquals(-1, ble.transCommand(false, (byte) 0xAE, new byte[] { 1, (byte) 0xC0 }, 2, new byte[64]));
		assertEquals(-7, BleApi.gRetStatus.getStatus());
		ble.close();
		whats.clear();

		BleBox ty = connected(0);
		ble.setParameter(new int[] { 1000, 30 });
		ty.command("08", "AA");
		shadowOf(TyProtocol.mBluetoothGatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
		assertEquals(-1, ble.transCommand(false, (byte) 0x08, new byte[0], 0, new byte[16]));
		assertEquals(-7, BleApi.gRetStatus.getStatus());
		// BleBox records requests only from writes that BleBox.Link passes on, so the list stays
		// empty.
		assertTrue(ty.requests().isEmpty());
	}

	@Test
	public void initializeFailsWithBluetoothOff() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertFalse(ble.initialize());
	}
}
