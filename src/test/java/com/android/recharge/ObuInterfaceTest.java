/*
 * Tests ObuInterface, and DsrcApi directly, against an M910bReader that holds scripted replies and
 * records the commands it gets. Before each test setUp puts a new reader into
 * ShadowM910bLib.reader, resets the shared static DsrcApi.gRetStatus and builds a new
 * ObuInterface, so no replies or status carry over. Each test scripts replies by command prefix,
 * calls the interface, then asserts both the parsed results and the exact commands the reader,
 * module or OBU channel received. gbk, card, obu and rec build the card files, reader replies, OBU
 * and Intel HEX lines that the tests share.
 */
package com.android.recharge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.android.util.MyUtil;
import com.lannovio.etc.manage.DsrcApi;

import etc.obu.data.CardConsumeRecord;
import etc.obu.data.CardInformation;
import etc.obu.data.CardOwner;
import etc.obu.data.CardTransactionRecord;
import etc.obu.data.DeviceInformation;
import etc.obu.data.ObuSystemInformation;
import etc.obu.data.ReturnStatus;
import etc.obu.data.ServiceStatus;
import etc.stubs.M910bReader;
import etc.stubs.ShadowM910bLib;

@RunWith(RobolectricTestRunner.class)
public class ObuInterfaceTest {
	public static final String CARD_ID = "33011234567890123456";
	/**
	 * Made of 8 bytes of province, 16, 40, the 10-byte card id, start and expiry dates, a 12-byte
	 * plate and three bytes: 43 bytes, the 0x2B that 00B095002B reads.
	 */
	public static final String FILE_0015 = gbk("浙江", 8) + "1640" + CARD_ID + "20230101" + "20991231"
			+ gbk("浙A12345", 12) + "000001";
	/**
	 * 8 + 2 + 8 + 4 + 4 + 1 = 27 bytes; with this file findObu reports the tear flag 已拆卸.
	 */
	static final String SYS_FILE = gbk("浙江", 8) + "0110" + "3301000000000001" + "20230101" + "20331231" + "02";

	/**
	 * Gives each test a folder that JUnit deletes afterwards, used for the firmware files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private M910bReader reader;
	private ObuInterface obu;

	/**
	 * Arrays.copyOf pads with zero bytes or cuts to exactly len bytes, so gbk("浙江", 8) gives 4 GBK
	 * bytes plus 4 zeros as 16 hex digits.
	 */
	public static String gbk(String s, int len) {
		return MyUtil.binToHex(Arrays.copyOf(s.getBytes(Charset.forName("GBK")), len), 0, len);
	}

	@Before
	public void setUp() {
		// The shadowed native library talks to whatever reader this static field holds, so each
		// test swaps in its own.
		reader = ShadowM910bLib.reader = new M910bReader();
		// gRetStatus is static and shared; once the hex test leaves UPDATE_PROGRESS in it, later
		// calls are refused unless it is reset here.
		DsrcApi.gRetStatus.setStatus(0, 0);
		obu = new ObuInterface(RuntimeEnvironment.getApplication());
	}

	/**
	 * Scripts module 0 for getCardInformation, with a balance of 0x4D2 = 1234. It returns the
	 * Apdus so tests can read received or register a prefix again to change a reply.
	 */
	private M910bReader.Apdus card() {
		return reader.module(0).on("00A4", "9000").on("0020", "9000").on("00B095002B", FILE_0015 + "9000")
				.on("805C000204", "000004D29000");
	}

	@Test
	public void openAndCloseTheReader() {
		assertEquals(0, obu.dsrcOpen());
		assertTrue(reader.open);
		obu.dsrcClose();
		assertFalse(reader.open);
	}

	@Test
	public void deviceInformationHasVersionBatteryAndSn() {
		reader.version = "M910B V1.02";
		reader.battery = 80;
		reader.sn = "M910B0001";
		// With battery 80 the Battery field reads 电量正常.
		DeviceInformation info = obu.getDeviceInformation();
		assertEquals("M910B V1.02", info.Version);
		assertEquals("电量正常", info.Battery);
		assertEquals("M910B0001", info.Sn);
		assertEquals("UartEtc-SDK-V2.1", obu.sdkVersion());
	}

