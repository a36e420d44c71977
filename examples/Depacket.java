/*
 * Takes a depacketizer kind and a clock rate from the arguments, then feeds each hex RTP packet to
 * an AAC generic or LATM depacketizer together with the CTS that depacketizer computes from the
 * packet's RTP timestamp. After each packet it prints every frame that getData yields, draining
 * until null before the next packet.
 */
import com.google.android.exoplayer.rtsp.base.rtp.MediaFrame;
import com.google.android.exoplayer.rtsp.base.rtp.RtpDepacket;
import com.google.android.exoplayer.rtsp.base.rtp.RtpDepacketAACGeneric;
import com.google.android.exoplayer.rtsp.base.rtp.RtpDepacketAACLatm;

import java.util.HexFormat;

/* Usage: java -cp target/classes examples/Depacket.java generic|latm <clock rate> <RTP packet in hex>... */
public class Depacket {
	public static void main(String[] args) {
		int sampleRate = Integer.parseInt(args[1]);
		// Any first argument other than latm selects the generic depacketizer.
		RtpDepacket depacket = args[0].equals("latm") ? new RtpDepacketAACLatm(sampleRate) : new RtpDepacketAACGeneric(sampleRate);
		for (int i = 2; i < args.length; i++) {
			byte[] packet = HexFormat.of().parseHex(args[i]);
			depacket.putPacket(packet, depacket.getCTS(packet));
			MediaFrame frame;
			while ((frame = depacket.getData()) != null) {
				System.out.println("frame size=" + frame.size + " cts=" + frame.cts + " data=" + HexFormat.of().formatHex(frame.data, 0, frame.size));
			}
		}
	}
}
