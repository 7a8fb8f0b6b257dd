/*
 * Rewrites AMR files in place by frame bytes: appending, inserting or overwriting another file's
 * frames at a time offset, and cutting a file at a time. Each operation reads the whole file after
 * checking its header and learns the frame size from the first frame. It then turns milliseconds
 * into a byte offset capped at the frame data's length, and writes the header and the chosen
 * slices back through AMRFileWriter.
 */
package com.ralnozo.ralnozo.audio;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;

/**
 * Edits AMR files as AMRFile describes them: the header, then frames of one size, 20 ms each.
 * A missing or empty destination takes the source whole.
 */
public class AMREditor {

	private static final int HEADER_SIZE = AMRFile.AMR_HEADER.length();

	/**
	 * Puts src's frames after dest's.
	 */
	public static void append(String src, String dest) throws IOException, AMRException {
		combine(src, dest, -1, false);
	}

	/**
	 * Puts src's frames into dest at ms and moves the rest back.
	 */
	public static void insert(String src, String dest, long ms) throws IOException, AMRException {
		combine(src, dest, ms, false);
	}

	/**
	 * Writes src's frames over dest from ms, growing dest when src runs past its end.
	 */
	public static void overwrite(String src, String dest, long ms) throws IOException, AMRException {
		combine(src, dest, ms, true);
	}

	/**
	 * Cuts the file at ms.
	 */
	public static void eraseToEnd(String file, long ms) throws IOException, AMRException {
		AMRFile amr = new AMRFile();
		byte[] frames = readFrames(file, amr, false);
		// The offset is capped at the frame bytes, so a time past the end leaves the file as it
		// is.
		long end = getPosition(amr, ms, frames.length);
		if (end < frames.length) {
			AMRFileWriter writer = new AMRFileWriter(file, false);
			try {
				// The new size is the header plus end bytes of frames.
				writer.setFileSize(HEADER_SIZE + end);
			} finally {
				writer.close();
			}
		}
	}

	/**
	 * Writes dest again: its frames before ms (all of them for a negative ms), src's frames, then
	 * dest's frames from ms on, less those that src's frames replace.
	 */
	private static void combine(String src, String dest, long ms, boolean replace) throws IOException, AMRException {
		AMRFile srcFile = new AMRFile();
		byte[] srcFrames = readFrames(src, srcFile, false);
		AMRFile destFile = new AMRFile();
		// Only dest may be missing or empty; src must be a valid AMR file.
		byte[] destFrames = readFrames(dest, destFile, true);
		// Sizes are compared only when both files report one, so a zero size is never checked
		// against the other.
		if (srcFile.getFrameSize() != 0 && destFile.getFrameSize() != 0 && srcFile.getFrameSize() != destFile.getFrameSize()) {
			throw new AMRException("Frame sizes differ: " + src + ", " + dest);
		}
		int position = ms < 0 ? destFrames.length : (int) getPosition(destFile, ms, destFrames.length);
		// With dest at 100 bytes, src at 30 and position at 40, an insert keeps rest at 40 and
		// writes 130 bytes. An overwrite skips to 70 and writes 100. At position 90 an overwrite
		// skips to min(100, 120) = 100 and writes 120, growing dest.
		int rest = replace ? Math.min(destFrames.length, position + srcFrames.length) : position;

		// Both files are already held in memory, so dest can be rewritten from its own bytes.
		AMRFileWriter writer = new AMRFileWriter(dest);
		try {
			writer.write(destFile);
			FileChannel out = writer.getChannel();
			out.write(ByteBuffer.wrap(destFrames, 0, position));
			out.write(ByteBuffer.wrap(srcFrames));
			out.write(ByteBuffer.wrap(destFrames, rest, destFrames.length - rest));
		} finally {
			writer.close();
		}
	}

	private static long getPosition(AMRFile file, long ms, int length) {
		// This gives 0 for a file whose frame size is 0, so any time maps to its start.
		return file.getFrameSize() == 0 ? 0 : Math.min(file.getPosition(ms), length);
	}

	/**
	 * Returns the frames after the header and sets the file's length and frame size. A missing or
	 * empty file has no frames when it may be missing.
	 */
	private static byte[] readFrames(String path, AMRFile file, boolean mayBeMissing) throws IOException, AMRException {
		File f = new File(path);
		if (mayBeMissing && (!f.exists() || f.length() == 0)) {
			return new byte[0];
		}
		byte[] data = Files.readAllBytes(f.toPath());
		if (data.length < HEADER_SIZE || !new String(data, 0, HEADER_SIZE, "ISO-8859-1").equals(AMRFile.AMR_HEADER)) {
			throw new AMRException("Not an AMR file: " + path);
		}
		byte[] frames = new byte[data.length - HEADER_SIZE];
		System.arraycopy(data, HEADER_SIZE, frames, 0, frames.length);
		if (frames.length > 0) {
			// The frame type is bits 3 to 6 of the first frame's first byte, and every frame is
			// taken to have that frame's size.
			int frameType = (frames[0] >> 3) & 0x0F;
			if (frameType >= AMRFile.FRAME_SIZE.length) {
				throw new AMRException("Unknown frame type " + frameType + ": " + path);
			}
			file.setFrameSize(AMRFile.FRAME_SIZE[frameType]);
		}
		file.setLength(frames.length);
		return frames;
	}
}
