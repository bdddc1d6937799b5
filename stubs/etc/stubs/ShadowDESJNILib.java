package etc.stubs;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.android.recharge.DESJNILib;

/**
 * Stand-in for the native crypto library "desjni" (com.android.recharge.DESJNILib): the same
 * functions, computed with BouncyCastle's lightweight API.
 * <ul>
 * <li>CalcSingleMac: DES CBC-MAC with the first 8 key bytes; CalcTripleMac: ANSI X9.19 MAC (DES
 * chain with the left half, last block 3DES with the whole 16/24-byte key). Both pad 80 00.. to a
 * multiple of 8 (a whole block when aligned), InitData (8 bytes) is the chaining value, 8 MAC
 * bytes are written.</li>
 * <li>DesDiversify: PBOC diversification of a 16-byte key, once per 8-byte block D of In:
 * key = 3DES(key, D) || 3DES(key, ~D); 16 bytes are written.</li>
 * <li>TripleDes: bType 0 encrypt, 1 decrypt; bMode 0 ECB, else CBC from a zero IV (the same for
 * one block); key of 16 or 24 bytes; datalen a multiple of 8.</li>
 * <li>Sm4Ecb/Sm4Cbc: nMode 1 encrypt, else decrypt; 16-byte key; pIv the chaining value; whole
 * 16-byte blocks of nInputLen.</li>
 * <li>SM3: 32-byte digest.</li>
 * </ul>
 * Returns 1 on success, 0 on bad lengths.
 */
@Implements(DESJNILib.class)
public class ShadowDESJNILib {

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static int CalcTripleMac(byte[] TripleKey, byte[] InitData, int nEnDataLen, byte[] EnData, byte[] MAC) {
		if (TripleKey == null || (TripleKey.length != 16 && TripleKey.length != 24)) {
			return 0;
		}
		return mac(new ISO9797Alg3Mac(new DESEngine(), new ISO7816d4Padding()), TripleKey, InitData, nEnDataLen, EnData, MAC);
	}

	@Implementation
	protected static int CalcSingleMac(byte[] SingleKey, byte[] InitData, int nEnDataLen, byte[] EnData, byte[] MAC) {
		if (SingleKey == null || SingleKey.length < 8) {
			return 0;
		}
		byte[] key = new byte[8];
		System.arraycopy(SingleKey, 0, key, 0, 8);
		return mac(new CBCBlockCipherMac(new DESEngine(), 64, new ISO7816d4Padding()), key, InitData, nEnDataLen, EnData, MAC);
	}

	@Implementation
	protected static int DesDiversify(byte[] In, byte[] Out, int datalen, byte[] Key, int keylen) {
		if (datalen <= 0 || datalen % 8 != 0 || keylen != 16) {
			return 0;
		}
		byte[] key = new byte[16];
		System.arraycopy(Key, 0, key, 0, 16);
		for (int off = 0; off < datalen; off += 8) {
			BlockCipher cipher = new DESedeEngine();
			cipher.init(true, new KeyParameter(key));
			byte[] next = new byte[16];
			byte[] d = new byte[8];
			System.arraycopy(In, off, d, 0, 8);
			cipher.processBlock(d, 0, next, 0);
			for (int i = 0; i < 8; i++) {
				d[i] = (byte) ~d[i];
			}
			cipher.processBlock(d, 0, next, 8);
			key = next;
		}
		System.arraycopy(key, 0, Out, 0, 16);
		return 1;
	}

	@Implementation
	protected static int TripleDes(byte bType, byte bMode, byte[] In, byte[] Out, int datalen, byte[] Key, int keylen) {
		if (datalen % 8 != 0 || (keylen != 16 && keylen != 24)) {
			return 0;
		}
		byte[] key = new byte[keylen];
		System.arraycopy(Key, 0, key, 0, keylen);
		BlockCipher cipher = new DESedeEngine();
		if (bMode == 0) {
			cipher.init(bType == 0, new KeyParameter(key));
		} else {
			cipher = CBCBlockCipher.newInstance(cipher);
			cipher.init(bType == 0, new ParametersWithIV(new KeyParameter(key), new byte[8]));
		}
		for (int off = 0; off < datalen; off += 8) {
			cipher.processBlock(In, off, Out, off);
		}
		return 1;
	}

	@Implementation
	protected static void Sm4Ecb(byte[] pKey, int nMode, byte[] pInput, int nInputLen, byte[] pOutput) {
		BlockCipher cipher = new SM4Engine();
		cipher.init(nMode == 1, new KeyParameter(pKey));
		blocks(cipher, pInput, nInputLen, pOutput);
	}

	@Implementation
	protected static void Sm4Cbc(byte[] pKey, int nMode, byte[] pIv, byte[] pInput, int nInputLen, byte[] pOutput) {
		BlockCipher cipher = CBCBlockCipher.newInstance(new SM4Engine());
		cipher.init(nMode == 1, new ParametersWithIV(new KeyParameter(pKey), pIv, 0, 16));
		blocks(cipher, pInput, nInputLen, pOutput);
	}

	@Implementation
	protected static void SM3(byte[] pInput, int nInputLen, byte[] pOutput) {
		SM3Digest digest = new SM3Digest();
		digest.update(pInput, 0, nInputLen);
		digest.doFinal(pOutput, 0);
	}

	private static void blocks(BlockCipher cipher, byte[] in, int len, byte[] out) {
		for (int off = 0; off + 16 <= len; off += 16) {
			cipher.processBlock(in, off, out, off);
		}
	}

	private static int mac(Mac mac, byte[] key, byte[] InitData, int nEnDataLen, byte[] EnData, byte[] MAC) {
		byte[] iv = new byte[8];
		if (InitData != null) {
			System.arraycopy(InitData, 0, iv, 0, Math.min(8, InitData.length));
		}
		mac.init(new ParametersWithIV(new KeyParameter(key), iv));
		mac.update(EnData, 0, nEnDataLen);
		mac.doFinal(MAC, 0);
		return 1;
	}
}
