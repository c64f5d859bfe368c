package com.brinevan.cb.api.audio.c;

import com.brinevan.TextDecoder;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class AmrCodec {
	public static final byte[] amrHeader;
	
	static {
		try {
			System.loadLibrary(TextDecoder.decode("~\u008a\u008f"));
		}
		catch (Throwable e) {
			// a failed library load is ignored here
		}
		amrHeader = TextDecoder.decode("LJjv{3").getBytes();
	}
	
	public static boolean hasAmrHeader(String path) {
		if (path == null) {
			return false;
		}
		byte[] header = new byte[amrHeader.length];
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(path);
			if (stream.read(header) != header.length) {
				return false;
			}
			return Arrays.equals(header, amrHeader);
		}
		catch (IOException e) {
			return false;
		}
		finally {
			try {
				if (stream != null) {
					stream.close();
				}
			}
			catch (IOException e) {
				
			}
		}
	}
	
	public static native void encoderInit();
	
	public static native int encoderProcess(short[] data, byte[] out);
	
	public static native void encoderExit();
	
	public static native int fileDecoderInit(String path);
	
	public static native int fileDecoderProcess(short[] out);
	
	public static native void fileDecoderExit();
	
	public static native void decodeFile(String input, String output);
}
