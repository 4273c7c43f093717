/*
 * Wraps the AudioManager focus calls for one AudioService and reacts to focus changes by updating
 * the service's audioFocusState and pausing or resuming it. resumeOnGain records that a pause came
 * from a temporary loss while playing, so the next gain resumes only that pause; giving up focus
 * or a lasting loss clears it.
 */
package com.fenmetec;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks for and gives up audio focus for an AudioService, and pauses it while another app has the
 * focus: for good on a lasting loss, until the focus comes back on a short one or when ducked.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;
    private boolean resumeOnGain;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocus(int durationHint) {
        // The older stream-based form, which registers this object as the listener for
        // STREAM_MUSIC.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        // Clearing resumeOnGain first stops a later gain from restarting playback after focus has
        // been given up.
        resumeOnGain = false;
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        resumeOnGain = false;
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.audioFocusState = AudioService.AudioFocusState.FOCUSED;
            // Resumes only when a temporary loss caused the pause and the service still reports
            // that it is paused.
            if (resumeOnGain && service.isPaused()) {
                service.resume();
            }
            resumeOnGain = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // A lasting loss cancels any pending resume, so the next gain does not restart
            // playback.
            resumeOnGain = false;
            service.audioFocusState = AudioService.AudioFocusState.NO_FOCUS;
            service.pause(false);
        } else if (service.isPlaying()) {
            resumeOnGain = true;
            service.pause(false);
        }
    }
}