	@Test
	public void aReaderErrorStatusIsTheErrorCode() {
		// A nonzero reader status makes the read fail, leaving Version null, and getErrCode then
		// reports that same 5.
		reader.status = 5;
		assertNull(obu.getDeviceInformation().Version);
		assertEquals(5, obu.getErrCode().getStatus());
	}

	@Test
	public void txPowerIsSetThenTheVersionRead() {
		reader.version = "V1";
		// The channel comes first and the power second; the call returns the reader's version.
		assertEquals("V1", obu.setDsrcTxPower(2, 20));
		assertEquals(20, reader.txPower);
		assertEquals(2, reader.txChannel);
	}

	@Test
	public void moduleResetResetsThatModule() {
		assertEquals(0, obu.moduleReset((byte) 3));
		assertEquals(Arrays.asList(3), reader.resetModules);
	}

	@Test
	public void getCardInformationReadsTheCardAndItsStatusFromTheDates() {
		// Card status comes from the expiry date against the current clock: 20991231 gives 0, and
		// the past date 20200101 used further down gives 1.
		card();
		CardInformation info = new CardInformation();
		assertEquals(0, obu.getCardInformation(info));
		assertEquals(CARD_ID, info.getCardId());
		assertEquals("浙江", info.getProvider());
		assertEquals("浙A12345", info.getVehicleNumber());
		assertEquals(1234, info.getBalance());
		// The balance of 1234 is shown with two decimals as "12.34".
		assertEquals("12.34", info.getBalanceString());
		assertEquals(0, info.getCardStatus());
		reader.module(0).on("00B095002B", FILE_0015.replace("20991231", "20200101") + "9000");
		assertEquals(0, obu.getCardInformation(info));
		assertEquals(1, info.getCardStatus());
	}

	@Test
	public void aStatusWordOtherThan9000IsReturned() {
		// A later registration of 00B095002B replaces the 9000 reply, so 6A82 becomes the return
		// value and appears in the error string.
		card().on("00B095002B", "6A82");
		assertEquals(0x6A82, obu.getCardInformation(new CardInformation()));
		assertTrue(obu.getErrCode().getErrString().contains("0x6A82"));
	}

	@Test
	public void topUpGetsMac1FormsMac2AndWritesTheCardForTheTac() {
		String terminal = "112233445566", rand = "11223344", serial = "0001";
		String session = DES.TripleDes((byte) 0, (byte) 0, rand + serial + "8000", DsrcApi.genCreditKey(CARD_ID));
		// The balance is 0x64 = 100 and the amount is 0x3E8 = 1000; the card's 8050 reply below
		// carries the same balance, rand and serial.
		String mac1 = DES.CalcSingleMac(session, "0000000000000000", "00000064" + "000003E8" + "02" + terminal).substring(0, 8);
		M910bReader.Apdus card = card().on("8050", "00000064" + serial + "0100" + rand + mac1 + "9000")
				.on("8052", "AABBCCDD9000");

		ServiceStatus st = obu.loadCreditGetMac1(CARD_ID, 1000, terminal, "123456", "02", "01");
		assertEquals(0, st.getServiceCode());
		// a_cid drops the first four digits of CARD_ID ("3301"), and a_cbb is the balance 0x64
		// written as 100 in decimal.
		assertEquals("a_cid=1234567890123456&a_pt=1000&a_rnd=11223344&a_cbb=100&a_m1=" + mac1 + "&a_on=0001",
				st.getServiceInfo());
		// The commands go: select 1001, verify with the 3-byte PIN 123456, then 8050 with an
		// 0x0B-byte body holding 01, amount 0x3E8, the terminal and a trailing 10.
		assertEquals(Arrays.asList("00A40000021001", "0020000003123456", "805000020B01000003E8" + terminal + "10"),
				card.received);

		String dateMac2 = obu.FormDataMac2(CARD_ID, terminal, "02", "1000", rand, "100", mac1, serial);
		// dateMac2 is 14 hex digits (7 bytes) plus an 8-digit MAC2 over amount, "02", terminal and
		// those 7 bytes under the session key: 22 digits, or 11 bytes.
		assertEquals(DES.CalcSingleMac(session, "0000000000000000",
				"000003E8" + "02" + terminal + dateMac2.substring(0, 14)).substring(0, 8), dateMac2.substring(14));

		st = obu.loadCreditWriteCard(dateMac2);
		assertEquals(0, st.getServiceCode());
		assertEquals("AABBCCDD", st.getServiceInfo());
		// The write is the fourth command; its length byte 0x0B equals the 11 bytes of dateMac2.
		assertEquals("805200000B" + dateMac2 + "04", card.received.get(3));
	}

