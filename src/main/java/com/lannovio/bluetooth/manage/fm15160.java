/*
 * Drives a smart card through BleApi as a set of static operations: selecting and issuing its file
 * structure, storing and reading a certificate, and public-key encryption, decryption, signing and
 * verification. Each method builds hex command strings and sends them with BleApi.samCommand,
 * which writes each response back into the same array slot. Success is judged by judgeResp
 * returning 0x9000, and the trailing four hex characters (the status word) are removed before data
 * is returned. The two static strings are shared: CreateFile loads them onto the card, and
 * VerifyPin and the MAC'd writes later rely on the card holding the same values. Failure is
 * reported as false, null, or a nonzero int that is either a transport error or the card status
 * word.
 */
package com.lannovio.bluetooth.manage;

import com.android.util.MyUtil;
import com.android.recharge.DES;

public class fm15160 
{
    /**
     * Must stay 32 hex characters (16 bytes), because CreateFile's key-load commands carry the
     * fixed length byte 15 (21 bytes = 5 header bytes + 16 key bytes).
     */
    public static String szMasterKey = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"; //主控密钥: 外部认证、安全报文, CreateFile装载到卡上
    /**
     * VerifyPin derives its length byte from this string, so it must have an even number of hex
     * digits and match what CreateFile loaded onto the card.
     */
    public static String szPin = "080906050303"; //PIN: VerifyPin校验, CreateFile装载到卡上

    /**
     * Sends one fixed command and returns true only when the transport call succeeds and the card
     * answers 0x9000.
     */
    public static boolean GenRSAKey(int rsatype){
    	String [] pCommandLine = new String[1];
    	pCommandLine[0] = "80CE121100";
    	int error = BleApi.samCommand(1, pCommandLine);
    	if( error != 0 ) return false;
    	error = BleApi.judgeResp(1, pCommandLine);
    	if( error != 0x9000 )  return false;
    	return true;
    }
    
    /**
     * DirNum must be exactly four hex characters, because the command declares a two-byte data
     * field.
     */
    public static boolean EnterDir(String DirNum)
    {
        int resp;
        String[] pCommand = new String[1];
        pCommand[0] = "00A4000002"+DirNum;
        int error = BleApi.samCommand(1, pCommand);
		if( error != 0 ) return false;
        resp = BleApi.judgeResp(1, pCommand);
        if (resp !=0x9000) return false;
        return true;
    }

    /**
     * Writes Cert to the selected file after the PIN check, prefixed with its byte length so
     * GetDevCertID can read it back; returns 0 on success, -1 on a bad PIN or empty or oversized
     * input, else the transport error or status word.
     */
    public static int SaveCert(int FileId, String Cert) {        
    	byte[] pOutput;
    	int resp;
    	String[] pCommand = new String[2];
         pOutput = MyUtil.bigIntToBytes(FileId);
         if( VerifyPin() != 0 ) return -1;
         MyUtil.writeLog( "readCer fileid = " + FileId);
         
         if( Cert == null
         || Cert.length() == 0  ) return -1;
         // Cert is hex, so the 0x1000-character limit is 2048 bytes.
         if( Cert.length() >= 0x1000 ) return -1;
         
         pCommand[0] =  "00A4000002" + MyUtil.binToHex( pOutput, 2, 2 );
         int error = BleApi.samCommand(1, pCommand);
    	 if( error != 0 ) return error;
         resp = BleApi.judgeResp(1, pCommand);
         if( resp != 0x9000 )  return resp;

         // Two-byte header holding the certificate length in bytes, followed by the hex body;
         // offsets written below count from the start of this header.
         pOutput = MyUtil.bigIntToBytes( Cert.length()/2 );
         String sCertData = MyUtil.binToHex(pOutput, 2, 2) + Cert;
         int index = 0;
         int len = 0;
         int temp = sCertData.length();
         // Writes in chunks of at most 494 hex characters (247 bytes). For a 600-character Cert,
         // sCertData is 604 characters: a 247-byte write at offset 0, then a 55-byte write at
         // offset 247.
         while( temp > 0) {
                    if( temp < 494 ) {
                         len = temp;
                         }else {
                               len = 494;
                         }
                  
                    System.out.println("len = " + len);
                    System.out.println("index = " + index);
                    System.out.println("temp = " + temp);
                    // index counts hex characters, so shifting right by one gives the byte offset
                    // for the update command, and len>>1 gives the byte count.
                    pOutput = MyUtil.bigIntToBytes( index>>1 );
                    byte[] Rslen = MyUtil.intToBytes(len>>1);
                    pCommand[0] = "00D6" + MyUtil.binToHex( pOutput, 2, 2) 
                    		+ MyUtil.binToHex( Rslen, 0, 1 )+ sCertData.substring(index, index + len);
                    error = BleApi.samCommand(1, pCommand);
               	 	if( error != 0 ) return error;
                    resp = BleApi.judgeResp(1, pCommand);
                    if( resp != 0x9000 )  return resp;                   
                    temp -= len;
                    index += len;
         }             
         return 0;
    }
    
