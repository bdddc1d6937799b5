/*
 * Fixed 2048-byte circular byte queue. ringWrite appends and overwrites the oldest bytes when
 * full, and ringRead removes bytes in order. keepReadPoint and restoreReadPoint snapshot the read
 * position and roll back to it, so the same bytes can be read again.
 */
package com.lannovio.bluetooth.manage;

public class RingBuf {

	private int max = 2048; // 緩沖區空間
	private int size; // 緩沖區中有效數據大小
	private int writePointer;
	private int readPointer;
	private byte[] buffer = new byte[max];
	/**
	 * Snapshot of readPointer and size taken by keepReadPoint; writes keep it current by growing
	 * keepSize.
	 */
	private int keepReadPointer;
	private int keepSize;

	// 默認構造函數
	public RingBuf() {
		this.size = 0;
		this.writePointer = 0;
		this.readPointer = 0;
		keepReadPointer = 0;
		keepSize = 0;
	}

	// 初始化
	public void initRing() {
		size = 0;
		writePointer = 0;
		readPointer = 0;
		keepReadPointer = 0;
		keepSize = 0;
	}

	// 將數組array從start開始的length個字節寫到ring對象中
	public void ringWrite(byte[] array, int start, int length) {
		if (array == null || length == 0)
			return;
		// Input longer than capacity keeps only its last max bytes.
		if (length > max) {
			start += length - max;
			length = max;
		}
		// Using >= lets a write that ends exactly at the end wrap writePointer to 0. Example:
		// writePointer 2040 and length 20 put 8 bytes at the end and 12 at the start, leaving
		// writePointer at 12.
		if ((writePointer + length) >= max) {
			int firstLen = max - writePointer;
			System.arraycopy(array, start, buffer, writePointer, firstLen);
			System.arraycopy(array, start + firstLen, buffer, 0, length - firstLen);
			writePointer = length - firstLen;
		} else {
			System.arraycopy(array, start, buffer, writePointer, length);
			writePointer += length;
		}

		// On overflow the oldest unread bytes are overwritten: size is capped at max and the read
		// pointer moves to the oldest byte kept, which is where the write ended.
		size += length;
		if(size>max)
		{
			size = max;
			readPointer = writePointer;
		}
		// keepSize grows with writes, so a later restoreReadPoint also covers bytes written after
		// the snapshot.
		keepSize += length;
		if(keepSize>max)
		{
			keepSize = max;
			keepReadPointer = writePointer;
		}
	}

	public int ringSize() {
		return size;
	}

	// 從ring對象中讀length個字節的數據，存入array對象中,返回實際讀取的字節數
	public int ringRead(byte[] array, int start, int length) {
		int firstLen;
		if (array == null || length == 0)
			return 0;
		// Reads at most size bytes, so an empty ring returns 0 and leaves array untouched.
		if (length > size)
			length = size;
		// Same split as in ringWrite: readPointer 2040 reading 10 bytes copies 8 then 2, leaving
		// readPointer at 2.
		if ((readPointer + length) >= max) {
			firstLen = max - readPointer;
			System.arraycopy(buffer, readPointer, array, start, firstLen);
			System.arraycopy(buffer, 0, array, start + firstLen, length - firstLen);
			readPointer = length - firstLen;
		} else {
			System.arraycopy(buffer, readPointer, array, start, length);
			readPointer += length;
		}
		size -= length;
		return length;
	}

	public void keepReadPoint() {
		keepReadPointer = readPointer;
		keepSize = size;
	}

	/**
	 * Rolls back to the snapshot, so bytes read since keepReadPoint are returned again by the next
	 * ringRead.
	 */
	public void restoreReadPoint() {
		readPointer = keepReadPointer;
		size = keepSize;
	}

}
