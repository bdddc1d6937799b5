package etc.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the M910b reader itself (its device commands, card modules, DSRC air link to an
 * OBU and firmware update), driven through ShadowM910bLib.DoCommand. It parses exactly the request
 * frames com.lannovio.etc.manage.Protocol writes and answers in the layouts Protocol parses. Every
 * answer's content (version, SN, battery, what a module's card, an OBU channel or the OBU's files
 * answer) is put in by the run; a request with no answer set fails the run (AssertionError).
 *
 * Frames (length fields little-endian, "st" = {@link #status}; a non-zero status answers [Dx][st]):
 * <pre>
 * C1 lenL lenH cmd params            -> D1 st lenL lenH cmd data       (device: A0 id/SN, A1 module power,
 *                                        A2 battery, A3 version, A4 device power, A5 test wave,
 *                                        A6 TX power [power][channel], A8 module reset, A9 RSSI LE4)
 * C2 type lenL lenH APDU             -> D2 st type lenL lenH reply     (module = type>>4, one APDU a frame)
 * C3 lenL lenH air-frame             -> D3 st lenL lenH air-reply      (DSRC, below; no OBU in range or
 *                                        another OBU's id: the driver's timeout, -2)
 * C4 lenL lenH data                  -> D4 st lenL lenH reply          (433 link)
 * C5 enc lenL lenH data              -> D5 st enc lenL lenH reply      (MF1 card)
 * C6 lenL lenH A0 addr total sum num -> D6 st                          (update start, each LE4; addr = unit<<28|address)
 * C6 lenL lenH A2 addr len sum no    -> D6 st                          (update section)
 * C6 lenL lenH A1 seqL seqH data     -> D6 st                          (update data of the current section)
 * C7 lenL lenH data                  -> D7 st                          (MMI)
 * </pre>
 * DSRC air replies (after the echoed command byte; "hdr" = 5 bytes 00 that Protocol skips, "00" at the
 * end = the OBU's return status):
 * <pre>
 * A0 BST          -> A0 id(4) 00000000 profile(00) applist(01) didOpt(41) did(01) indicator(20 with card/00)
 *                    27 sys[0..26) [28 card(43)] config(7) = 00 00 00 00 00 sys[26] 00
 * A1 GetSecure    -> A1 id(4) hdr DID 15 FID secureFile 00
 * A2 Transfer     -> A2 id(4) hdr DID 19 ChannelID n (len APDU-reply)*n 00
 * A3 SetMMI       -> A3 id(4) hdr DID 1B 00
 * A4 EVENT_REPORT -> A4
 * A5 GetRand      -> A5 id(4) hdr DID 1D rand 00
 * </pre>
 */
public class M910bReader {

	/** Answers of one card (a reader module, an OBU channel, the 433 link or the MF1 card). */
	public static class Apdus {
		/** APDU hex prefix -> reply hex (data + status word); the longest matching prefix answers. */
		public final Map<String, String> answers = new LinkedHashMap<>();
		/** Every request received, as upper-case hex. */
		public final List<String> received = new ArrayList<>();

		public Apdus on(String prefix, String reply) {
			answers.put(prefix.toUpperCase(), reply.toUpperCase());
			return this;
		}

		byte[] answer(byte[] apdu) {
			String hex = hex(apdu, 0, apdu.length);
			received.add(hex);
			String best = null;
			for (String prefix : answers.keySet()) {
				if (hex.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
					best = prefix;
				}
			}
			if (best == null) {
				throw new AssertionError("no answer set for " + hex);
			}
			return bin(answers.get(best));
		}
	}

	/** The OBU in range. */
	public static class Obu {
		public byte[] id = new byte[4];
		/** 27-byte system information file (the VST carries bytes 0..25, byte 26 in its configuration). */
		public byte[] sysFile;
		/** 43-byte card information carried in the VST, or null. */
		public byte[] cardFile;
		/** What GetSecure returns as the file. */
		public byte[] secureFile;
		/** What GetRand returns. */
		public byte[] rand;
		/** ChannelID -> answers of that channel (1 the card, 2 the ESAM, ...). */
		public final Map<Integer, Apdus> channels = new HashMap<>();
		/** Received: BST count, last GetSecure request (DID FID offset length rand keys), SetMMI parameter, release. */
		public int bsts;
		public byte[] getSecure;
		public int mmi = -1;
		public boolean released;

		public Apdus channel(int channelId) {
			return channels.computeIfAbsent(channelId, k -> new Apdus());
		}
	}

	/** One update section as received. */
	public static class Section {
		public int addr, length, checksum, number;
		public final ByteArrayOutputStream data = new ByteArrayOutputStream();
	}

	private static final Charset GBK = Charset.forName("GBK");

	public int openResult;
	public boolean open;
	/** Uart0Test's value. */
	public int uartTest;
	/** Status byte of every answer; non-zero is a reader error. */
	public int status;
	public String version = "";
	public String sn = "";
	public int battery;
	public int rssi;
	/** Received device commands. */
	public int txPower = -1, txChannel = -1;
	public final List<Integer> poweredModules = new ArrayList<>();
	public final List<Integer> resetModules = new ArrayList<>();
	public final List<byte[]> mmiFrames = new ArrayList<>();
	/** Module number -> answers of the card in it. */
	public final Map<Integer, Apdus> modules = new HashMap<>();
	public final Apdus link433 = new Apdus();
	public final Apdus mf1 = new Apdus();
	/** The OBU in range, or null. */
	public Obu obu;
	/** Update start (A0): addr, total, checksum, section count; then the sections (A2 + A1). */
	public int[] updateStart;
	public final List<Section> sections = new ArrayList<>();

	public Apdus module(int module) {
		return modules.computeIfAbsent(module, k -> new Apdus());
	}

	int doCommand(byte[] req, int len, byte[] rsp) {
		byte cmd = req[0];
		int hdr = (cmd == (byte) 0xC2 || cmd == (byte) 0xC5) ? 4 : 3;
		int dataLen = le(req, hdr - 2, 2);
		if (len != hdr + dataLen) {
			throw new AssertionError("frame length " + len + " for " + hex(req, 0, Math.min(len, 16)));
		}
		byte[] data = Arrays.copyOfRange(req, hdr, hdr + dataLen);
		byte answer = (byte) (cmd + 0x10);
		if (status != 0) {
			rsp[0] = answer;
			rsp[1] = (byte) status;
			return 2;
		}
		byte[] body;
		switch (cmd) {
		case (byte) 0xC1:
			body = device(data);
			break;
		case (byte) 0xC2:
			body = module((req[1] >> 4) & 0x0F).answer(data);
			return frame(rsp, answer, new byte[] { req[1] }, body);
		case (byte) 0xC3:
			body = air(data);
			if (body == null) {
				return -2;
			}
			break;
		case (byte) 0xC4:
			body = link433.answer(data);
			break;
		case (byte) 0xC5:
			body = mf1.answer(data);
			return frame(rsp, answer, new byte[] { req[1] }, body);
		case (byte) 0xC6:
			update(data);
			rsp[0] = answer;
			rsp[1] = 0;
			return 2;
		case (byte) 0xC7:
			mmiFrames.add(data);
			rsp[0] = answer;
			rsp[1] = 0;
			return 2;
		default:
			throw new AssertionError("unknown frame " + hex(req, 0, 1));
		}
		return frame(rsp, answer, new byte[0], body);
	}

	// answer st [extra] lenL lenH body
	private static int frame(byte[] rsp, byte answer, byte[] extra, byte[] body) {
		int i = 0;
		rsp[i++] = answer;
		rsp[i++] = 0;
		for (byte b : extra) {
			rsp[i++] = b;
		}
		rsp[i++] = (byte) body.length;
		rsp[i++] = (byte) (body.length >> 8);
		System.arraycopy(body, 0, rsp, i, body.length);
		return i + body.length;
	}

	private byte[] device(byte[] d) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(d[0]);
		switch (d[0]) {
		case (byte) 0xA0:
			if (d.length > 1) {
				sn = new String(d, 1, d.length - 1, GBK);
			}
			out.writeBytes(sn.getBytes(GBK));
			break;
		case (byte) 0xA1:
			poweredModules.add(d[1] & 0xFF);
			break;
		case (byte) 0xA2:
			out.write(battery);
			break;
		case (byte) 0xA3:
			out.writeBytes(version.getBytes(GBK));
			break;
		case (byte) 0xA4:
		case (byte) 0xA5:
			break;
		case (byte) 0xA6:
			txPower = d[1] & 0xFF;
			txChannel = d[2] & 0xFF;
			break;
		case (byte) 0xA8:
			resetModules.add(d[1] & 0xFF);
			break;
		case (byte) 0xA9:
			for (int i = 0; i < 4; i++) {
				out.write(rssi >> (8 * i));
			}
			break;
		default:
			throw new AssertionError("unknown device command " + hex(d, 0, 1));
		}
		return out.toByteArray();
	}

	// DSRC: null when nothing answers
	private byte[] air(byte[] d) {
		if (obu == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(d[0]);
		if (d[0] == (byte) 0xA0) {
			for (int i = 1; i < 5; i++) {
				if (d[i] != (byte) 0xFF) {
					throw new AssertionError("BST not broadcast");
				}
			}
			obu.bsts++;
			out.writeBytes(obu.id);
			out.writeBytes(new byte[] { 0, 0, 0, 0, 0, 1, 0x41, 1, (byte) (obu.cardFile != null ? 0x20 : 0) });
			out.write(0x27);
			out.write(obu.sysFile, 0, 26);
			if (obu.cardFile != null) {
				out.write(0x28);
				out.writeBytes(obu.cardFile);
			}
			out.writeBytes(new byte[] { 0, 0, 0, 0, 0, obu.sysFile[26], 0 });
			return out.toByteArray();
		}
		if (!Arrays.equals(Arrays.copyOfRange(d, 1, 5), obu.id)) {
			return null;
		}
		if (d[0] == (byte) 0xA4) {
			obu.released = true;
			return out.toByteArray();
		}
		int did = d[9];
		out.writeBytes(obu.id);
		out.writeBytes(new byte[5]);
		out.write(did);
		switch (d[0]) {
		case (byte) 0xA1: // GetSecure: ... DID 00 [credentials 8] 14 keyflag FID offH offL len rand(8) keys
			if (d[10] != 0 || d[d[8] + 6] != 0x14) {
				throw new AssertionError("GetSecure frame " + hex(d, 0, d.length));
			}
			obu.getSecure = Arrays.copyOfRange(d, 9, d.length);
			out.write(0x15);
			out.write(d[d[8] + 8]);
			out.writeBytes(obu.secureFile);
			break;
		case (byte) 0xA2: // TransferChannel: ... DID 03 18 ChannelID n (len APDU)*n
			if (d[10] != 3 || d[11] != 24) {
				throw new AssertionError("TransferChannel frame " + hex(d, 0, d.length));
			}
			Apdus channel = obu.channel(d[12] & 0xFF);
			int n = d[13];
			out.write(25);
			out.write(d[12]);
			out.write(n);
			int i = 14;
			for (int k = 0; k < n; k++) {
				int l = d[i++] & 0xFF;
				byte[] reply = channel.answer(Arrays.copyOfRange(d, i, i + l));
				i += l;
				out.write(reply.length);
				out.writeBytes(reply);
			}
			if (i != d.length) {
				throw new AssertionError("TransferChannel length");
			}
			break;
		case (byte) 0xA3: // SetMMI: ... DID 04 1A para
			obu.mmi = d[12] & 0xFF;
			out.write(27);
			break;
		case (byte) 0xA5: // GetRand: ... DID 02 len
			out.write(29);
			out.write(obu.rand, 0, d[11]);
			break;
		default:
			throw new AssertionError("unknown DSRC command " + hex(d, 0, 1));
		}
		out.write(0);
		return out.toByteArray();
	}

	private void update(byte[] d) {
		switch (d[0]) {
		case (byte) 0xA0:
			updateStart = new int[] { le(d, 1, 4), le(d, 5, 4), le(d, 9, 4), le(d, 13, 4) };
			sections.clear();
			break;
		case (byte) 0xA2:
			Section s = new Section();
			s.addr = le(d, 1, 4);
			s.length = le(d, 5, 4);
			s.checksum = le(d, 9, 4);
			s.number = le(d, 13, 4);
			sections.add(s);
			break;
		case (byte) 0xA1:
			sections.get(sections.size() - 1).data.write(d, 3, d.length - 3);
			break;
		default:
			throw new AssertionError("unknown update command " + hex(d, 0, 1));
		}
	}

	private static int le(byte[] b, int off, int len) {
		int v = 0;
		for (int i = len - 1; i >= 0; i--) {
			v = (v << 8) | (b[off + i] & 0xFF);
		}
		return v;
	}

	static String hex(byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = off; i < off + len; i++) {
			sb.append(String.format("%02X", b[i] & 0xFF));
		}
		return sb.toString();
	}

	static byte[] bin(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