    /**
     * Reads back what SaveCert stored: selects the file, reads the two-byte length header, then
     * reads the body and returns it as hex without the header, or null on any error or bad length.
     */
    public static String GetDevCertID(int FileId){
    	byte[] pOutput;
    	int resp;
    	String[] pCommand = new String[2];
        
        pOutput = MyUtil.bigIntToBytes(FileId);

        MyUtil.writeLog("readCer fileid = " + FileId);
        
        pCommand[0] = "00A4000002" + MyUtil.binToHex(pOutput, 2, 2);
        pCommand[1]= "00B0000002";
        int error = BleApi.samCommand(2, pCommand);
   	 	if( error != 0 ) return null;
     	resp = BleApi.judgeResp(2, pCommand);
     	if( resp != 0x9000 )  return null;
     	pOutput = MyUtil.hexToBin(pCommand[1]);
     	// Big-endian length from the first two response bytes; only 1 to 0x7FF bytes are accepted.
     	int len = (pOutput[0]<<8)&0xff00 | (pOutput[1] &0x00ff);
     	if(len == 0 || len >= 0x800) return null;
     	
     	int index = 2;
     	int readlen = 0;
     	String pData = null;
     	boolean bbegin = true;
     	MyUtil.writeLog("cer total = " + len);
     	// Reads up to 120 bytes per command starting after the header. For len 300 it reads 120
     	// bytes at offset 2, 120 at 122 and 60 at 242.
     	while(len > 0){
     		readlen = (len > 120 ? 120 : len);         	
         	pOutput = MyUtil.bigIntToBytes(index);
         	byte[] Rlen = MyUtil.intToBytes(readlen);
         	pCommand[0] = "00B0" + MyUtil.binToHex(pOutput, 2, 2)
        			+ MyUtil.binToHex(Rlen, 0, 1);
         	error = BleApi.samCommand(1, pCommand);
            if( error != 0 ) return null;
            resp = BleApi.judgeResp(1, pCommand);
            if( resp != 0x9000) return null;
        
            // Each response has its four-character status word removed before being appended, so
            // pData is the concatenated certificate body.
            if(bbegin){
            	pData = pCommand[0].substring(0, pCommand[0].length() - 4);
            }else{
            	pData = pData + pCommand[0].substring(0, pCommand[0].length() - 4);
            }
         	len -= readlen;
         	index += readlen;
     		bbegin = false ;
     	}
     	if(pData != null)
     		MyUtil.writeLog("get cer len = "+pData.length());
     	return pData;    	
	}    
    
