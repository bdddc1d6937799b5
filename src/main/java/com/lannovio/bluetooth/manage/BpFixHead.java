/*
 * Plain holder for fixed-length packet header fields, with no logic.
 */
package com.lannovio.bluetooth.manage;

// 定长包头定义
public class BpFixHead
{
	public byte bMagicNumber;
	public byte bVer;
	public int nLength;
	public int nCmdId;
	public int nSeq;
}
