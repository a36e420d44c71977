/*
 * Converts an RTP packet's 32-bit timestamp into microseconds, using the clock rate given at
 * construction.
 */
package com.google.android.exoplayer.rtsp.base.rtp;

import com.google.android.exoplayer.util.ParsableByteArray;

public class RtpInfo {
	private int mSampleRate;
	
	public RtpInfo(int sampleRate) {
		mSampleRate = sampleRate;
	}
	
	public long getCTS(byte[] wholeRTPPacket)
	{
		ParsableByteArray rtpPacket = new ParsableByteArray(wholeRTPPacket);
		
		/* V/P/X/CC, M/PT, Sequence number */
		rtpPacket.skipBytes(4);
		// The timestamp is read unsigned into a long, so values of 2^31 and above stay positive
		// and times 1000000 cannot overflow. For example, 3000 at 48000 gives 62500.
		long ts = rtpPacket.readUnsignedInt();
		
		/* RTP timestamp to microseconds */
		return ts * 1000000L / mSampleRate;
	}
}
