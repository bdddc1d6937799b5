package com.android.recharge;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// desjni is the BouncyCastle stand-in etc.stubs.ShadowDESJNILib
@RunWith(RobolectricTestRunner.class)
public class DESTest {

	/**
	 * The GB/T 32907 example key, also used as plaintext below.
	 */
	private static final String SM4_KEY = "0123456789ABCDEFFEDCBA9876543210";
	private static final String IV16 = "000102030405060708090A0B0C0D0E0F";

	@Test
	public void sm3AndSm4MatchTheStandardExamples() {
		// GB/T 32905 example 1: SM3("abc")
		assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0", DES.SM3("616263"));
		// GB/T 32907 example 1: key = plaintext
		assertEquals("681EDF34D206965E86B3E94F536E4246", DES.Sm4Ecb(SM4_KEY, 1, SM4_KEY));
		// Sm4Ecb takes 1 to encrypt and 0 to decrypt, the opposite of TripleDes's first argument.
		assertEquals(SM4_KEY, DES.Sm4Ecb(SM4_KEY, 0, "681EDF34D206965E86B3E94F536E4246"));
		// CBC: the IV and each cipher block chain into the next block
		String cbc = "A9A268883A336315BAC0C9C9FF350AB1B236A4A85616D4AABF0A83555C7D4115";
		// The second plaintext block repeats the first, yet its cipher block differs.
		assertEquals(cbc, DES.Sm4Cbc(SM4_KEY, 1, IV16, SM4_KEY + SM4_KEY));
		assertEquals(SM4_KEY + SM4_KEY, DES.Sm4Cbc(SM4_KEY, 0, IV16, cbc));
	}

	@Test
	public void tripleDesMatchesSp80067Example() {
		String key = "0123456789ABCDEF23456789ABCDEF01456789ABCDEF0123";
		String plain = "54686520717566636B2062726F776E20666F78206A756D70"; // "The qufck brown fox jump"
		String cipher = "A826FD8CE53B855FCCE21C8112256FE668D5C05DD9B6B900";
		// The first argument 0 encrypts and 1 decrypts.
		assertEquals(cipher, DES.TripleDes((byte) 0, (byte) 0, plain, key));
		assertEquals(plain, DES.TripleDes((byte) 1, (byte) 0, cipher, key));
	}

	@Test
	public void macsPad80AndChainFromInitData() {
		String key = "0123456789ABCDEFFEDCBA9876543210";
		// 10 bytes, so 80 and five 00 bytes fill the second 8-byte block.
		String cmd = "04D695000A0102030405";
		// DES CBC-MAC with the left half over cmd 80 00.., IV = InitData
		assertEquals("62FB31066D011D3B", DES.CalcSingleMac(key, "1122334455667788", cmd));
		// aligned data gets a whole 80 00.. block
		assertEquals("5345E8659EDA4D77", DES.CalcSingleMac(key, "0000000000000000", "1122334455667788"));
		// X9.19: last block through 3DES with both halves
		assertEquals("EC3A17E977C7B400", DES.CalcTripleMac(key, "1122334455667788", cmd));
		// SM4: first 4 bytes of the last CBC block over cmd 80 00..
		assertEquals("185C1D4B", DES.Sm4CbcMacWithPadding(SM4_KEY, IV16, cmd));
	}

	@Test
	public void diversifyEncryptsDataAndItsComplement() {
		String master = "0123456789ABCDEFFEDCBA9876543210";
		String d = "1234567890ABCDEF";
		// This is d with every hex digit taken from F, e.g. 1 → E, A → 5.
		String notD = "EDCBA9876F543210";
		assertEquals(DES.TripleDes((byte) 0, (byte) 0, d, master) + DES.TripleDes((byte) 0, (byte) 0, notD, master),
				DES.DesDiversify(d, master));
	}

	@Test
	public void paddedEncryptionRoundTripsWithLengthByte() {
		String key = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
		String data = "0102030405";
		String des = DES.TripleDesWithPadding((byte) 0, (byte) 0, data, key, true);
		// 5 data bytes plus the length byte pad to one 8-byte block of 16 hex digits. SM4 pads to
		// 16 bytes, 32 digits.
		assertEquals(16, des.length());
		assertEquals(data, DES.TripleDesWithPadding((byte) 1, (byte) 0, des, key, true));
		String sm4 = DES.Sm4EcbWithPadding(key, 1, data, true);
		assertEquals(32, sm4.length());
		assertEquals(data, DES.Sm4EcbWithPadding(key, 0, sm4, true));
		assertEquals(data, DES.Sm4CbcWithPadding(key, 0, IV16, DES.Sm4CbcWithPadding(key, 1, IV16, data, true), true));
		// a length byte of 128 and more reads back unsigned
		String data128 = new String(new char[128]).replace("\0", "A5");
		assertEquals(data128, DES.TripleDesWithPadding((byte) 1, (byte) 0, DES.TripleDesWithPadding((byte) 0, (byte) 0, data128, key, true), key, true));
		assertEquals(data128, DES.Sm4EcbWithPadding(key, 0, DES.Sm4EcbWithPadding(key, 1, data128, true), true));
		assertEquals(data128, DES.Sm4CbcWithPadding(key, 0, IV16, DES.Sm4CbcWithPadding(key, 1, IV16, data128, true), true));
	}
}
