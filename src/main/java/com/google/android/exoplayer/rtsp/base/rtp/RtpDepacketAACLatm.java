/*
 * Takes RTP packets carrying AAC as LATM-style length-prefixed units and queues each unit as a
 * frame. putPacket strips the RTP header and any padding, logs sequence gaps and passes the
 * payload to putData. putData reads a run of length bytes, then that many unit bytes, until the
 * payload is used up. getData pops one queued unit per call, stamped with the caller-supplied
 * timestamp of the last packet that parsed fully.
 */
package com.google.android.exoplayer.rtsp.base.rtp;

import com.google.android.exoplayer.rtsp.base.rtsp.Debug;
import com.google.android.exoplayer.util.ParsableByteArray;

import java.util.LinkedList;

public class RtpDepacketAACLatm implements RtpDepacket
{
	private int mSampleRate;
	private RtpInfo mRtpInfo;
	private boolean mbHeaderSection;
	
	/**
	 * Set only after putData succeeds, so a bad packet leaves frames stamped with the previous
	 * time.
	 */
	private long mCurCTS;
	private LinkedList<AACFrame> mFrameQueue = new LinkedList<AACFrame>();
	private int mPrevSeq;
	private boolean mFirstPacket;
	private long mPrevTs;
	
	public RtpDepacketAACLatm(int sampleRate) {
		mSampleRate	= sampleRate;
		mRtpInfo  =  new RtpInfo(mSampleRate);	
		mFirstPacket = true;
	}
	
	public void putPacket(byte[] wholeSRTPPacket, long ntpTimestamp)
	{		
		/* RTP Header */
		ParsableByteArray rtpPacket = new ParsableByteArray(wholeSRTPPacket);
		
		// Bit 0x10 is the extension flag, bit 0x20 (used later) the padding flag, and the low four
		// bits the CSRC count.
		int head = rtpPacket.readUnsignedByte();
		boolean extension = (head & 0x10) != 0;
		int cc = head & 0x0F;
		
		/* Marker, payload type */
		rtpPacket.readUnsignedByte();

		int seq = rtpPacket.readUnsignedShort();
		long ts = rtpPacket.readUnsignedInt();
		/*SSRC*/rtpPacket.readUnsignedInt();
		
		/* CSRC Skip size of cc * 4*/
		rtpPacket.skipBytes(cc * 4); 
		
		/* Extension */
		if(extension) {
			rtpPacket.skipBytes(2);
			int extensionHeaderLength = rtpPacket.readUnsignedShort();
			rtpPacket.skipBytes(extensionHeaderLength << 2);
		}
		
		// Same gap counting as the generic depacketizer: prev 10 and seq 13 gives 2; a wrap from
		// 65534 to 1 also gives 2.
		int loss = 0;
		if(!mFirstPacket) {
	
			if(mPrevSeq < seq)
				loss = seq - mPrevSeq - 1;
			else {
				if((mPrevTs <= ts)) { // 65535 -> 0
					loss = (0xFFFF - mPrevSeq) + seq;
				} else {
					loss = mPrevSeq - seq - 1;
				}
			}
		}
		
		if(loss > 0) {
			Debug.println(String.format("[RtpDepacketAACLATM:putPacket] loss packet num=%d Prev=%d Seq=%d", loss, mPrevSeq, seq));
		}
		
		if((mPrevTs != ts) && (mFirstPacket != true)) {
		}
		mFirstPacket = false;
		mPrevTs = ts;
		mPrevSeq = seq;

		// For example, 100 bytes left with a final byte of 4 gives a 96-byte payload.
		int size = rtpPacket.bytesLeft();
		/* Padding: the last byte counts the padding bytes */
		if((head & 0x20) != 0)
			size -= wholeSRTPPacket[wholeSRTPPacket.length - 1] & 0xFF;
		byte[] payloadBuffer = new byte[size];
		rtpPacket.readBytes(payloadBuffer, 0, size);
				
		if (putData(payloadBuffer) != true) {
			return;
		}
		
		mCurCTS = ntpTimestamp;
	}

	public MediaFrame getData() {

		if (mFrameQueue.size() > 0) {
			AACFrame aacFrame = mFrameQueue.poll();
			if (aacFrame != null) {
				// All frames share mCurCTS and are always marked as sync.
				return new MediaFrame(aacFrame.mFrame, aacFrame.mFrameSize, mCurCTS, true);
			} else {
				return null;
			}
		} else {
			return null;
		}

	}
	
	public long getCTS(byte[] wholeRTPPacket)
	{
		return mRtpInfo.getCTS(wholeRTPPacket);
	}
	/*
	 ******************************************************************************
	 *   sub method
	 ******************************************************************************
	 */
	private boolean putData(byte[] payloadDataBuffer)
	{		
		// Unlike the generic path, the queue is not cleared, so units from earlier packets stay
		// queued until getData takes them.
		ParsableByteArray payloadData = new ParsableByteArray(payloadDataBuffer);
		
		int len = 0;
		
		while (payloadData.bytesLeft() != 0) {
			
			/* Get Length Byte Count */
			len = 0;

			/* AU data */
			AACFrame frame = new AACFrame();
			
			int lengthByte;
			// Each unit length is a sum of bytes that continues while a byte equals 0xFF: 0xFF
			// then 0x05 gives 260.
			do {
				lengthByte = payloadData.readUnsignedByte();
				len += lengthByte;
			} while (lengthByte == 0xFF);
			
			frame.mFrameSize = len;
			
			// A truncated unit makes the call fail, but units already queued from this payload
			// stay queued.
			if (frame.mFrameSize > payloadData.bytesLeft()) {
				return false;
			}
			if (frame.mFrameSize > frame.mFrame.length) {
				frame.mFrame = new byte[frame.mFrameSize];
			}
			payloadData.readBytes(frame.mFrame, 0, frame.mFrameSize);
			frame.mIndex = 0;
			frame.mCtsDelta = 0;
			frame.mDtsDelta = 0;
			mFrameQueue.add(frame);		
		}

		return true;
	}
	
	protected class AACFrame {
		int mFrameSize;
		int mIndex;
		byte[] mFrame;
		boolean mbFragment;
		int mCtsDelta;
		int mDtsDelta;
		
		public AACFrame() {
			// A 4096-byte default buffer, replaced in putData when a unit is larger.
			mFrame = new byte[1024 * 4];
		}
	}
	
}
