/*
 * Parses one 57-byte packet into a reused ECGBlock: a 16-bit sequence ID, four unsigned status
 * bytes, and 50 ECG samples rebuilt from a 16-bit start value plus 49 signed byte differences. The
 * same ECGBlock object is returned on every call, so each parse overwrites what earlier callers
 * hold. Null or wrong-length input returns null.
 */
package com.zenletro.protocol.parser;

import com.zenletro.model.ECGBlock;

/** 
* 在线模式数据解析
*/
public class MagitorMonitorDataParser {

	private ECGBlock mECGBlock;
	private byte[] ecgdata;
	private int seqid;
	private int[] signal;
	private int[] ecgblock;

	public MagitorMonitorDataParser() {
		mECGBlock = new ECGBlock();
		signal = new int[4];
		ecgblock = new int[50];
	}

	public ECGBlock BlueDateParser(byte[] ecgdata) {
		this.ecgdata = ecgdata;
		if (this.ecgdata == null) {
			return null;
		} else if (this.ecgdata.length != 57) {
			return null;
		}

		// Low byte first: bytes 0x34, 0x12 give 0x1234.
		seqid = (this.ecgdata[0] & 0xff)
				| (this.ecgdata[1] << 8 & 0xff00);
		mECGBlock.setSeqID(seqid);
		for (int i = 2; i <= 5; i++) {
			signal[i - 2] = this.ecgdata[i] & 0xff;
		}
		mECGBlock.setBatlevel(signal[0]);
		mECGBlock.setAccx(signal[1]);
		mECGBlock.setAccy(signal[2]);
		mECGBlock.setAccz(signal[3]);
		// The short cast makes the start sample signed, so bytes 0xFF, 0xFF give -1.
		ecgblock[0] = (short) ((this.ecgdata[7] & 0xff) << 8
				| (this.ecgdata[6] & 0xff));

		for (int i = 8; i <= 56; i++) {
			// Each sample adds a signed delta to the previous one: 100 followed by byte 0xFE gives
			// 98.
			ecgblock[i - 7] = this.ecgdata[i] + ecgblock[i - 8];
		}
		mECGBlock.setECG(ecgblock);
		return mECGBlock;
	}
}
