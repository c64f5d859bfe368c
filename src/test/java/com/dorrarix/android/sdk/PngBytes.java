package com.dorrarix.android.sdk;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** A plain grey square as PNG bytes, as an ad page sends its images. */
final class PngBytes {

	static byte[] square(int size) {
		// Each row is a filter byte plus 3 bytes per RGB pixel, so size 10 gives 10 * 31 = 310
		// bytes.
		byte[] rows = new byte[size * (1 + size * 3)];
		for (int i = 0; i < rows.length; i++) {
			// Filter byte 0 starts each row, and every colour sample is 0x80.
			rows[i] = (byte) (i % (1 + size * 3) == 0 ? 0 : 0x80);
		}
		Deflater deflater = new Deflater();
		deflater.setInput(rows);
		deflater.finish();
		// A single deflate call must hold the whole stream; uniform rows compress far below this
		// bound.
		byte[] compressed = new byte[rows.length + 64];
		int length = deflater.deflate(compressed);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		// Width and height fill only their low byte, so size must be 1 to 255, since 256 would
		// write 0. Then come bit depth 8, colour type 2 (RGB) and no interlace.
		chunk(out, "IHDR", new byte[] { 0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0 });
		byte[] data = new byte[length];
		System.arraycopy(compressed, 0, data, 0, length);
		chunk(out, "IDAT", data);
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		// The length is big-endian; write keeps the low 8 bits of each shifted value.
		int[] length = { data.length >>> 24, data.length >>> 16, data.length >>> 8, data.length };
		for (int b : length) {
			out.write(b);
		}
		CRC32 crc = new CRC32();
		// As PNG requires, the CRC covers type and data but not the length.
		crc.update(type.getBytes());
		crc.update(data);
		out.writeBytes(type.getBytes());
		out.writeBytes(data);
		long value = crc.getValue();
		for (int shift = 24; shift >= 0; shift -= 8) {
			out.write((int) (value >>> shift));
		}
	}
}
