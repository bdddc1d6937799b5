/*
 * Runs obuApi's OBU issuing, reading and purchase flows against M910bReader, a reader behind
 * ShadowM910bLib with canned APDU replies per channel and module. setUp builds one OBU with an id
 * and a system file, answers on OBU channel 2 as esam, and answers on reader module 2 as psam.
 * Tests add the replies they need for module 1 or channel 1. Assertions check the received APDUs
 * on each channel: what each flow wrote, whether values from one reply are passed into the next
 * command, and whether the OBU was released.
 */
package com.lannovio.etc.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.android.recharge.ObuInterfaceTest.FILE_0015;
import static com.android.recharge.ObuInterfaceTest.gbk;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.android.recharge.ObuInterface;
import com.android.util.MyUtil;

import etc.obu.data.CardInformation;
import etc.obu.data.DsrcStatus;
import etc.obu.data.ObuSystemInformation;
import etc.obu.data.ObuVehicleInformation;
import etc.stubs.M910bReader;
import etc.stubs.ShadowM910bLib;

@RunWith(RobolectricTestRunner.class)
public class ObuApiTest {
	// 系统信息文件: 前 4 字节 D5E3BDAD 也是母卡的初始化码(未发行的 OBU)
	static final String SYS_FILE = gbk("浙江", 8) + "0110" + "3301000000000001" + "20230101" + "20331231" + "00";
	/**
	 * MAC returned by the canned modules, expected at the end of each secured write.
	 */
	static final String MAC = "C1C2C3C4";

	private M910bReader reader;
	private M910bReader.Obu obu;
	private M910bReader.Apdus esam, psam;
	private obuApi api = new obuApi();

	@Before
	public void setUp() {
		reader = ShadowM910bLib.reader = new M910bReader();
		// Each test starts with status 0, 0 regardless of what earlier tests left.
		DsrcApi.gRetStatus.setStatus(0, 0);
		obu = reader.obu = new M910bReader.Obu();
		obu.id = MyUtil.hexToBin("01020304");
		obu.sysFile = MyUtil.hexToBin(SYS_FILE);
		esam = obu.channel(2).on("00A4", "9000").on("80F6000304", "E1E2E3E49000").on("0084000004", "A1A2A3A49000")
				.on("84D4", "9000").on("04D6", "9000");
		psam = reader.module(2).on("00A4", "9000").on("801A", "9000").on("80FA0500", MAC + "9000");
	}

	@Test
	public void makeObu1IssuesAFreshObu() {
		// 56 zeros turned into ones give 28 bytes of 11 hex, expected after 84D401001C, where 1C
		// is 28.
		String key = MyUtil.binToHex(new byte[28], 0, 28).replace('0', '1');
		reader.module(1).on("00A4", "9000").on("0020", "9000").on("00B0900008", "4B9A2CB0138A782673D8")
				.on("8040", "9000").on("8042", key + "9000").on("80F8", MAC + "9000");
		String data = "0102" + "3301000000000002" + "0000000000000000";
		assertEquals(DsrcStatus.OK, api.MakeObu1(1, data));
		// 系统信息从 0 起写: 密钥区代码 + 系统信息 4..8 + 数据
		assertTrue(esam.received.contains("04D681001E" + "4B4B4B4B" + "00000000" + data + MAC));
		assertTrue(esam.received.contains("84D401001C" + key));
		assertTrue(obu.released);
	}

	@Test
	public void makeObu1VerifiesTheKeyCardPinOfTheSetting() {
		M910bReader.Apdus keycard = reader.module(1).on("00A4", "9000").on("0020", "9000").on("00B0", "6A82");
		// A 6-byte PIN gives VERIFY length 06; finally restores the 8-byte setting so other tests
		// see it.
		obuApi.xsKEYCARD_PIN = "313233343536";
		try {
			assertEquals(DsrcStatus.ERR_ACKSTATUS, api.MakeObu1(1, "0102" + "3301000000000002" + "0000000000000000"));
		} finally {
			obuApi.xsKEYCARD_PIN = "3132333435363738";
		}
		// The 6A82 reply to the third APDU stops the flow, so exactly three APDUs reach the key
		// card.
		assertEquals(Arrays.asList("00A4000C023F00", "0020000106313233343536", "00B0900008"), keycard.received);
	}

