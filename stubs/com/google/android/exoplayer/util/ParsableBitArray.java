/*
 * Stand-in for the player library's ParsableBitArray, which no registry here serves:
 * only the members that the depacketizers call, reading bits most significant first.
 */
package com.google.android.exoplayer.util;

public class ParsableBitArray {
	private byte[] mData;
	private int mPosition;

	public ParsableBitArray(byte[] data) {
		mData = data;
	}

	public void skipBits(int numBits) {
		mPosition += numBits;
	}

	public int readBits(int numBits) {
		int value = 0;
		for (int i = 0; i < numBits; i++) {
			value = (value << 1) | (readBit() ? 1 : 0);
		}
		return value;
	}

	public boolean readBit() {
		boolean bit = (mData[mPosition >> 3] & (0x80 >> (mPosition & 7))) != 0;
		mPosition++;
		return bit;
	}

	public int getPosition() {
		return mPosition;
	}
}
