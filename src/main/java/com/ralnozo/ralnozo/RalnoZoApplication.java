package com.ralnozo.ralnozo;

import android.app.Application;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.ralnozo.ralnozo.audio.AudioController;
import com.ralnozo.ralnozo.jobs.Job;
import com.ralnozo.ralnozo.jobs.JobList;
import com.ralnozo.ralnozo.network.AsyncSender;
import com.ralnozo.ralnozo.network.InvalidStateException;
import com.ralnozo.ralnozo.utils.NetworkUtils;
import com.ralnozo.ralnozo.utils.SDCardUtils;

import java.io.File;

/**
 * Application object used to globally access objects like SoundPool, data folders, the job
 * list, etc.
 * 
 */
public class RalnoZoApplication extends Application {

    public JobList jobList;
    public AsyncSender asyncSender;
    //the folder where we store job data
    private static File dataDir = null;
    //the directory in which we store our cached data
    private static File cacheDir = null;
    //the authenticating thread
    public Thread authenticatingThread;
    //what folder should our app write our job data to?
    public static File getDataFolder() {
        return dataDir;

    }

    //what folder should our app write our cached stuff to?
    public static File getCacheFolder() {
        return cacheDir;
    }

    public SoundPool soundPool;

    /**
     * These stay 0 until loadSoundPool() runs in onCreate().
     */
    public static int BEEP_START_RECORDING_ID = 0;
    public static int BEEP_UPLOAD_COMPLETED_ID = 0;
    public static int BEEP_CONVERT_COMPLETED_ID = 0;

    public final AudioController audioController = new AudioController();

    @Override
    public void onCreate() {
        super.onCreate();
        updateDataFolder();
        updateCacheFolder();
        loadSoundPool();
        NetworkUtils.setContext(this);
    }

    /**
     * Clears the data folder, Job.jobDirectory and the job list before recomputing them. With no
     * SD card, or no external storage directory, all three stay null, so getDataFolder() can
     * return null and createJobList() must be called again after this.
     */
    public void updateDataFolder() {
        dataDir = null;
        Job.jobDirectory = null;
        jobList = null;

        // Use a folder on external storage if an SD card is present
        if (SDCardUtils.isSdPresent()) {
            File f = Environment.getExternalStorageDirectory();
            if (f != null && f.exists()) {
                dataDir = new File(f.getPath() + "/speakEasy/");
                Job.jobDirectory = dataDir.getPath();
            }
        }
    }

    public void updateCacheFolder() {
        cacheDir = getCacheDir();
    }

    public void createJobList() {
        jobList = new JobList();
    }

    private void loadSoundPool() {
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        if (soundPool != null) {
            BEEP_START_RECORDING_ID = soundPool.load(this, R.raw.beep_start_recording, 1);
            BEEP_UPLOAD_COMPLETED_ID = soundPool.load(this, R.raw.beep_upload_completed, 1);
            // The convert-completed beep reuses the upload-completed sound, so both events play
            // the same tone.
            BEEP_CONVERT_COMPLETED_ID = BEEP_UPLOAD_COMPLETED_ID;
        }
    }

    /**
     * Blocks the calling thread for about 250 ms after starting playback. An interrupt only
     * shortens the wait and does not stop the sound.
     */
    public void playSound(int soundID) {
        if (soundPool != null) {
            //play once at full volume on both channels
            soundPool.play(soundID, 1, 1, 0, 0, 1);
            try {
                //give tone time to complete before proceeding/killing enclosing objects
                Thread.sleep(250);
            } catch (InterruptedException e) {
                //interrupted... just proceed without waiting for the tone
            }
        }
    }
    
    /**
     * A non-empty login overrides the stored preferences; its pin becomes the given password, or
     * "" when that is null or empty. With no login, the stored number and pin are used, and either
     * may be null.
     */
    public AsyncSender getAsyncSender(String login, String password) throws InvalidStateException {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String number = pref.getString(getResources().getString(R.string.login_key), null);
        String pin = pref.getString(getResources().getString(R.string.password_key), null);
        if (login != null && login.length() > 0) {
	        number = login;
	        pin = "";
	        if (password != null && password.length() > 0) {
	        	pin = password;
	        }
        }
        // A terminated Thread cannot be started again, so a new sender is built. A live sender
        // that is currently running keeps its old account; only an idle one gets the new
        // credentials.
        if ((asyncSender == null) || (asyncSender.getState() == Thread.State.TERMINATED)) {
            asyncSender = new AsyncSender(number, pin);
        } else {
            if (!asyncSender.getRunning()) {
                asyncSender.setAccount(number, pin);
            }
        }
        
        return asyncSender;
    }
}
