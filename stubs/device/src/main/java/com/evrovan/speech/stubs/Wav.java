/*
 * Reads the rate from the fmt chunk and little-endian samples from the first data chunk after it,
 * skipping other chunks; only 16-bit mono PCM passes.
 */
package com.evrovan.speech.stubs;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A 16-bit mono PCM WAV file, for the stand-ins that play or decode one. */
public final class Wav {
	public final short[] samples;
	public final int rate;

	private Wav(short[] samples, int rate) {
		this.samples = samples;
		this.rate = rate;
	}

	public static Wav read(File file) throws IOException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			byte[] header = new byte[12];
			in.readFully(header);
			if (!new String(header, 0, 4, "US-ASCII").equals("RIFF") || !new String(header, 8, 4, "US-ASCII").equals("WAVE")) {
				throw new IOException(file + " is not a WAV file");
			}
			byte[] chunk = new byte[8];
			int rate = 0;
			while (true) {
				in.readFully(chunk);
				String id = new String(chunk, 0, 4, "US-ASCII");
				byte[] data = new byte[ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN).getInt(4)];
				in.readFully(data);
				ByteBuffer body = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
				if (id.equals("fmt ")) {
					if (body.getShort(0) != 1 || body.getShort(2) != 1 || body.getShort(14) != 16) {
						throw new IOException(file + " is not 16-bit mono PCM");
					}
					rate = body.getInt(4);
				} else if (id.equals("data") && rate > 0) {
					short[] samples = new short[data.length / 2];
					body.asShortBuffer().get(samples);
					return new Wav(samples, rate);
				}
			}
		}
	}
}
