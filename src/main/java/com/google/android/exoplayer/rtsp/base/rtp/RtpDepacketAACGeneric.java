/*
 * Takes RTP packets carrying AAC in the generic mode, which prefixes a bit-packed AU header
 * section, and turns each packet's payload into a queue of AAC access units. putPacket strips the
 * RTP header, logs sequence gaps and hands the payload to putData. putData uses readAUHeader to
 * learn each unit's size and then copies the unit bytes out. getData then drains that queue one
 * frame per call. Each packet replaces the queue, so callers must drain it with getData after
 * every putPacket.
 */
package com.google.android.exoplayer.rtsp.base.rtp;

import com.google.android.exoplayer.rtsp.base.rtsp.Debug;
import com.google.android.exoplayer.util.ParsableBitArray;
import com.google.android.exoplayer.util.ParsableByteArray;

import java.util.LinkedList;

public class RtpDepacketAACGeneric implements RtpDepacket
{
	private int mSampleRate;
	/**
	 * Used only by getCTS; the depacketizing path never reads it.
	 */
	private RtpInfo mRtpInfo;
	/**
	 * Set true in the constructor and never changed here. It picks AU-header parsing over the
	 * constant-size path in putData.
	 */
	private boolean mbHeaderSection;
	
	private byte[] mBuffer;
	private int mBufPos, mBufSize;
	private boolean mFirst;
	private int mLastNalHdr, mLastNalPos, mEBit;
	private boolean mMarker;
	private boolean mMarkerPayload;
	private long mPrevTs, mCurCTS;
	private long mCtsPayload;
	private byte[] mPayload;
	private int mSizePayload;
	/**
	 * Filled by readAUHeader and putData, drained by getData; holds the units of the most recent
	 * packet only.
	 */
	private LinkedList<AACFrame> mFrameQueue = new LinkedList<AACFrame>();
	private int mPrevSeq;
	/**
	 * Field widths, in bits, of each AU header; the defaults give 13 size bits plus 3 index bits,
	 * so 16 bits per unit.
	 */
	private AUHeaderInfo mAUHeaderInfo = new AUHeaderInfo();
	private boolean mFirstPacket;
	
	public RtpDepacketAACGeneric(int sampleRate) {
		mSampleRate	= sampleRate;
		mRtpInfo  =  new RtpInfo(mSampleRate);	
		mbHeaderSection = true;
		mFirstPacket = true;
	}
	
	public void putPacket(byte[] wholeSRTPPacket, long ntpTimestamp)
	{
		ParsableByteArray rtpPacket = new ParsableByteArray(wholeSRTPPacket);
		
		/* RTP Header */
		int head = rtpPacket.readUnsignedByte();
		// The first RTP byte carries the extension flag (0x10) and the CSRC count in its low four
		// bits; both are needed to find where the payload starts.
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
			// Skips the 16-bit profile field; the length that follows counts 32-bit words, hence
			// the shift by 2.
			rtpPacket.skipBytes(2);
			int extensionHeaderLength = rtpPacket.readUnsignedShort();
			rtpPacket.skipBytes(extensionHeaderLength << 2);
		}
		
		int loss = 0;
		// Loss is counted only from the second packet on; for example, prev 10 and seq 13 gives 2
		// lost packets.
		if(!mFirstPacket) {
	
			if(mPrevSeq < seq)
				loss = seq - mPrevSeq - 1;
			else {
				// A sequence number that did not grow but has a later or equal timestamp is taken
				// as a wrap: prev 65534 and seq 1 gives (65535-65534)+1 = 2 lost.
				if((mPrevTs <= ts)) { // 65535 -> 0
					loss = (0xFFFF - mPrevSeq) + seq;
				} else {
					loss = mPrevSeq - seq - 1;
				}
			}
		}
		
		if(loss > 0) {
			Debug.println(String.format("[RtpDepacketAACGeneric:putPacket] loss packet num=%d Prev=%d Seq=%d", loss, mPrevSeq, seq));
		}
		
		if((mPrevTs != ts) && (mFirstPacket != true)) {
		}
		mFirstPacket = false;
		mPrevTs = ts;
		mPrevSeq = seq;
		
		// Everything after the header is taken as payload; RTP padding is not removed here.
		int size = rtpPacket.bytesLeft();
		byte[] payloadBuffer = new byte[size];
		rtpPacket.readBytes(payloadBuffer, 0, size);

		Debug.println(String.format("[RtpDepacketAACGeneric:putPacket] seq = %d, ts = %d, size = %d", seq, ts, size));
		// On a malformed payload mCurCTS keeps its old value and the queue is left empty.
		if (putData(payloadBuffer) != true) {
			return;
		}
		