	@Test
	public void makeObu2WritesTheDatesAndTheVehicleFile() {
		ObuVehicleInformation veh = new ObuVehicleInformation();
		veh.setVehInfo(MyUtil.hexToBin(gbk("浙A12345", 59)));
		String dates = "2024010120340101";
		assertEquals(DsrcStatus.OK, api.MakeObu2(2, "DF01", "4601", 2, "DF01", "4602", dates, veh));
		// The 801A request carries 3301000000000001 from SYS_FILE followed by the file's first
		// four bytes twice.
		assertTrue(psam.received.contains("801A460110" + "3301000000000001" + "D5E3BDAD" + "D5E3BDAD"));
		// 0C is 12, the 8 date bytes plus the MAC; the vehicle write's 3F is 63, the 59 vehicle
		// bytes plus the MAC.
		assertTrue(esam.received.contains("04D681120C" + dates + MAC));
		assertTrue(esam.received.contains("04D681003F" + veh.getxsVehInfo() + MAC));
		assertTrue(obu.released);
	}

	@Test
	public void makeObu3ActivatesTheObu() {
		assertEquals(DsrcStatus.OK, api.MakeObu3(2, "DF01", "4601"));
		// 05 is the 1 data byte plus the 4-byte MAC.
		assertTrue(esam.received.contains("04D6811A05" + "01" + MAC));
		assertTrue(obu.released);
	}

	@Test
	public void readSystemFileFindsAndReleasesTheObu() {
		assertEquals(DsrcStatus.OK, api.ReadSystemFile());
		assertEquals(0, obu.mmi);
		assertTrue(obu.released);
		reader.obu = null;
		// With no OBU present, the same read reports ERR_NOOBU.
		assertEquals(DsrcStatus.ERR_NOOBU, api.ReadSystemFile());
	}

	@Test
	public void cpuCardPurchaseRunsThePurchaseBetweenPsamAndCard() {
		String record = "AA2900" + "3301" + "0102" + "03" + "65A4C8F0" + "01" + "00" + "000000000000000000" + "000123"
				+ "01" + gbk("浙A12345", 12) + "00000000";
		// Values chain between the two devices. The PSAM's 112233445566 goes into the card's 8050
		// request, and PSAM 8070's 00000010 and D1D2D3D4 go into the card's 8054. The second half
		// of the 8054 reply, F1F2F3F4, goes into the PSAM's final 8072.
		psam.on("00B0960006", "1122334455669000").on("8070", "00000010" + "D1D2D3D4" + "9000").on("8072", "9000");
		M910bReader.Apdus icc = obu.channel(1).on("00A4", "9000").on("00B095002B", FILE_0015 + "9000")
				.on("805C000204", "000004D29000").on("00B201CC2B", record + "9000")
				.on("8050", "000004D2" + "0002" + "000000" + "01" + "00" + "B1B2B3B4" + "9000").on("80DC", "9000")
				.on("8054", "E1E2E3E4" + "F1F2F3F4" + "9000");
		assertEquals(DsrcStatus.OK, api.CpuCardPurchase(2, "DF01"));
		assertTrue(icc.received.contains("805003020B01" + "00000000" + "112233445566"));
		assertTrue(icc.received.contains("805401000F" + "00000010" + "20111015010203" + "D1D2D3D4"));
		assertEquals("8072000004F1F2F3F4", psam.received.get(psam.received.size() - 1));
		assertTrue(obu.released);
	}

	@Test
	public void obuReadVehicleFileDecryptsAndChecksTheVehicleFile() {
		String rand = "0102030405060708", mac = "0A0B0C0D0E0F1011", veh = gbk("浙A12345", 59);
		// 144 fives give 72 bytes of 55 hex, sent whole after 80FA800048, where 48 is 72.
		String secure = MyUtil.binToHex(new byte[72], 0, 72).replace('0', '5');
		obu.secureFile = MyUtil.hexToBin(secure);
		psam.on("0084000008", rand + "9000").on("80FA8000", "44" + mac + veh + "80000000" + "9000")
				.on("80FA0800", mac + "9000");
		ObuSystemInformation sys = new ObuSystemInformation();
		// findObu fills sys, which Obu_ReadVehicleFile is then given.
		assertEquals(0, new ObuInterface(RuntimeEnvironment.getApplication()).findObu(sys, new CardInformation()));

		ObuVehicleInformation vehInfo = new ObuVehicleInformation();
		assertEquals(0, api.Obu_ReadVehicleFile(2, "DF01", "5903", sys, vehInfo));
		assertTrue(vehInfo.getStatus());
		assertEquals("浙A12345", vehInfo.getLicencePlateNumber());
		assertTrue(psam.received.contains("80FA800048" + secure));
		// The check command length is 8 + 59 = 67, or 43 hex, covering rand then the vehicle
		// bytes.
		assertTrue(psam.received.contains(String.format("80FA0800%02X", 8 + 59) + rand + veh));
	}
}