	@Test
	public void aMac1ThatDoesNotVerifyGivesNoMac2AndAnEmptyMac2IsRefused() {
		// The MAC1 "00000000" does not verify, so no MAC2 is formed and the status is ERR_MAC.
		assertNull(obu.FormDataMac2(CARD_ID, "112233445566", "02", "1000", "11223344", "100", "00000000", "0001"));
		assertEquals(ReturnStatus.ERR_MAC, obu.getErrCode().getStatus());
		assertEquals(ReturnStatus.ERR_PARA, obu.loadCreditWriteCard("").getServiceCode());
		// No module was touched, which shows the empty MAC2 was refused before anything reached
		// the reader.
		assertTrue(reader.modules.isEmpty());
	}

	@Test
	public void recordReadsReturnTransactionsConsumptionAndOwner() {
		// The transaction record is 2+3+4+1+6+4+3 = 23 bytes (0x17), and the consumption record is
		// 43 bytes (0x2B), matching their read commands.
		String trans = "0001" + "000000" + "000003E8" + "02" + "112233445566" + "20240115" + "101112";
		String consume = "AA2900" + "3301" + "0102" + "03" + "65A4C8F0" + "01" + "00" + "000000000000000000"
				+ "000123" + "01" + gbk("浙A12345", 12) + "00000000";
		// 2 + 20 + 32 + 1 = 55 bytes, the 0x37 that 00B0960037 reads.
		String owner = "0000" + gbk("张三", 20) + gbk("330102199001011234", 32) + "00";
		// Record 2 of each file answers 6A83, so although 10 records are asked for, each list ends
		// up with one record and the call still returns 0.
		M910bReader.Apdus card = card().on("00B201C417", trans + "9000").on("00B202C417", "6A83")
				.on("00B201CC2B", consume + "9000").on("00B202CC2B", "6A83").on("00B0960037", owner + "9000");

		List<CardTransactionRecord> transactions = new ArrayList<>();
		assertEquals(0, obu.readCardTransactionRecord("123456", 10, transactions));
		assertEquals(1, transactions.size());
		// The amount 0x3E8 is returned as the decimal string "1000".
		assertEquals("1000", transactions.get(0).getTransAmount());
		assertEquals("20240115", transactions.get(0).getTransDate());

		List<CardConsumeRecord> consumption = new ArrayList<>();
		assertEquals(0, obu.readCardConsumeRecord(10, consumption));
		assertEquals(1, consumption.size());
		assertEquals("0102", consumption.get(0).getTollStationId());

		CardOwner cardOwner = new CardOwner();
		assertEquals(0, obu.readCardOwnerRecord("123456", cardOwner));
		assertEquals("张三", cardOwner.getOwnerName());
		assertEquals("330102199001011234", cardOwner.getOwnerLicenseNumber());
		// The owner read ends by selecting 3F00, verifying the PIN and reading 0096, in that
		// order.
		assertEquals(Arrays.asList("00A40000023F00", "0020000003123456", "00B0960037"),
				card.received.subList(card.received.size() - 3, card.received.size()));
	}

	@Test
	public void aConsumptionRecordShorterThan43BytesIsNotParsed() {
		// 40 字节的记录 + 9000
		card().on("00B201CC2B", MyUtil.binToHex(new byte[40], 0, 40) + "9000");
		List<CardConsumeRecord> consumption = new ArrayList<>();
		assertEquals(0, DsrcApi.readCardConsumeRecord(10, consumption));
		assertTrue(consumption.isEmpty());
	}

