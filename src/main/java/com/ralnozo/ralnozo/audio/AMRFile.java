/*
 * Holds an AMR stream's byte length and its fixed frame size, and converts between them and time
 * at 20 ms per frame.
 */
package com.ralnozo.ralnozo.audio;

public class AMRFile {

	public static final String AMR_HEADER = "#!AMR\n";
	

	public static final int[] FRAME_SIZE = new int[] {
		13, // 0	MR475
		14, // 1	MR515
		16, // 2	MR59
		18, // 3	MR67
		20, // 4	MR74
		21, // 5	MR795
		27, // 6	MR102
		32, // 7	MR122
		6,  // 8	SID
		7,
		6,
		6,
		};

    protected long length;
    protected int frameSize;

	public long getDuration() {
		// For example, length 3200 with frameSize 32 gives 100 frames, or 2000 ms. A frameSize of
		// 0 throws ArithmeticException.
		long frames = length / frameSize;
		return 20L * frames; 
	}

	public long getPosition(long timeMilliseconds) {
		// Rounds down to a whole 20 ms frame. For example, 45 ms becomes 40 ms, or 2 frames, so
		// the result is 2 × frameSize bytes.
		return (timeMilliseconds - timeMilliseconds%20L)/20L * frameSize;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}
	
	public int getFrameSize(){
		return frameSize;
	}
	
	public void setFrameSize(int frameSize){
		this.frameSize = frameSize;
	}

}
