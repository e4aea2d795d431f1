/*
 * Frames raw 16-bit PCM in a RIFF/WAVE header. begin writes a 44-byte header with sizes of 0, the
 * caller then writes sample data to the same stream, and finish rewrites the header in place once
 * the file length gives the data size. The channel count and rate passed to finish replace those
 * written by begin.
 */
package com.dortalix.soundfontpiano.wave;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * Writes a 16-bit PCM WAV file around data written straight to the stream: begin() leaves room
 * for the 44-byte header, finish() fills it in from the file's size.
 */
public class WavFileWriter {
	static final int HEADER_SIZE = 44;

	public void begin(OutputStream out) throws IOException {
		out.write(header(0, 1, 44100));
	}

	/**
	 * out must be the FileOutputStream given to begin(); the header is written at offset 0 and
	 * the stream's position is left at the end.
	 */
	public void finish(OutputStream out, int channels, int sampleRate) throws IOException {
		FileChannel channel = ((FileOutputStream) out).getChannel();
		// Everything after the 44 header bytes counts as data: a file of 88244 bytes gives 88200.
		long dataSize = channel.size() - HEADER_SIZE;
		channel.write(ByteBuffer.wrap(header(dataSize, channels, sampleRate)), 0);
	}

	static byte[] header(long dataSize, int channels, int sampleRate) {
		ByteBuffer b = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts from the WAVE tag: the 36 header bytes after the first 8, plus the
		// data.
		b.put(new byte[]{'R', 'I', 'F', 'F'}).putInt((int) (dataSize + 36));
		b.put(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '}).putInt(16);
		b.putShort((short) 1).putShort((short) channels).putInt(sampleRate);
		// byte rate and block align for 2 bytes a sample
		b.putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
		b.put(new byte[]{'d', 'a', 't', 'a'}).putInt((int) dataSize);
		return b.array();
	}
}