	@Test
	public void passThroughsCarryFramesAndApdus() {
		reader.version = "V1";
		byte[] res = new byte[512];
		// transCommand passes the raw 4-byte frame through and returns the reply length, 7, with
		// the reply written into res.
		assertEquals(7, obu.transCommand(new byte[] { (byte) 0xC1, 1, 0, (byte) 0xA3 }, 4, res));
		assertEquals("D1000300A35631", MyUtil.binToHex(res, 0, 7));

		reader.module(2).on("0084", "112233449000").on("00A4", "6A82");
		String[] commands = { "0084000004", "00A40000021001" };
		// dsrcCosCommand overwrites each command string in place with that command's reply and
		// returns 0 even though one reply is 6A82.
		assertEquals(0, obu.dsrcCosCommand((byte) 2, 2, commands));
		assertArrayEquals(new String[] { "112233449000", "6A82" }, commands);
		// judgeResp looks at the two replies and returns 0x6A82, the status word that is not 9000.
		assertEquals(0x6A82, DsrcApi.judgeResp(2, commands));

		// An OBU with no card file is still found; obuCosCommand then works on channel 2 the same
		// in-place way.
		reader.obu = obu(null);
		reader.obu.channel(2).on("0084", "AABBCCDD9000").on("00A4", "9000");
		assertEquals(0, obu.findObu(new ObuSystemInformation(), new CardInformation()));
		commands = new String[] { "0084000004", "00A40000023F00" };
		assertEquals(0, obu.obuCosCommand(2, 2, commands));
		assertArrayEquals(new String[] { "AABBCCDD9000", "9000" }, commands);
	}

	/**
	 * Builds an OBU with id 01020304 and SYS_FILE; a null cardFile leaves the card file null.
	 */
	static M910bReader.Obu obu(String cardFile) {
		M910bReader.Obu o = new M910bReader.Obu();
		o.id = MyUtil.hexToBin("01020304");
		o.sysFile = MyUtil.hexToBin(SYS_FILE);
		o.cardFile = cardFile == null ? null : MyUtil.hexToBin(cardFile);
		return o;
	}

	@Test
	public void findObuReadsItsCardGetsTheSecureFileAndReleasesIt() {
		// 72 zero bytes give 144 '0' digits, which become '5's: 72 bytes of 0x55.
		String secure = MyUtil.binToHex(new byte[72], 0, 72).replace('0', '5');
		M910bReader.Obu o = reader.obu = obu(FILE_0015);
		o.secureFile = MyUtil.hexToBin(secure);
		o.channel(1).on("00A4", "9000").on("00B095002B", FILE_0015 + "9000").on("805C000204", "000004D29000");

		ObuSystemInformation sys = new ObuSystemInformation();
		CardInformation card = new CardInformation();
		assertEquals(0, obu.findObu(sys, card));
		assertEquals("01020304", sys.getObuId());
		assertEquals("3301000000000001", sys.getSerialNumber());
		assertEquals("已拆卸", sys.getTearFlag());
		assertEquals(CARD_ID, card.getCardId());

		assertEquals(0, obu.obuReadCpuCard(sys, card));
		assertEquals(1234, card.getBalance());
		// Channel 1 gets only the select, the 0015 read and the balance read; no PIN verify is
		// sent.
		assertEquals(Arrays.asList("00A40000021001", "00B095002B", "805C000204"), o.channel(1).received);

		assertEquals(secure, obu.obuGetSecure("1122334455667788"));
		// The frame the OBU got carries the 8-byte random passed to obuGetSecure.
		assertEquals("0100148001" + "0000" + "3B" + "1122334455667788" + "0000",
				MyUtil.binToHex(o.getSecure, 0, o.getSecure.length));

		// Releasing with both flags true leaves mmi at 0 and the OBU marked released.
		assertEquals(0, obu.obuRelease(true, true));
		assertEquals(0, o.mmi);
		assertTrue(o.released);
	}

