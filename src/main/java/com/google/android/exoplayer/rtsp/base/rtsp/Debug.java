/*
 * Sends debug messages to standard output, one line per call.
 */
package com.google.android.exoplayer.rtsp.base.rtsp;

public class Debug {
	/* Debug log: one line on standard output */
	public static void println(String msg) {
		System.out.println(msg);
	}
}
