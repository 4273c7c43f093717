/*
 * Adapts AudioService to a soundboard: the media-session, metadata and stream-URL hooks are empty,
 * and the actions use the soundboard namespace. Audio focus is transient and lets other apps duck,
 * with one branch for API 26 and newer and one for older devices; audioFocusState changes only
 * when the helper reports success. onStartCommand turns each incoming intent action into a
 * playback call. A receiver registered in onCreate and removed in onDestroy turns a becoming-noisy
 * broadcast into a pause through that same dispatch, and play rewinds to the start when a sound is
 * already playing.
 */
package com.fenmetec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * SoundboardService responds to intents asking it to play, pause, stop, skip,
 * rewind, etc., and pauses playback when audio becomes noisy.
 */
public class SoundboardService extends AudioService {
    /**
     * Built lazily by getAudioFocusRequest and then reused, so abandoning focus passes the same
     * request object that gained it, as AudioManager requires.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    protected final void setUpMediaSession() {
        // No-op for the soundboard.
    }
    /**
     * Like setUpMediaSession, these hooks are empty, so calls to them from AudioService have no
     * effect here.
     */
    @Override
    protected final void releaseMediaSession() {}
    @Override
    protected final void updateMediaSession() {}
    @Override
    protected final void updateSessionMetadata() {}
    @Override
    protected final void updateMetadata(String title, long duration) {} // No-op.
    @Override
    protected final void updateStreamUrl(String url) {} // No-op

    /**
     * onStartCommand compares incoming intent actions against these strings.
     */
    @Override
    public final String getPlayAction() { return "com.fenmetec.soundboard.action.PLAY"; }
    @Override
    public final String getPauseAction() { return "com.fenmetec.soundboard.action.PAUSE"; }
    @Override
    public final String getStopAction() { return "com.fenmetec.soundboard.action.STOP"; }
    @Override
    public final String getSkipAction() { return "com.fenmetec.soundboard.action.SKIP"; }
    @Override
    public final String getRewindAction() { return "com.fenmetec.soundboard.action.REWIND"; }

    @Override
    final int getPausedType() { return 1; }
    @Override
    final int getServiceType() { return 2; }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null) {
            // This requests transient focus that lets other apps duck and accepts a delayed grant.
            // setWillPauseWhenDucked makes the system notify audioFocusHelper instead of ducking
            // this app itself.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }


    @Override
    final void abandonAudioFocus() {
        // AudioFocusRequest exists only from API 26 (O), so older devices take the branch that
        // passes no request object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusState == AudioFocusState.FOCUSED && audioFocusHelper != null) {
                // State moves to NO_FOCUS only when the helper reports success; on failure it
                // stays FOCUSED, so a later call tries again.
                if (audioFocusHelper.abandonFocus(getAudioFocusRequest())) {
                    audioFocusState = AudioFocusState.NO_FOCUS;
                }
            }
        } else {
            if (audioFocusState == AudioFocusState.FOCUSED && audioFocusHelper != null) {
                if (audioFocusHelper.abandonFocus()) {
                    audioFocusState = AudioFocusState.NO_FOCUS;
                }
            }
        }
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The request is skipped when focus is already held or there is no helper, so repeated
            // play calls do not stack focus requests.
            if (audioFocusState != AudioFocusState.FOCUSED && audioFocusHelper != null) {
                if (audioFocusHelper.requestFocus(getAudioFocusRequest())) {
                    audioFocusState = AudioFocusState.FOCUSED;
                }
            }
        } else {
            if (audioFocusState != AudioFocusState.FOCUSED && audioFocusHelper != null) {
                if (audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                    audioFocusState = AudioFocusState.FOCUSED;
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registration errors are swallowed, and the service then runs without the
            // headphone-unplug pause.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(
                    AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
            // Ignored.
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that was never registered throws, so this is wrapped the
            // same way as registration.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
            // Ignored.
        }
    }


    // ****** Start lifecycle methods ******

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action that matches no branch, does nothing. Each comparison calls
        // equals on the constant, so a null action simply matches nothing.
        if (intent != null) {
            String action = intent.getAction();

            if (getPlayAction().equals(action)) play(intent);

            else if (getPauseAction().equals(action)) pause(true);

            else if (getSkipAction().equals(action)) skip();

            else if (getStopAction().equals(action)) stop();

            else if (getRewindAction().equals(action)) rewind();

            else if ("com.fenmetec.soundboard.action.URL".equals(action)) playUrl(intent);

            else if ("com.fenmetec.soundboard.action.PAUSE_IF_PLAYING".equals(action)) pauseIfPlaying();

            else if ("com.fenmetec.soundboard.action.PLAY_IF_PAUSED".equals(action)) playIfPaused(intent);
        }

        // With START_NOT_STICKY, a service the system kills is not recreated until a new intent
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Mark as playing, update the notification and start.
        setPlaybackState(PlaybackState.Playing);

        // The state is already Playing when the notification text is built and when the player
        // starts.
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    final void play(Intent intent) {
        // Restart from the beginning if already playing
        if (playbackState == PlaybackState.Playing) {
            // Rewinding needs a controller that supports SEEK_TO; without one, the base play runs
            // without seeking to 0.
            if (playerController != null) {
                if (playerController.supports(PlayerControls.CONTENT_CONTROL_MASK.SEEK_TO)) {
                    playerController.seekTo(0);
                }
            }
        }
        super.play(intent);
    }

    // ***** Become noisy (headphones disconnected) *****

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The intent names AudioService as its component but is not sent through the
                // system. It is passed straight to onStartCommand, which runs pause(true) on the
                // receiver's thread.
                Intent pauseIntent = new Intent(getPauseAction(), null, context, AudioService.class);
                pauseIntent.putExtra("com.fenmetec.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

}
