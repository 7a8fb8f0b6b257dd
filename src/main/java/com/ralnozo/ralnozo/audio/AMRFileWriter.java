/*
 * Wraps a RandomAccessFile opened read-write so callers can write the AMR header, move the file
 * pointer, resize the file or get its FileChannel. The two shorter constructors always truncate
 * the file, while the three-argument one can keep what is already in it. The caller owns the file
 * handle and must call close.
 */
package com.ralnozo.ralnozo.audio;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class AMRFileWriter {

    protected final RandomAccessFile output;

    public AMRFileWriter(File file) throws IOException {
        this(file.getAbsolutePath());
    }

    public AMRFileWriter(String filePath) throws IOException {
        this(filePath, true);
    }

    public AMRFileWriter(String filePath, boolean truncateFile)
            throws IOException {
        output = new RandomAccessFile(filePath, "rw");
        // Truncating means writes start at offset 0 on an empty file; without it, old bytes past
        // what gets written would stay in the file.
        if (truncateFile) {
            output.setLength(0); // always write from beginning of file
        }
    }

    public void close() throws IOException {
        output.close();
    }

    /**
     * Writes the AMR file header.
     */
    public void write(AMRFile amr) throws IOException {
        // The amr argument is not read; only the fixed header is written, at the current position.
        writeChars(AMRFile.AMR_HEADER);
    }

    private void writeChars(String s) throws IOException {
        // ISO-8859-1 encodes each char as one byte, so the six-char header takes six bytes.
        output.write(s.getBytes("ISO-8859-1"));
    }

    public void seekToEnd() throws IOException {
        output.seek(output.length());
    }

    public void seekToOffset(long offset) throws IOException {
        output.seek(offset);
    }

    public void setFileSize(long length) throws IOException {
        // Shrinks or extends the file; a file pointer past the new end stays where it is.
        output.setLength(length);
    }

	public FileChannel getChannel() {
		return output.getChannel();
	}
}