    /**
     * Reads record 1 with one read-record command and returns the response without its status
     * word, or null on failure.
     */
    public static String GetDevPubkey(int FileId) {
        
        String[] pCommand = new String[1];
        byte[] pRead = new byte[2];
        
        
        		// P2 is FileId shifted left three bits with 0x04 set, e.g. FileId 2 gives 0x14;
        		// the byte -128 is written as hex 80 and is the requested length.
        		pRead[0] = (byte) (   ((FileId<<3)&0xff) | 0x04);
                pRead[1] = -128 ;
                pCommand[0]="00B201" + MyUtil.binToHex(pRead, 0, 2);
                int error = BleApi.samCommand(1, pCommand);
                if( error != 0 ) return null;
                int resp = BleApi.judgeResp(1, pCommand);
                if( resp != 0x9000) return null;
                
                String pubKey_N = pCommand[0].substring(0,pCommand[0].length() - 4);                         
         
        return pubKey_N;
    }
    
    /**
     * Sends hex data to the card for public-key encryption and returns the result without the
     * status word, or null on empty, oversized or failed input.
     */
    public static String PubkeyEncypt( String data ) {
            String[] pCommand = new String[1];

            if( data == null || data.length() == 0 ) return null;
            
            int len = data.length()>>1;
            // len is in bytes (two hex characters each), so at most 117 bytes are accepted.
            if( len > 117 ) return null;
            
            pCommand[0] = String.format("80C60012%02X%s", len, data);
            int error = BleApi.samCommand(1, pCommand);
            if( error != 0 ) return null;
            
            int resp = BleApi.judgeResp(1, pCommand);
            if( resp != 0x9000 ) return null;
            
           
            return pCommand[0].substring(0, pCommand[0].length() - 4);
     }
    
/**
 * Requires exactly 256 hex characters (128 bytes) and a successful PIN check before asking the
 * card to decrypt; returns the plaintext hex or null.
 */
public static String PrikeyDecypt( String data ) {
            
            String[] pCommand = new String[1];
            
            if( data == null ) return null;
            if( data.length() != 256) return null;
            if(VerifyPin() != 0) return null;
            
            pCommand[0]="80C8001180" + data;
            int error = BleApi.samCommand(1, pCommand);
            if( error != 0 ) return null;
            
            int resp = BleApi.judgeResp(1, pCommand);
            if( resp != 0x9000 ) return null;
            
           
            return pCommand[0].substring(0, pCommand[0].length() - 4);
     }

    /**
     * Sends the PIN with a length byte computed from szPin; returns 0 when the card answers
     * 0x9000, otherwise the transport error or status word, which callers treat as failure.
     */
    public static int VerifyPin() {
    	String[] pCommand = new String[1];
        pCommand[0] = String.format("00200000%02X%s", szPin.length()/2, szPin);        
        int error = BleApi.samCommand(1, pCommand);
        if( error != 0 ) return error;
        int resp = BleApi.judgeResp(1, pCommand);
        if( resp != 0x9000 ) return resp;
        
        return 0;
    }
    
    /**
     * Signs up to 765 bytes of hex data after verifying the PIN and returns the signature from the
     * last response, or null on bad input or any failure.
     */
    public static String PrikeySign(String data){
    	String[] pCommand = new String[4];
        int len = 0;
    	
    	if(data == null || data.length() == 0 ) return null;
    	
    	len = data.length()>>1;
        if(len > 765 ) return null;

    	int resp;
    	
    	if(VerifyPin() != 0) return null;
        
    	int number = 1;
    	// Up to 255 bytes fit one signing command; longer data is sent in 255-byte (510 hex)
    	// chunks before a final signing command. For 300 bytes, the first chunk is 255 bytes and
    	// the second carries len-255 = 45 bytes (0x2D).
    	if ( len <= 255 ) {
            
        	pCommand[0] =String.format("80C20011%02X%s", len, data);
    	}else if ( len <= 510 ) {              
        	number = 3;

            pCommand[0] =String.format("80CC0100FF%s", data.substring(0, 510));
            pCommand[1] =String.format("80CC01FF%02X%s14", len-255, data.substring(510));
            pCommand[2] ="80C200110000";
        }
        else {
                        number = 4;
        	pCommand[0] =String.format("80CC0100FF%s", data.substring(0, 510));
        	pCommand[1] =String.format("80CC0101FF%s", data.substring(510, 1020));
        	pCommand[2] =String.format("80CC01FF%02X%s14", len-510, data.substring(1020));
        	pCommand[3] ="80C200110000";
        }
    	int error = BleApi.samCommand(number, pCommand);
    	if( error != 0 ) return null;
    	
    	resp = BleApi.judgeResp(number, pCommand);
    	if( resp != 0x9000 ) return null;
    	
    	// Only the last command's response holds the signature, so it is taken from slot number-1.
    	int index = number-1;
    												
    	return pCommand[index].substring(0, pCommand[index].length()-4);
    }
    
