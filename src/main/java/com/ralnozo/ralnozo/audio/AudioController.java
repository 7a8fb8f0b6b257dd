/*
 * Manages an AMRRecorder, an AMRPlayer and a four-value state that moves between recording,
 * playing, paused and stopped on one file path. play opens the file when stopped, creating a new
 * player whose listeners copy its position into mTime and set the state to Stopped at the end.
 * record leaves a pause, releases any old recorder and starts writing to the path. seek pauses
 * playback and only stores a time, which the next play applies through resumePlay. The main
 * operations are synchronized on the controller; the getters for the recorder, player and file and
 * the release methods are not.
 */
package com.ralnozo.ralnozo.audio;

import com.ralnozo.ralnozo.utils.MathUtils;

import java.io.File;
import java.io.IOException;

/**
 * Controls the playback and recording of a file using AMR format.
 *
 */
public class AudioController {
	
	public static enum AudioState {
		Playing,
		Recording,
		Paused,
		Stopped
	}

	private AMRRecorder mRecorder;
	private AMRPlayer mPlayer;
	private AudioState mAudioState = AudioState.Stopped;
	/**
	 * The path can only be changed while the state is Stopped.
	 */
	private String mFileName = "/sdcard/file" + ".amr";
	/**
	 * Volatile because the player listeners write these values outside the synchronized methods.
	 */
	private volatile long mDuration = 0;
	private volatile long mTime = 0;

	public AMRRecorder getRecorder(){
		if (mRecorder==null)
			mRecorder = AMRRecorder.getRecorder();
		
		return mRecorder;
	}

	public  AMRPlayer getPlayer(){
		if (mPlayer == null){
			mPlayer = AMRPlayer.getPlayer();
			mPlayer.setOnPlaybackFinishedListener(
					new AMRPlayer.OnPlaybackFinishedListener() {

						@Override
						public void onPlaybackFinished(AMRPlayer player) {
							// Setting the time to the full duration at the end makes resumePlay
							// restart from 0 on the next play.
							mTime = mDuration;
							setState( AudioState.Stopped);
						}
				
					});
			mPlayer.setOnPlaybackPositionUpdatedListener(new AMRPlayer.OnPlaybackPositionUpdatedListener() {
				
					@Override
					public void onPlaybackPositionUpdated(
							AMRPlayer player) {
						mTime = player.getCurrentTime();
						}
					});
		}
		
		return mPlayer;
	}
	
	public boolean isFileEmpty(){
		File file = getFile();
		
		// "Empty" means the file does not exist; a file that exists with zero bytes counts as not
		// empty.
		return !file.exists();
	}
	
	public File getFile(){
		return new File(getFileName());
	}
	
	public  String getFileName() {
		return mFileName;
	}

	public synchronized void setFileName(String mFileName) {
		if (mAudioState == AudioState.Stopped)
			this.mFileName = mFileName;
	}

	public synchronized AudioState getState() {
			return mAudioState;
	}
	
	private void setState( AudioState state) {
			mAudioState = state;
	}
	
	public synchronized boolean openFile() throws IOException{
		// Each open releases the old player, so every open gets a new MediaPlayer with its
		// listeners attached.
		if( mPlayer != null ) releasePlayer();

		mPlayer = getPlayer();

		boolean isOpen = true;
		if( !isFileEmpty()){
			mPlayer.setInputFile(mFileName);
			mDuration = mPlayer.getDuration();
			setState( AudioState.Stopped);
		}else{
			mDuration = 0;
			setState( AudioState.Stopped);
			// A missing file gives duration 0 and false, and play then does nothing.
			isOpen = false;
		}

		return isOpen;
	}

	public synchronized void play() throws IOException{
		if( mAudioState == AudioState.Paused ){
			// From Paused, playback continues at mTime, which a seek may have changed.
			resumePlay();
			mPlayer.startPlaying();
			setState( AudioState.Playing);
		}
		else if( mAudioState == AudioState.Stopped ){
			if( openFile()) {
				resumePlay();
				mPlayer.startPlaying();
				setState( AudioState.Playing);
			}
		}
	}
	
	private void resumePlay(){
		// For example, with mTime 5000 and mDuration 5000 after playback finished, the seek goes
		// to 0.
		mTime = mTime == mDuration ? 0 : mTime;
		mPlayer.seekToTime(mTime);
	}
	
	public synchronized void pause(){
		if( mAudioState == AudioState.Playing ){
			mPlayer.pause();
			setState( AudioState.Paused);
		}
	}
	
	public synchronized void record() throws IOException{
		// From Paused the player is released first so recording can start from Stopped. From
		// Playing, record does nothing.
		if( mAudioState == AudioState.Paused )
			stop();
		if( mAudioState == AudioState.Stopped ){
			if( mRecorder != null )
				releaseRecorder();

			mRecorder = getRecorder();

			mRecorder.setOutputFile(mFileName);
			mRecorder.startRecording();
			setState( AudioState.Recording);
		}
	}
	
	public synchronized void stop(){
		
		if( mAudioState == AudioState.Recording){
			releaseRecorder();
			setState( AudioState.Stopped);
		}else if( mAudioState == AudioState.Playing || mAudioState == AudioState.Paused){
			// Releasing the player keeps mTime, so the next play reopens the file and seeks to
			// that time.
			releasePlayer();
			setState( AudioState.Stopped);
		}
		return;
	}
	
	public synchronized void seek( long timeInMilliseconds){
		if( mAudioState != AudioState.Recording){
			// pause only acts while Playing. From Stopped the new time is simply kept for the next
			// play, after going through MathUtils.min with mDuration.
			pause();
			mTime = MathUtils.min(timeInMilliseconds, mDuration);
		}
	}
	
	/**
	 * The largest 16-bit signed value, the top of the range getMaxAmplitude returns.
	 */
	public int getMaxRecordingLevel(){
		return Short.MAX_VALUE;
	}
	
	public int getRecordingLevel(){
		// Gives 0 when no recorder exists.
		return mRecorder!=null ? mRecorder.getMaxAmplitude() : 0;
	}

	public synchronized long getCurrentTime(){
		return mTime;
	}
	
	public synchronized long getTotalTime(){
		return mDuration;
	}
	
	public void releasePlayer(){
		if( mPlayer != null ){
			// The listeners are detached before release, so no late callback changes mTime or the
			// state.
			mPlayer.setOnPlaybackFinishedListener(null);
			mPlayer.setOnPlaybackPositionUpdatedListener(null);
			mPlayer.release();
			mPlayer = null;
		}
	}
	public void releaseRecorder(){
		if( mRecorder != null ){
			mRecorder.release();
			mRecorder = null;
		}
	}
}
