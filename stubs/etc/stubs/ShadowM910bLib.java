package etc.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import etc.lannovio.lib.M910bLib;

/**
 * Stand-in for the M910b reader's native driver "m910b" (etc.lannovio.lib.M910bLib): skips
 * loading the library and hands every call to {@link #reader}, the reader stand-in whose content
 * the run sets (see M910bReader for the frames).
 */
@Implements(M910bLib.class)
public class ShadowM910bLib {

	public static M910bReader reader = new M910bReader();

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static int DsrcOpen() {
		reader.open = true;
		return reader.openResult;
	}

	@Implementation
	protected static void DsrcClose() {
		reader.open = false;
	}

	@Implementation
	protected static int Uart0Test() {
		return reader.uartTest;
	}

	@Implementation
	protected static int DoCommand(byte[] iCmd, int iLen, byte[] oRsp) {
		return reader.doCommand(iCmd, iLen, oRsp);
	}
}
