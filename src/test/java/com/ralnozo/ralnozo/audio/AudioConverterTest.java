/*
 * Tests that AudioConverter pulls the audio out of a 3GP container into an AMR file. atom writes
 * boxes of a 4-byte size, a 4-letter type and a payload. The test then checks that only the mdat
 * payload is copied, behind the AMR header, and that a file with no mdat makes the conversion
 * return false.
 */
package com.ralnozo.ralnozo.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioConverterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static void atom(DataOutputStream out, String type, byte[] payload) throws IOException {
		// The size counts the 8 bytes of size and type as well as the payload, so 8 frame bytes
		// give a size of 16.
		out.writeInt(8 + payload.length);
		out.writeBytes(type);
		out.write(payload);
	}

	@Test
	public void copiesTheMdatPayloadBehindTheAmrHeaderAndFailsWithoutOne() throws Exception {
		byte[] frames = { 0x3C, 1, 2, 3, 0x3C, 4, 5, 6 };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		atom(out, "ftyp", "3gp4\0\0\0\0".getBytes("ISO-8859-1"));
		atom(out, "free", new byte[3]);
		// The free box before mdat and the moov box after it must both be skipped.
		atom(out, "mdat", frames);
		atom(out, "moov", new byte[12]);
		File in = folder.newFile("job.3gp");
		Files.write(in.toPath(), bytes.toByteArray());
		File amr = new File(folder.getRoot(), "job.amr");

		assertTrue(AudioConverter.convert3GPToAMR(in.getPath(), amr.getPath()));
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write("#!AMR\n".getBytes("ISO-8859-1"));
		expected.write(frames);
		assertArrayEquals(expected.toByteArray(), Files.readAllBytes(amr.toPath()));

		// Resetting the byte buffer lets the same data stream write a file holding only an ftyp
		// box.
		bytes.reset();
		atom(out, "ftyp", new byte[8]);
		Files.write(in.toPath(), bytes.toByteArray());
		// The String and File overloads are both used, and the failing call returns false without
		// throwing.
		assertFalse(AudioConverter.convert3GPToAMR(in, new File(folder.getRoot(), "none.amr")));
	}
}
