/*
 * The contract for RTP depacketizers: feed whole packets in, pull decoded frames out.
 */
package com.google.android.exoplayer.rtsp.base.rtp;

public interface RtpDepacket {
	public abstract void putPacket(byte[] wholeSRTPPacket, long ntpTimestamp);
	public abstract  MediaFrame getData();
	public long getCTS(byte[] wholeRTPPacket);
}