    /**
     * Computes a digest of srcdata on the card, recovers the digest from signdata with a second
     * command, and compares them; returns 0 on a match, -2 on a mismatch, -1 on bad input, else
     * the transport error or status word.
     */
    public static int PubkeyVerify( String srcdata, String signdata )
    {
    	String[] pCommand = new String[4];
        int len = 0;
    	
    	if(srcdata == null || srcdata.length() == 0 ) return -1;
        if(signdata == null || signdata.length() != 256 ) return -1;
    	
    	len = srcdata.length()>>1;
        if(len > 765 ) return -1;

    	int error,resp;

    	int number = 1;
    	// The digest commands split srcdata into 255-byte chunks on the same boundaries as
    	// PrikeySign.
    	if ( len <= 255 ) {
    		pCommand[0] =String.format("80CC0000%02X%s14", len, srcdata);
    	}else if ( len <= 510 ) {              
    		number = 2;
        	pCommand[0] =String.format("80CC0100FF%s", srcdata.substring(0, 510));
        	pCommand[1] =String.format("80CC01FF%02X%s14", len-255, srcdata.substring(510));
        }
        else {
        	number = 3;
        	pCommand[0] =String.format("80CC0100FF%s", srcdata.substring(0, 510));
        	pCommand[1] =String.format("80CC0101FF%s", srcdata.substring(510, 1020));
        	pCommand[2] =String.format("80CC01FF%02X%s14", len-510, srcdata.substring(1020));
        }

    	error = BleApi.samCommand(number, pCommand);
    	if( error != 0 ) return error;
    	
    	resp = BleApi.judgeResp(number, pCommand);
    	if( resp != 0x9000 ) return resp;
    	
    	int index = number-1;
    	// The digest comes from the last response, minus its status word.
    	String pDigest = pCommand[index].substring(0, pCommand[index].length()-4);
    	

    	
    	// Reuses slot 0 for the 128-byte signature; the digest is already saved in pDigest.
    	pCommand[0] ="80C4001280" + signdata;
    	error = BleApi.samCommand(1, pCommand);
    	if( error != 0 ) return error;
    	
    	resp = BleApi.judgeResp(1, pCommand);
    	if( resp != 0x9000 ) return resp;
    	
    	// Takes the 40 hex characters (20 bytes) just before the four-character status word,
    	// matching the length of the digest compared below.
    	index = pCommand[0].length()-44;
    	String pDecr = pCommand[0].substring(index, pCommand[0].length()-4);
    	
    	
    	// Both strings come from card responses in the same hex form, so a plain string comparison
    	// is used.
    	if( pDigest.equals(pDecr) == true ) return 0;
    	
    	return -2;
    }
    
