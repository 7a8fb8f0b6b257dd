/*
 * Extracts the audio payload of a 3GP container into an AMR file. It writes the AMR header, then
 * walks the top-level atoms using each one's 32-bit size and type, skipping atoms until it reaches
 * the "mdat" atom, whose bytes are copied after the header with a channel transfer. The String
 * overload only wraps the names in File objects. The result is true only when an mdat atom was
 * found and copied.
 */
package com.ralnozo.ralnozo.audio;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class AudioConverter {
    public static boolean convert3GPToAMR(File inFile, File outFile) {
          try {
            boolean success = false;
            FileOutputStream fos = new FileOutputStream(outFile);
            DataOutputStream dos = new DataOutputStream(fos);
            // Writes the AMR header for the output file; everything after it is the raw payload
            // copied from the input's mdat atom.
            dos.writeBytes(AMRFile.AMR_HEADER);

            FileInputStream fis = new FileInputStream(inFile);
            DataInputStream dis = new DataInputStream(fis);
            long totalBytes = inFile.length();
            long current = 0;
            // Loops while at least a full 8-byte atom header (size plus type) remains before the
            // end of the file.
            while (current <= totalBytes - 8) {
                long size = dis.readInt();
                long type = dis.readInt();
                current += 8;
                // A size of 1 means a 64-bit size follows the type; that size counts both headers,
                // so 16 is subtracted, e.g. 1024 leaves a 1008-byte payload.
                if (size == 1) {
                    size = dis.readLong();
                    current += 8;
                    size -= 16;
                } else if (size == 0) {
                    // A size of 0 means the atom runs to the end of the file.
                    size = totalBytes - current;
                } else {
                    // An ordinary size includes its own 8-byte header, so only the payload length
                    // is kept.
                    size -= 8;                        
                }
                // 0x6D646174 is the "mdat" atom type
                if (type == 1835295092L) {
                    Log.i("AudioConverter", "Found mdat at offset " + current);

                    FileChannel inChan = fis.getChannel();
                    FileChannel outChan = fos.getChannel();
                    // transferTo reads from the absolute offset current, so it does not depend on
                    // where the data stream's position is.
                    inChan.transferTo(current, size, outChan);
                    success = true;
                    break;
                } else {
                    Log.i("AudioConverter", "Skipping " + size + " bytes.");
                    current += size;
                    // Skipping keeps the stream position in step with current, so the next readInt
                    // lands on the following atom header.
                    dis.skip(size);
                }                   
            }

            dis.close();
            dos.close();
            return success;
        } catch (Exception e) {
            // conversion failed
        }
        // Any exception, such as a missing input file or a truncated header, ends up here and
        // reports false.
        return false;
    }

    public static boolean convert3GPToAMR(String inFileName, String outFileName) {
        File fIn = new File(inFileName);
        File fOut = new File(outFileName);
        return convert3GPToAMR(fIn, fOut);
    }

}