		mCurCTS = ntpTimestamp;
	}

	public MediaFrame getData() {

		if (mFrameQueue.size() > 0) {
			AACFrame aacFrame = mFrameQueue.poll();
			if (aacFrame != null) {
				// Every frame from one packet gets the same caller-supplied timestamp and is
				// always flagged as sync.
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

	protected class AACFrame {
		int mFrameSize;
		int mIndex;
		byte[] mFrame;
		boolean mbFragment;
		int mCtsDelta;
		int mDtsDelta;
		
		public AACFrame() {
			// Starts with a 4096-byte buffer; putData replaces it when a unit is larger.
			mFrame = new byte[1024 * 4];
		}
	}
	
	protected class AUHeaderInfo {
		int mSizeLength;
		int mIndexLength;
		int mIndexDeltaLength;
		int mCTSDeltaLength;
		int mDTSDeltaLength;
		int mAuxDataSizeLength;
		int mConstantSize;
		int mBitrate;
		
		public AUHeaderInfo() {
			mSizeLength = 13;
			mIndexLength = 3;
			mIndexDeltaLength = 3;
			mCTSDeltaLength = 0;
			mDTSDeltaLength = 0;
			mAuxDataSizeLength = 0;
			mBitrate = 64000;
		}
	}	
	
	private boolean putData(byte[] payloadBuffer)
	{
		// Units from the previous packet that getData has not yet taken are dropped here.
		mFrameQueue.clear();
		int len = 0;
		
		ParsableByteArray payloadData = new ParsableByteArray(payloadBuffer);
		
		if(mbHeaderSection) {
			// Fills the queue with one entry per AU header (sizes only) and returns the header
			// section's length in bytes, so the copy can start right after it.
			len = readAUHeader(payloadBuffer);
			/* AAC Restore Frames */	
			payloadData.skipBytes(len);
		}
		
		//aux data
		if (mAUHeaderInfo.mAuxDataSizeLength != 0) {
			//skip the auxiliary data
			len += mAUHeaderInfo.mAuxDataSizeLength;
			payloadData.skipBytes(mAUHeaderInfo.mAuxDataSizeLength);
		}
		
		if(mbHeaderSection) {
			for (int index = 0; index < mFrameQueue.size(); index++) {
				AACFrame frame = mFrameQueue.get(index);
				// A unit that runs past the payload end rejects the whole packet, not just that
				// unit.
				if (frame.mFrameSize > payloadData.bytesLeft()) {
					mFrameQueue.clear();
					return false;
				}
				if (frame.mFrameSize > frame.mFrame.length) {
					frame.mFrame = new byte[frame.mFrameSize];
				}
				payloadData.readBytes(frame.mFrame, 0, frame.mFrameSize);
			}
		} else {
			/* Constant Size AU */
			while(len <= payloadBuffer.length) {
				/* Get AU Data */
				AACFrame frame = new AACFrame();
				frame.mFrameSize = mAUHeaderInfo.mConstantSize;
				// Stops on a size of zero, which is also the unset default, or when the remaining
				// bytes cannot hold a full unit.
				if (frame.mFrameSize <= 0 || frame.mFrameSize > payloadData.bytesLeft()) {
					break;
				}
				if (frame.mFrameSize > frame.mFrame.length) {
					frame.mFrame = new byte[frame.mFrameSize];
				}
				payloadData.readBytes(frame.mFrame, 0, frame.mFrameSize);
				len = len + frame.mFrameSize;
				frame.mIndex = 0;
				frame.mCtsDelta = 0;
				frame.mDtsDelta = 0;
				mFrameQueue.add(frame);
			}
		}
		
		return true;
	}
	
	private int readAUHeader(byte[] auHeaderBuffer) {
		// return number of byte length for auHeaderSection 
		ParsableByteArray auData = new ParsableByteArray(auHeaderBuffer);
		
		// The first 16 bits give the AU header section's length in bits, not in bytes.
		int auHeaderLengthInBits = auData.readUnsignedShort();
		
		ParsableBitArray bits = new ParsableBitArray(auHeaderBuffer);
		
		bits.skipBits(16);
		boolean firstAU = true;
		int index = 0;
		int len;
		// Positions include the 16-bit length field, so the loop reads headers until the declared
		// bit count is used up.
		while(bits.getPosition() < (auHeaderLengthInBits + 16)) {
			/* AU Header Section */
			AACFrame frame = new AACFrame();
			
			/* AU-size */
			if(mAUHeaderInfo.mSizeLength != 0) {
				len = bits.readBits(mAUHeaderInfo.mSizeLength);
				frame.mFrameSize = len;
			} else {
				if (mAUHeaderInfo.mConstantSize != 0) {
					frame.mFrameSize = mAUHeaderInfo.mConstantSize;
				} else {
					//use the whole payload size
					frame.mFrameSize = auHeaderBuffer.length;
				}
			}	
			
			/* AU-Index or AU-Index-delta */
			if(firstAU) {
				index = bits.readBits(mAUHeaderInfo.mIndexLength);
				
				frame.mIndex = index;
				firstAU = false;
			} else {
				// Later units store the index difference minus one; a first index 2 and a delta
				// field 0 give index 3.
				index += (bits.readBits(mAUHeaderInfo.mIndexDeltaLength) + 1);
				frame.mIndex = index;
			}
			
			/* AU-CTS-flag/AU-CTS-Delta */
			if(mAUHeaderInfo.mCTSDeltaLength != 0) {
				if(bits.readBit()) {
					frame.mCtsDelta = bits.readBits(mAUHeaderInfo.mCTSDeltaLength);
				} else {
					frame.mCtsDelta = 0;
				}
			} else {
				frame.mCtsDelta = 0;
			}
			
			/* AU-DTS-flag/AU-DTS-Delta */
			if(mAUHeaderInfo.mDTSDeltaLength != 0) {
				if(bits.readBit()) {
					frame.mDtsDelta = bits.readBits(mAUHeaderInfo.mDTSDeltaLength);
				} else {
					frame.mDtsDelta = 0;
				}
			} else {
				frame.mDtsDelta = 0;
			}
							
			mFrameQueue.add(frame);
		}
		
		/* Byte Align */
		len = (auHeaderLengthInBits/8);
		if(auHeaderLengthInBits % 8 != 0) {
			len ++;
		}
		
		/* 16bit AU Header Length */
		len += 2;
		
		return (len);
	}
	
}
