/*
 * Loads the native m910b library when the class is first initialized and exposes its functions as
 * static native calls.
 */
package etc.lannovio.lib;

public class M910bLib {

    static{
        System.loadLibrary("m910b");
    }
    public static native int DsrcOpen();
    public static native void DsrcClose();
    public static native int DoCommand(byte[] iCmd, int iLen, byte[] oRsp);
    public static native int Uart0Test();

}