    /**
     * Called by CreateFile after the card is erased: creates a file, gets a card random, then
     * writes data encrypted and MAC'd under szMasterKey; returns 0 or the first error or status
     * word.
     */
    private static int Create0015File(String data) { 
            int resp;
            String [] pCommand = new String[6];
            pCommand[0] = "80E0001507E8002DF0F0FFFF";
            pCommand[1] = "0084000008";
            int error = BleApi.samCommand(2, pCommand);
            if( error != 0 ) return error;
            resp = BleApi.judgeResp(2, pCommand);
            if (resp !=0x9000) return resp;
            

            
            String AMK_MF_KEY = szMasterKey;
            // The first 16 hex characters (8 bytes) of the challenge response seed the MAC.
            String szRand = pCommand[1].substring(0, 16);
            
            String szEncry = DES.TripleDesWithPadding((byte)0x00, (byte)0x00, data, AMK_MF_KEY, true );
            // The length byte counts the encrypted bytes plus four, for the MAC appended below.
            String szInput = String.format("04D69500%02X%s", 4+szEncry.length()/2, szEncry);
            String szMac = DES.CalcSingleMac(AMK_MF_KEY, szRand, szInput);
            
            MyUtil.writeLog("szInput.length = "+szInput.length());
            MyUtil.writeLog("sMac.length = "+szMac.length());
            MyUtil.writeLog("sData.length = "+szEncry.length());
            
            
            // Only the first 8 hex characters (4 bytes) of the MAC are sent; the read-back that
            // follows checks only the status word.
            pCommand[0]= szInput + szMac.substring(0, 8);
            error = BleApi.samCommand(1, pCommand);
            if( error != 0 ) return error;
            resp = BleApi.judgeResp(1, pCommand);
            if (resp !=0x9000) return resp;
            
            //读回数据
            pCommand[0] = "00B095002D";
            error = BleApi.samCommand(1, pCommand);
            if( error != 0 ) return error;
            resp = BleApi.judgeResp(1, pCommand);
            if (resp !=0x9000) return resp;
            
            return 0;
    }
    
    /**
     * Issues the card in order: selects the root and gets a random, authenticates with
     * szMasterKey, erases and reloads keys, writes file 0015, creates directory DF0A with its own
     * keys and PIN, then creates five files in it; each step depends on the previous one
     * succeeding.
     */
    public static int CreateFile() {
        int resp;
        String[] pCommand = new String[6];
        String szReturn = null;
        
        
        System.out.println("CreateFile:进入3F00目录,取随机数");
        
        String AMK_MF_KEY = szMasterKey;
        
        
        pCommand[0] = "00A40000023F00";
        pCommand[1] = "0084000008";
                
        int theError = BleApi.samCommand(2, pCommand);
        if( theError != 0 ) return theError;
        resp = BleApi.judgeResp(2, pCommand);
        if( resp != 0x9000 ) return resp;
        
        
        //外部认证
        System.out.println("CreateFile:外部认证");
        
        szReturn = pCommand[1];
        
        String szRand = szReturn.substring(0, 16);
        // The 8-byte random encrypted with the master key proves knowledge of the key to the card.
        String szEncry = DES.TripleDes((byte)0x00, (byte)0x00, szRand, AMK_MF_KEY);
        
        pCommand[0] ="0082000008" + szEncry;        
        theError = BleApi.samCommand(1, pCommand);
        if( theError != 0 ) return theError;            
        resp = BleApi.judgeResp(1, pCommand);
        if( resp != 0x9000 ) return resp;
        
        
        
        //初始化
        System.out.println("IssuedReader:擦除MF,创建KEY文件,装载主控密钥");

        // Up to three attempts; resp holds either the transport error or the status word, so after
        // the loop any value other than 0x9000 is returned.
        for (int k = 0; k < 3; k++) {
            pCommand[0] = "800E000000";
            pCommand[1] = "80E00000073F007001FAFFFF";
            pCommand[2] = "80D4010015F9F0FAAA88" + AMK_MF_KEY;
            pCommand[3] = "80D4010015F6F0FAAA88" + AMK_MF_KEY;
            theError = BleApi.samCommand(4, pCommand);
            resp = theError;
            if( theError != 0 ) continue;
            
            resp = BleApi.judgeResp(4, pCommand);
            if( resp != 0x9000 ) continue;
            
            break;
            
        }
            
        if( resp != 0x9000 ) return resp;
        
        
        //创建0015文件
        MyUtil.writeLog("CreateFile:创建0015文件");
        String szConfigData = "C9BDB6AB440100011A014401000000000000006620160614FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
        
        theError = Create0015File(szConfigData);
        if( theError != 0 ) return theError;
        
        //创建DF0A目录文件，并装载密钥
        MyUtil.writeLog("CreateFile:创建DF0A,装载密钥");
        pCommand[0] = "80E0DF0A16382000FAFA95FFFF" + "314554432E5359532E4444463041";
        pCommand[1] = "00A4000002DF0A";
        pCommand[2] =  "80E00000073F007001FAFFFF";
        pCommand[3] = "80D4010015F9F0FAAA88" + AMK_MF_KEY;
        pCommand[4] = "80D4010015F6F0FAAA88" + AMK_MF_KEY;
        
        // Length byte is PIN bytes plus the five bytes before it; with a 12-character PIN that is
        // 6 + 5 = 11 (0x0B).
        pCommand[5] = String.format("80D40100%02XFAF0EFAA88%s", szPin.length()/2 + 5, szPin);  //设置个人化PIN码
                    
        theError = BleApi.samCommand(6, pCommand);
        if( theError != 0 ) return theError;            
        resp = BleApi.judgeResp(6, pCommand);
        if( resp != 0x9000 ) return resp;
        
        //在DF0A下创建文件
        System.out.println("IssuedReader:创建文件");
        // Three files are created in one call and two more in the next; each batch aborts on its
        // first error or status word.
        pCommand[0] = "80E0001107290540F0FA7FFF";
        pCommand[1] = "80E0001207290280F0FAFFFF";
        pCommand[2] = "80E0001307290280F0FAFFFF";
        theError = BleApi.samCommand(3, pCommand);
        if( theError != 0 ) return theError;            
        resp = BleApi.judgeResp(3, pCommand);
        if( resp != 0x9000 ) return resp;

        
        pCommand[0] = "80E0001A07280800F0FAFFFF";
        pCommand[1] = "80E0001B07280800F0FAFFFF";
        theError = BleApi.samCommand(2, pCommand);
        if( theError != 0 ) return theError;            
        resp = BleApi.judgeResp(2, pCommand);
        if( resp != 0x9000 ) return resp;
        
        return 0;
    }

