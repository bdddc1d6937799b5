/*
 * Parses an Intel HEX text file into a firmware image and into fixed-size upload sections. The
 * constructor reads the records through ReadHexFile, which uses AnalyzeOneline to fill the shared
 * per-line fields and groups data records into segments. On the end-of-file record it sorts the
 * segments by address and cuts them into sections of at most segmentMaxLen bytes. ConvertHexToBin
 * later joins the segments into one byte array and fills gaps with 0xFF, while the section getters
 * return what the cut produced. Results are usable only when status is 0.
 */
package etc.obu.util;

import com.android.util.MyUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class AnalyzeHexFile {

	/**
	 * Parallel arrays indexed by segment hold the start address and the content as hex characters,
	 * sized for 10 segments; a type 4 record opens each segment.
	 */
	int segmentStartAddr[] = new int[10];
	String segmentContent[] = new String[10];
	int segmentNum = 0;
	/**
	 * Maximum bytes per section; a section holds twice as many hex characters.
	 */
	int segmentMaxLen = 1024;

	
	/**
	 * 0 means the file parsed; -1 means the path is not a regular file or could not be read; -3
	 * means a malformed line.
	 * Every public result depends on it being 0.
	 */
	int status = 0;

	/**
	 * Filled by doCutSegment; they stay 0 and null if no end-of-file record was read.
	 */
	int sectionNum = 0;
	int sectionAddr[] = null;
	String sectionContent[] = null; 
	
	/**
	 * Hold the result of the last AnalyzeOneline call (payload hex, 16-bit record address, record
	 * type and byte count), which ReadHexFile reads right after that call.
	 */
	String content;
	int pos;
	byte type;
	int len;

	public AnalyzeHexFile(String filename) {
		File f = new File(filename);
		if ((f.exists() == true) && (f.isFile() == true)) {
			status = ReadHexFile(filename);
		} else {
			status = -1;
		}
	}
	
	/**
	 * Reads the eight hex characters after the colon as byte count, big-endian address and type,
	 * and keeps the next len*2 characters as content. For ":10010000..." len is 16, pos is 0x0100,
	 * type is 0, and content is 32 characters.
	 */
	private boolean AnalyzeOneline(String line) {
		if ((line == null) || (line.length() == 0)) {
			return false;
		}
		if (line.charAt(0) != ':') {
			return false;
		}
		
		String shex = line.substring(1, 9);
		byte[] bin = MyUtil.hexToBin(shex);
		if (bin== null) {
			return false;
		}
		
		len = bin[0] & 0x00FF;
		pos = (((bin[1] << 8) & 0x0000FF00) | (bin[2] & 0x000000FF));
		type = bin[3];
		
		content = line.substring(9, (len*2+9));
		
		return true;
	}
	
	/**
	 * Builds num bytes of 0xFF as hex text, so 3 gives "FFFFFF".
	 */
	private String padding(int num) {
		String str = "";
		MyUtil.writeLog("padding: num = " + num); 
		for(int i=0; i<num; i++) {
			str += "FF";
		}
		return str;
	}
	
	/**
	 * Returns 0 on success, -1 when the file cannot be opened or read, and -3 on a line that
	 * AnalyzeOneline rejects.
	 */
	private int ReadHexFile(String fileName) {
		FileReader fr = null;
		try {
			fr = new FileReader(fileName);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		if (fr == null) {
			return -1;
		}
		BufferedReader br = new BufferedReader(fr);
		if (br == null) {
			try {
				fr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return -2;
		}
		
		int index = 0;
		String line = null;
		boolean right;
		boolean firstLine = true;
		int address = 0;
		int ret = 0;
		
		try {
			while ((line = br.readLine()) != null) {
				right = AnalyzeOneline(line);
				if (!right) {
					ret = -3;
					break;
				}
				System.out.println(line);
				
				// type 4
				if (type == 4) {
					// An extended linear address record opens a new segment, and its two data
					// bytes become the upper 16 address bits, so "0800" gives 0x08000000.
					segmentNum++;
					index = segmentNum-1;
					firstLine = true;
					byte[] bin = MyUtil.hexToBin(content);
					segmentStartAddr[index] = ((bin[0] << 8) & 0x000FF00) | (bin[1] & 0x000000FF);
					segmentStartAddr[index] = segmentStartAddr[index] << 16;
					continue;
				}
				
				// type 0
				if (type == 0) {
					// The first data record after the segment opens fixes the segment start by
					// adding its 16-bit offset.
					if (firstLine == true) {
						segmentStartAddr[index] = segmentStartAddr[index] + pos;
						segmentContent[index] = content;
						firstLine = false;
					} else {
						// address is the end of the previous record, and a gap is filled with 0xFF
						// so the content stays contiguous. A record at 0x10 with 16 bytes ends at
						// 0x20, so a following record at 0x30 first adds 16 bytes of "FF".
						if (address < pos) {
							segmentContent[index] += padding(pos-address);
						}
						segmentContent[index] += content;
					}
					address = pos + len;
					continue;
				}
				
				// type 1
				if (type == 1) {
					// status is still its initial 0 here, so the check in doCutSegment passes;
					// sorting first keeps the sections in ascending address order.
					sortSegment();
					doCutSegment();
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			ret = -1;
		}
		
		try {
			br.close();
			fr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	private void printSegmentInfo() {
		if (status != 0){
			MyUtil.writeLog("hex文件错误！");
			return;
		}
		
		if (segmentNum == 0) {
			MyUtil.writeLog("hex文件无数据！");
			return;
		}
		
		MyUtil.writeLog("segmentNum = " + segmentNum);
		for(int i=0; i<segmentNum; i++) {
			MyUtil.writeLog("segmentAddr = " + segmentStartAddr[i]);
			MyUtil.writeLog("segmentLen = " + segmentContent[i].length());
		}
	}
	
	/**
	 * Selection sort by start address that swaps the content together with the address so the
	 * pairs stay aligned.
	 */
	private void sortSegment() {
		for(int i=0; i<segmentNum; i++) {
			int minIndex = i;
			for(int j=i; j<segmentNum; j++) {
				if(segmentStartAddr[minIndex] > segmentStartAddr[j]) {
					minIndex = j;
				}
			}
			if(minIndex != i) {
				String content = segmentContent[minIndex];
				int address = segmentStartAddr[minIndex];
				
				segmentContent[minIndex] = segmentContent[i];
				segmentStartAddr[minIndex] = segmentStartAddr[i];
				
				segmentContent[i] = content;
				segmentStartAddr[i] = address;
			}
		}
	}
	
	
	/**
	 * Joins the segments in sorted order. pos is the end address of the previous segment (its
	 * start plus half its hex length), and any gap up to the next start is filled with 0xFF bytes.
	 * Returns null when parsing failed or no segment exists.
	 */
	public byte[] ConvertHexToBin(){
		if (status != 0) return null;
		
		if (segmentNum == 0) return null;
		
		String sHexContent = segmentContent[0];
		int pos = segmentStartAddr[0] + (segmentContent[0].length()>>1);
		for (int i=1; i<segmentNum; i++) {
			MyUtil.writeLog("pos = " + pos);
			if (pos < segmentStartAddr[i]) {
				sHexContent += padding(segmentStartAddr[i] - pos);
			}
			sHexContent = sHexContent + segmentContent[i];
			pos = segmentStartAddr[i] + (segmentContent[i].length()>>1);
		}
		
		MyUtil.writeLog("sHexContent len = " + sHexContent.length());
		
		return MyUtil.hexToBin(sHexContent);
	}
		
	public int getSectionNum() {
		return sectionNum;
	}
	
	public int[] getSectionAddressList() {
		return sectionAddr;
	}
	
	public String[] getSectionContentList() {
		return sectionContent;
	}

	/**
	 * First counts sections with a ceiling division per segment, then fills them. A 2500-byte
	 * segment at A yields sections of 1024, 1024 and 452 bytes at A, A+1024 and A+2048.
	 */
	private void doCutSegment() {
		if (status != 0) return;
		
		if (segmentNum == 0) return;
		
		int num = 0;
		for(int i=0; i<segmentNum; i++) {
			int len = segmentContent[i].length()>>1;
			num = num + len / segmentMaxLen;
			if (len % segmentMaxLen != 0) {
				num++;
			}
		}
		
		MyUtil.writeLog("doCutSegment: num = " + num);
		sectionNum = num;
		
		sectionAddr = new int[num];
		sectionContent = new String[num];
		int temp_num;
		
		int index = 0;
		int start;
		int end;
		for(int i=0; i<segmentNum; i++) {
			int len = segmentContent[i].length()>>1;
			temp_num = len / segmentMaxLen;
			if (len % segmentMaxLen != 0) {
				temp_num++;
			}

			for (int j=0; j<temp_num; j++) {
				start = j*segmentMaxLen;
				MyUtil.writeLog("getSegmentInfo: start = " + start);
				sectionAddr[index] = segmentStartAddr[i] + start;
				MyUtil.writeLog("getSegmentInfo: addr = " + sectionAddr[index]);
				end = start + segmentMaxLen;
				// end is measured in hex characters, so the byte offset is doubled and then
				// clipped to the segment length.
				end = end * 2;
				if (end > segmentContent[i].length()) {
					end = segmentContent[i].length();
				}
				MyUtil.writeLog("getSegmentInfo: end = " + end);
				sectionContent[index] = segmentContent[i].substring(start*2, end);
				index++;
			}
		}
		
	}

	/**
	 * Overwrites a fixed file with the text; failures are only printed, and 0 is always returned.
	 */
	private static int writeFile(String sHexContent) {
		try {
			FileWriter fw = new FileWriter("/mnt/sdcard/newHexFile.txt", false);
			fw.write(sHexContent);
			fw.flush();
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
}
