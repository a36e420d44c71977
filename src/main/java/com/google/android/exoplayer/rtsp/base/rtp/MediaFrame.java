/*
 * A plain holder for one decoded media frame, with its valid byte count, timestamp and sync flag.
 */
package com.google.android.exoplayer.rtsp.base.rtp;

public class MediaFrame {
	public byte[] data;
	public int size;
	public long cts;
	public boolean isSync;
	
	MediaFrame(byte[] data, int size, long cts, boolean sync) {
		this.data = data;
		this.size = size;
		this.cts = cts;
		this.isSync = sync;
	}
}
