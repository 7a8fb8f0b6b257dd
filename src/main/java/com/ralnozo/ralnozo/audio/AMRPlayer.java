/*
 * Wraps an Android MediaPlayer and keeps its own playing and paused flags next to the player's
 * state. setInputFile resets and prepares a new source, but only when nothing is playing.
 * startPlaying starts playback and a Looper iteration every 250 ms. While playing, the iteration
 * reports the position. When the player is neither playing nor paused, it clears the flags,
 * reports the finish and stops. After release the MediaPlayer is null, and only the getters and
 * seekToTime, which check for null, still work.
 */
package com.ralnozo.ralnozo.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.ralnozo.ralnozo.utils.Looper;

import java.io.File;
import java.io.IOException;

public class AMRPlayer {
       
    public static interface OnPlaybackPositionUpdatedListener {
        public abstract void onPlaybackPositionUpdated(AMRPlayer player);
    }

    public static interface OnPlaybackFinishedListener {
        public abstract void onPlaybackFinished(AMRPlayer player);
    }
      
    /**
     * Get an instance of a player with default settings.
     */
    public static AMRPlayer getPlayer() {
        return new AMRPlayer(AudioManager.STREAM_MUSIC);
    }

	private MediaPlayer player;
	private boolean playing;
	private boolean paused;
	private int audioStream;
	private OnPlaybackPositionUpdatedListener onPlaybackPositionUpdatedListener;
    private OnPlaybackFinishedListener onPlaybackFinishedListener;

	public AMRPlayer(int audioStream) {
    	super();
        this.audioStream = audioStream;
		player = new MediaPlayer();
		playing = false;
		paused = false;
	}

	public void setInputFile(File path) throws IOException {
		setInputFile(path.getAbsolutePath());
        }

    public void setInputFile(String path) throws IOException {
        if (!isPlaying()) {
            player.reset();
            player.setDataSource(path);
            player.setAudioStreamType(audioStream);
            // prepare runs synchronously here and must finish before start can be called.
            player.prepare();
            playing = false;
            paused = false;
        }
    }

	public void startPlaying() {
        if (!isPlaying()) {
            player.start();
            playing = true;
            paused = false;
            Looper.loop(new Looper.Iteration() {
                @Override
                public boolean iterate() {
                    // The player's own state is checked each tick, so reaching the end of the
                    // media makes this false.
                    if(AMRPlayer.this.isPlaying()){
                        onPlaybackPositionUpdated();
                        return true;
                    } if( !AMRPlayer.this.isPaused()) {
                        AMRPlayer.this.playing = false;
                        paused = false;
                        onPlaybackFinished();
                        return false;
                    }
                    return true;
                }
            }, 250L);
        }
    }

    public void stopPlaying() {
        // A paused player can be stopped too, and after stop it needs a new prepare before it can
        // play again.
        if (isPlaying() || isPaused()) {
            player.stop();
            playing = false;
            paused = false;
        }
    }

    public void pause(){
        // Pause only acts on a player that is playing.
        if (isPlaying() && !isPaused()) {
            player.pause();
            playing = false;
            paused = true;
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isPlaying() {
        // Combines the flag with the MediaPlayer's own state, so this turns false when the media
        // ends even though the flag is still true.
        return playing && player != null && player.isPlaying();
    }

    public void release() {
        stopPlaying();
        player.release();
        player = null;
        playing = false;
        paused = false;
    }

    public long getDuration() {
        // Duration and position are in milliseconds, and 0 once the player is released.
        return player!=null? player.getDuration() : 0;
    }
    
    public long getCurrentTime() {
        return player!=null? player.getCurrentPosition() : 0;
    }
    
    public void seekToTime(long time) {
    	if( player != null)
    		player.seekTo((int) time);
    }

    private void onPlaybackPositionUpdated() {
        if (onPlaybackPositionUpdatedListener != null) {
            onPlaybackPositionUpdatedListener
                    .onPlaybackPositionUpdated(this);
        }
    }

    public void setOnPlaybackPositionUpdatedListener(
            OnPlaybackPositionUpdatedListener listener) {
        onPlaybackPositionUpdatedListener = listener;
    }
    
    private void onPlaybackFinished() {
        if (onPlaybackFinishedListener != null) {
            onPlaybackFinishedListener.onPlaybackFinished(this);
        }
    }

    public void setOnPlaybackFinishedListener(
            OnPlaybackFinishedListener listener) {
        onPlaybackFinishedListener = listener;
    }
}