    /**
     * Selects fileid and writes DataIN at offset 0, either in plain form or, when bMac is true,
     * encrypted and MAC'd under szMasterKey as in Create0015File; returns 0 or the first error or
     * status word.
     */
    public static int UpdateFile(String fileid, String DataIN, boolean bMac) {
            int resp;
            String[] pCommand = new String[6];
            
            if(bMac == false) {
                    
                    pCommand[0] = "00A4000002"+fileid;
                    // DataIN is hex and must be at most 255 bytes so the length fits one byte.
                    pCommand[1] = String.format("00d60000%02x%s",DataIN.length()/2,DataIN);
                    int theError = BleApi.samCommand(2, pCommand);
                    if( theError != 0 ) return theError;            
                    resp = BleApi.judgeResp(2, pCommand);
                    if( resp != 0x9000 ) return resp;
            }
            else {
                    pCommand[0] = "00A4000002"+fileid;
                    pCommand[1] = "0084000008";
        int theError = BleApi.samCommand(2, pCommand);
            if( theError != 0 ) return theError;
            resp = BleApi.judgeResp(2, pCommand);
            if( resp != 0x9000 ) return resp;
            
        String szRand;
        
        String AMK_MF_KEY = szMasterKey;
        
        // The MAC is seeded with the first 8 bytes of the random from the challenge just
        // requested, so the write must directly follow it.
        szRand = pCommand[1].substring(0, 16);         
        String sMacData = DES.TripleDesWithPadding((byte)0x00, (byte)0x00, DataIN, AMK_MF_KEY, true );
        String szInput = String.format("04D60000%02X%s", 4+sMacData.length()/2, sMacData);
        String sMac = DES.CalcSingleMac(AMK_MF_KEY, szRand, szInput);

            
            pCommand[0]= szInput + sMac.substring(0, 8);
            theError = BleApi.samCommand(1, pCommand);
            if( theError != 0 ) return theError;            
            resp = BleApi.judgeResp(1, pCommand);
            if( resp != 0x9000 ) return resp;
                    
            }
            
            return 0;
    }
}
