/*
 * Declares the native entry points that DES calls. The static block loads the desjni library when
 * the class is first initialized, so a missing library surfaces then, as an UnsatisfiedLinkError.
 */
package com.android.recharge;

public class DESJNILib {

	 public static native int CalcTripleMac(byte[]TripleKey, byte[] InitData, int nEnDataLen,     byte[]EnData,  byte[] MAC);
	 public static native int CalcSingleMac(byte[]SingleKey, byte[] InitData, int nEnDataLen,     byte[]EnData,  byte[] MAC);
	 public static native int DesDiversify(byte[]In, byte[] Out, int datalen, byte[] Key, int keylen);
     /**
      * The int-returning routines signal failure with 0, which DES turns into null.
      */
     public static native int TripleDes(byte bType, byte bMode, byte[] In, byte[] Out, int datalen, byte[] Key, int keylen);
	 public static native void Sm4Ecb(byte[] pKey, int nMode, byte[] pInput, int nInputLen, byte[] pOutput);
     public static native void Sm4Cbc(byte[] pKey, int nMode, byte[] pIv, byte[] pInput, int nInputLen, byte[] pOutput);
	 public static native void SM3(byte[] pInput, int nInputLen, byte[] pOutput);

	 static{
		 System.loadLibrary("desjni");       
	} 

}
