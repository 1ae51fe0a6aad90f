/*
 * Java entry points into the native library: loading the class loads "native-lib" and runs init
 * once, before any other native method can be called.
 */
package com.drasatia.mylinx.wrappers;

import com.drasatia.mylinx.bluetooth.readers.timeseries.TimeSeriesFrameHeader;

public class NativeWrapper
{
	public native static String stringFromMylinxJNI();
	public native static int calculateCRC16(byte[] data, int off, int len);

	public native static void init();

	public native static void decodeTimeSeriesFrameHeader(byte[] frame, int startIndex, TimeSeriesFrameHeader timeSeriesFrameHeader);


	static {
		System.loadLibrary("native-lib");
		NativeWrapper.init();
	}
}
