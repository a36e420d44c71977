/*
 * Feeds hand-built RTP packets, each a fixed 12-byte header plus a hex payload, to both AAC
 * depacketizers. It checks that getData yields each AU or LATM frame in order with the CTS given
 * to putPacket, and that a truncated unit yields nothing. It also checks that getCTS scales
 * timestamps and that sequence gaps are logged.
 */
package com.google.android.exoplayer.rtsp.base.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.Test;

public class RtpDepacketTest {
	/* V=2, PT=97, seq 1, ts 3000, SSRC 1 */
	private static final String HEADER = "8061000100000bb800000001";

	private static byte[] hex(String s) {
		return HexFormat.of().parseHex(s);
	}

	private static void assertFrame(String expected, long cts, MediaFrame frame) {
		// Only the first size bytes of data belong to the frame.
		assertArrayEquals(hex(expected), Arrays.copyOf(frame.data, frame.size));
		assertEquals(cts, frame.cts);
	}

	/* puts packets with these sequence numbers (payload: an AU-header section with one AU of 1 byte) and gives what was printed */
	private static String log(RtpDepacket depacket, int... seqs) {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// System.out is restored in finally, so a throwing putPacket cannot leave it redirected.
		System.setOut(new PrintStream(captured, true));
		try {
			for (int seq : seqs) {
				// AU-header 0x0008 gives size 0x0008 >> 3 = 1 byte, the trailing aa.
				depacket.putPacket(hex(String.format("8061%04x00000bb800000001", seq) + "00100008aa"), 0);
			}
		} finally {
			System.setOut(out);
		}
		return captured.toString();
	}

	@Test
	public void genericGivesEachAUOfAPacket() {
		RtpDepacket depacket = new RtpDepacketAACGeneric(48000);
		/* AU-headers-length 32 bits: AU of 3 bytes at index 0, AU of 2 bytes at delta 0 */
		depacket.putPacket(hex(HEADER + "0020" + "0018" + "0010" + "112233" + "4455"), 1234);
		assertFrame("112233", 1234, depacket.getData());
		assertFrame("4455", 1234, depacket.getData());
		assertNull(depacket.getData());

		/* CSRC count 1 and a header extension of one word */
		depacket.putPacket(hex("91610002" + "00000bb800000001" + "00000002" + "bede000101020304" + "00100010aabb"), 5678);
		// The AU section begins at byte 24: 12 header bytes, one 4-byte CSRC, then a 4-byte
		// extension header and its one word.
		assertFrame("aabb", 5678, depacket.getData());

		/* AU-headers-length 17 bits, not a multiple of the 16-bit AU-header */
		depacket.putPacket(hex(HEADER + "0011" + "0018" + "00" + "112233" + "4455"), 9);
		// The 17 bits fill 3 bytes, 0018 00, so AU data starts right after them. Only the first AU
		// is checked.
		assertFrame("112233", 9, depacket.getData());

		/* AU of 5 bytes with only 2 left */
		depacket.putPacket(hex(HEADER + "00100028aabb"), 0);
		// 0x0028 >> 3 = 5.
		assertNull(depacket.getData());
	}

	@Test
	public void latmGivesEachFrameOfAPacket() {
		RtpDepacket depacket = new RtpDepacketAACLatm(48000);
		/* 0xff 0x2d: 255 + 45 = 300 bytes */
		depacket.putPacket(hex(HEADER + "ff2d" + "ab".repeat(300) + "02ddee"), 1234);
		assertFrame("ab".repeat(300), 1234, depacket.getData());
		// The 02 after the 300 bytes is the next frame's length.
		assertFrame("ddee", 1234, depacket.getData());
		assertNull(depacket.getData());

		/* length 5 with only 2 bytes left */
		depacket.putPacket(hex(HEADER + "05aabb"), 0);
		assertNull(depacket.getData());
	}

	@Test
	public void getCTSIsTheRtpTimestampInMicroseconds() {
		// Timestamp 3000 * 1000000 / 48000 = 62500.
		assertEquals(62500, new RtpDepacketAACGeneric(48000).getCTS(hex(HEADER)));
		// 0x15888 = 88200 ticks, and 88200 / 44100 = 2 s.
		assertEquals(2000000, new RtpDepacketAACLatm(44100).getCTS(hex("806100010001588800000001")));
		/* 2^31 at 48000 */
		assertEquals(44739242666L, new RtpDepacketAACGeneric(48000).getCTS(hex("806100018000000000000001")));
	}

	@Test
	public void lostPacketsAreLogged() {
		String generic = log(new RtpDepacketAACGeneric(48000), 1, 5);
		// 1 then 5 means numbers 2, 3 and 4 are missing.
		assertTrue(generic, generic.contains("[RtpDepacketAACGeneric:putPacket] loss packet num=3 Prev=1 Seq=5"));
		// Sequence numbers wrap at 65536: 65534 then 1 misses 65535 and 0, while 65535 then 0 is
		// no loss.
		String latm = log(new RtpDepacketAACLatm(48000), 65534, 1);
		assertTrue(latm, latm.contains("[RtpDepacketAACLATM:putPacket] loss packet num=2 Prev=65534 Seq=1"));
		assertFalse(log(new RtpDepacketAACLatm(48000), 65535, 0).contains("loss"));
	}
}
