/*
 * Expands run-length data, either from a whole byte array through decodeRunLength or one run at a
 * time each time the buffered stream calls fill. A count byte of 0–127 means count+1 literal bytes
 * follow, 129–255 means the next byte repeats 257-count times, and 128 ends the array decoding but
 * yields an empty fill. With recording on, every raw byte fill reads is also kept, so
 * getRecordedBytes can return the encoded input.
 */
package com.solvalio.android.pdf.ccitt;

import com.solvalio.android.pdf.support.ByteAccumulator;

import java.io.IOException;
import java.io.InputStream;

public class RunLengthInputStream extends AbstractBufferedStream {

	private boolean recording = false;
	private ByteAccumulator recorder;

	public RunLengthInputStream(InputStream input, boolean record) {
		super(input);
		recording = record;
		if (record)
			recorder = new ByteAccumulator();
	}

	public static byte[] decodeRunLength(byte[] sourceBytes) {

		ByteAccumulator baos = new ByteAccumulator();
		int x = 0;

		while (x < sourceBytes.length) {
			int count = sourceBytes[x] & 0xFF;

			if (count <= 127) {
				// A literal run that would pass the end of the array is cut to the bytes left; for
				// example, length 5 and count 10 at x=0 copies indices 1 to 4.
				if (x + 1 + count + 1 >= sourceBytes.length) {
					count = sourceBytes.length - x - 2;
				}
				baos.append(sourceBytes, x + 1, count + 1);

				x += count + 2;
			} else if (count == 128) {
				break;
			} else {
				if (x + 1 >= sourceBytes.length) {
					break;
				}
				byte data = sourceBytes[x + 1];

				for (int z = 0; z < (257 - count); z++) {
					baos.append(data);
				}

				x+=2;
			}
		}
		return baos.toByteArray();
	}

	@Override
	protected int fill(byte[] buffer) throws IOException {
		int amtRead = 0;

		int count = source.read();

		// End of input gives 0 rather than -1.
		if (count == END_OF_STREAM) {
			return 0;
		}

		if (recording)
			recorder.append((byte) count);

		if (count <= 127) {
			while (amtRead < count + 1) {
				int value = source.read();
				if (value == END_OF_STREAM) {
					break;
				} else {
					if (recording)
						recorder.append((byte) value);
					buffer[amtRead++] = (byte) value;
				}
			}
		} else if (count == 128) {
			amtRead = 0;
		} else {
			int value = source.read();
			if (value == END_OF_STREAM) {
				return 0;
			}
			byte data = (byte) value;
			if (recording)
				recorder.append(data);
			for (int x = 0; x < (257 - count); x++) {
				buffer[amtRead++] = data;
			}
		}

		return amtRead;
	}

	public byte[] getRecordedBytes() {
		if (recorder != null) {
			return recorder.toByteArray();
		} else {
			return null;
		}
	}
}
