package com.ralnozo.ralnozo.activities;

import com.ralnozo.ralnozo.RalnoZoApplication;
import com.ralnozo.ralnozo.audio.AudioController;

/**
 * Class that should be derived from if you want to use the audio controller
 * 
 */
public abstract class AudioActivity extends BaseMenuJobActivity {
    
    /**
     * Updates the buttons to appropriate button states
     * 
     * @param controller audio controller that has been updated
     */
    protected abstract void updateButtonState(AudioController controller);
    
    /**
     * Provides convenient access to the audio controller 
     * @return an Audio Controller that can be used to orchestrate audio events
     */
    protected AudioController getAudioController() {
        // The application holds a single controller, so every activity that derives from this
        // class shares the same audio state.
        return ((RalnoZoApplication)this.getApplication()).audioController;
    }
}
