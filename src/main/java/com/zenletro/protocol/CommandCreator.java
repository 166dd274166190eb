/*
 * Builds byte command frames for ECG measurement: a 12-byte start frame carrying a delay byte, and
 * a 2-byte stop frame, both beginning with 0x23.
 */
package com.zenletro.protocol;

/** 
* 此类用来生产各种命令，方便调用
*/
public class CommandCreator {
	
	public static  byte[] createStartEcgMeasureCmd(int delay_time) {
		byte[] cmd = new byte[12];
		cmd[0] = 0x23;
		cmd[1] = 1;
		// Only the low 8 bits of delay_time are kept, so 300 becomes 44.
		cmd[2] = (byte)delay_time;
		for(int i = 3; i< cmd.length;i++) {
			cmd[i] = 0;
		}
		return cmd;
	}
	
	public static byte[] createStopEcgMeasureCmd() {
		byte[] cmd = new byte[2];
		cmd[0] = 0x23;
		cmd[1] = 0;
		return cmd;
	}
}
