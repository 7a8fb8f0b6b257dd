/*
 * Tests of AMREditor's append, insert, overwrite and cut on small files built in a temporary
 * folder. amr writes a file of frames that each carry an id, and frames reads those ids back while
 * checking the header and whole frames, so each test compares id lists rather than bytes.
 * Positions are taken as 20 per frame, rounded down: 20 is frame 1, 50 and 59 are frame 2. The
 * last test checks that rejected files leave the destination unchanged.
 */
package com.ralnozo.ralnozo.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class AMREditorTest {
	private static final int MR122 = 0x3C; // frame type 7: 32 bytes
	private static final int MR475 = 0x04; // frame type 0: 13 bytes

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** An AMR file whose frames each hold their id after the frame header byte. */
	private String amr(String name, int type, int... ids) throws IOException {
		File file = new File(folder.getRoot(), name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(AMRFile.AMR_HEADER.getBytes("ISO-8859-1"));
		for (int id : ids) {
			out.write(type);
			// (type >> 3) & 0x0F picks the frame type from the header byte, for example 0x3C gives
			// 7; the loop fills the rest of the frame after that byte with the id.
			for (int i = 1; i < AMRFile.FRAME_SIZE[(type >> 3) & 0x0F]; i++) {
				out.write(id);
			}
		}
		Files.write(file.toPath(), out.toByteArray());
		return file.getPath();
	}

	/** The ids of the file's frames, checked frame by frame after its header. */
	private int[] frames(String path) throws IOException {
		byte[] data = Files.readAllBytes(new File(path).toPath());
		// All frames are taken to share the first frame's size, read from the byte right after the
		// 6-byte header.
		int size = AMRFile.FRAME_SIZE[(data[6] >> 3) & 0x0F];
		assertArrayEquals(AMRFile.AMR_HEADER.getBytes("ISO-8859-1"), java.util.Arrays.copyOf(data, 6));
		if ((data.length - 6) % size != 0) {
			fail("partial frame");
		}
		int[] ids = new int[(data.length - 6) / size];
		for (int i = 0; i < ids.length; i++) {
			// The id sits in the byte just after each frame's header byte.
			ids[i] = data[6 + i * size + 1];
		}
		return ids;
	}

	@Test
	public void appendPutsSourceFramesAfterDestination() throws Exception {
		String dest = amr("dest.amr", MR122, 1, 2);
		AMREditor.append(amr("src.amr", MR122, 7, 8), dest);
		assertArrayEquals(new int[] { 1, 2, 7, 8 }, frames(dest));
	}

	@Test
	public void insertPutsSourceAtTheWholeFrameAndMovesTheRestBack() throws Exception {
		String dest = amr("dest.amr", MR122, 1, 2, 3);
		// At 59, 59 / 20 rounds down to 2, so the source follows frames 1 and 2 and frame 3 moves
		// behind it.
		AMREditor.insert(amr("src.amr", MR122, 7, 8), dest, 59);
		assertArrayEquals(new int[] { 1, 2, 7, 8, 3 }, frames(dest));
	}

	@Test
	public void overwriteReplacesFramesAndGrowsPastTheEnd() throws Exception {
		String inside = amr("inside.amr", MR122, 1, 2, 3, 4);
		AMREditor.overwrite(amr("src.amr", MR122, 7), inside, 20);
		assertArrayEquals(new int[] { 1, 7, 3, 4 }, frames(inside));

		String past = amr("past.amr", MR122, 1, 2);
		// From frame 1, three source frames run past the two-frame end, so the file grows to four
		// frames instead of being cut.
		AMREditor.overwrite(amr("src3.amr", MR122, 7, 8, 9), past, 20);
		assertArrayEquals(new int[] { 1, 7, 8, 9 }, frames(past));
	}

	@Test
	public void eraseToEndCutsAtTheWholeFrame() throws Exception {
		String file = amr("file.amr", MR122, 1, 2, 3, 4);
		AMREditor.eraseToEnd(file, 50);
		assertArrayEquals(new int[] { 1, 2 }, frames(file));
		// A position beyond the end leaves the file as it is.
		AMREditor.eraseToEnd(file, 1000);
		assertArrayEquals(new int[] { 1, 2 }, frames(file));
	}

	@Test
	public void missingOrEmptyDestinationTakesTheSourceWhole() throws Exception {
		String src = amr("src.amr", MR475, 7, 8);
		String missing = new File(folder.getRoot(), "missing.amr").getPath();
		// When the destination is missing or empty, the source is taken whole whatever the
		// position.
		AMREditor.insert(src, missing, 1000);
		assertArrayEquals(new int[] { 7, 8 }, frames(missing));

		File empty = folder.newFile("empty.amr");
		AMREditor.overwrite(src, empty.getPath(), 40);
		assertArrayEquals(new int[] { 7, 8 }, frames(empty.getPath()));
	}

	@Test
	public void filesWithoutHeaderOrWithOtherFrameSizesAreRejected() throws Exception {
		String dest = amr("dest.amr", MR122, 1, 2);
		File noHeader = folder.newFile("raw.amr");
		Files.write(noHeader.toPath(), new byte[] { MR122, 1, 1, 1 });
		try {
			AMREditor.append(noHeader.getPath(), dest);
			fail("no header");
		} catch (AMRException expected) {
		}
		try {
			AMREditor.eraseToEnd(noHeader.getPath(), 0);
			fail("no header");
		} catch (AMRException expected) {
		}
		try {
			// The source's 13-byte frames do not match the destination's 32-byte frames.
			AMREditor.insert(amr("other.amr", MR475, 7), dest, 20);
			fail("other frame size");
		} catch (AMRException expected) {
		}
		assertArrayEquals(new int[] { 1, 2 }, frames(dest));
	}
}
