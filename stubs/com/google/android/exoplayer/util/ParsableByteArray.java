/*
 * Stand-in for the player library's ParsableByteArray, which no registry here serves:
 * only the members that the depacketizers call, reading forward from the start of the array.
 */
package com.google.android.exoplayer.util;

import java.nio.ByteBuffer;

public class ParsableByteArray {
	private ByteBuffer mBuffer;

	public ParsableByteArray(byte[] data) {
		mBuffer = ByteBuffer.wrap(data);
	}

	/**
	 * Reads past the end throw BufferUnderflowException in this stub, whereas the library indexes
	 * its array and throws ArrayIndexOutOfBoundsException.
	 */
	public int readUnsignedByte() {
		return mBuffer.get() & 0xFF;
	}

	public int readUnsignedShort() {
		return mBuffer.getShort() & 0xFFFF;
	}

	public long readUnsignedInt() {
		return mBuffer.getInt() & 0xFFFFFFFFL;
	}

	public void skipBytes(int length) {
		mBuffer.position(mBuffer.position() + length);
	}

	public int bytesLeft() {
		return mBuffer.remaining();
	}

	public void readBytes(byte[] buffer, int offset, int length) {
		mBuffer.get(buffer, offset, length);
	}
}