	@Test
	public void zeroCommandsAndAMissingObuAreErrors() {
		// A command count of zero is ERR_PARA for both paths, while an absent OBU makes find and
		// read time out.
		assertEquals(ReturnStatus.ERR_PARA, obu.dsrcCosCommand((byte) 2, 0, new String[0]));
		assertEquals(ReturnStatus.ERR_PARA, obu.obuCosCommand(2, 0, new String[0]));
		assertEquals(ReturnStatus.ERR_TIMEOUT, obu.findObu(new ObuSystemInformation(), new CardInformation()));
		assertEquals(ReturnStatus.ERR_TIMEOUT, obu.obuReadCpuCard(new ObuSystemInformation(), new CardInformation()));
	}

	// Intel HEX record with its checksum
	private static String rec(int addr, int type, String data) {
		// Byte count, 16-bit address, record type, then the data, all in hex.
		String body = String.format("%02X%04X%02X%s", data.length() / 2, addr, type, data);
		int sum = 0;
		for (byte b : MyUtil.hexToBin(body)) {
			sum += b & 0xFF;
		}
		// The checksum is the two's complement of the low byte of the sum; rec(0, 1, "") has sum 1
		// and gives ":00000001FF".
		return ":" + body + String.format("%02X", -sum & 0xFF);
	}

	@Test
	public void dsrcUpdateHexSendsTheSectionsOfTheHexFile() throws IOException {
		File hex = tmp.newFile("fw.hex");
		// Type 4 with 0800 sets the upper address so the base is 0x08000000; the data sits at 0x00
		// and 0x10, and type 1 ends the file.
		Files.write(hex.toPath(), Arrays.asList(rec(0, 4, "0800"), rec(0x0000, 0, "01020304"),
				rec(0x0010, 0, "05060708"), rec(0, 1, "")));
		assertEquals(0, obu.dsrcUpdateHex(hex.getPath()));

		// The 12-byte gap from 0x04 to 0x0F is filled with FF, so the single section is 20 bytes
		// long.
		String image = "01020304" + "FFFFFFFFFFFFFFFFFFFFFFFF" + "05060708";
		int sum = 1 + 2 + 3 + 4 + 12 * 0xFF + 5 + 6 + 7 + 8;
		// updateStart holds the address, length 20, the byte sum 10 + 3060 + 26 = 3096 and the
		// section count 1.
		assertArrayEquals(new int[] { 0x08000000, 20, sum, 1 }, reader.updateStart);
		M910bReader.Section s = reader.sections.get(0);
		assertEquals(0x08000000, s.addr);
		assertEquals(20, s.length);
		assertEquals(sum, s.checksum);
		assertEquals(image, MyUtil.binToHex(s.data.toByteArray(), 0, s.data.size()));

		// A path with no file gives ERR_FILE.
		assertEquals(ReturnStatus.ERR_FILE, obu.dsrcUpdateHex(new File(tmp.getRoot(), "none.hex").getPath()));
		// while an update runs, other commands are refused
		DsrcApi.gRetStatus.setStatus(ReturnStatus.UPDATE_PROGRESS, 0);
		assertEquals(ReturnStatus.UPDATE_PROGRESS, obu.transCommand(new byte[] { (byte) 0xC1, 1, 0, (byte) 0xA3 }, 4, new byte[512]));
	}

	@Test
	public void dsrcUpdateBinSendsTheFileIn1024ByteSections() throws IOException {
		// Byte values count 0 to 255 and wrap, so a misplaced section shows up in the array
		// comparison.
		byte[] bin = new byte[1500];
		for (int i = 0; i < bin.length; i++) {
			bin[i] = (byte) i;
		}
		File f = tmp.newFile("fw.bin");
		Files.write(f.toPath(), bin);
		assertEquals(0, obu.dsrcUpdateBin(f.getPath()));
		// 1500 bytes split into 1024 + 476, so there are two sections and the second starts at
		// 1024.
		assertEquals(2, reader.updateStart[3]);
		assertEquals(1024, reader.sections.get(1).addr);
		byte[] sent = new byte[1500];
		System.arraycopy(reader.sections.get(0).data.toByteArray(), 0, sent, 0, 1024);
		System.arraycopy(reader.sections.get(1).data.toByteArray(), 0, sent, 1024, 476);
		assertArrayEquals(bin, sent);

		reader.status = 3;
		// A nonzero reader status comes back as dsrcUpdateBin's return value.
		assertEquals(3, obu.dsrcUpdateBin(f.getPath()));
	}
}
