/*
 * Builds AudioService or SoundboardService through ServiceHost, gives it a playlist loaded from
 * resource arrays, and commands it with the play, pause, skip, rewind and stop actions, sent as
 * intents. The checks read the STATE_CHANGED broadcasts, the shadow MediaPlayer's state and the
 * foreground notification. play advances the main looper's clock so that the shadow player
 * progresses and completes. The three tracks, in order, are titled "Low tone", "High tone" and
 * "Hello".
 */
package com.fenmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService and SoundboardService under Robolectric's MediaPlayer, with a playlist built as a
 * screen builds it, commanded by the actions that the screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String STATE_CHANGED = "com.fenmetec.broadcast.STATE_CHANGED";

    private final ServiceHost host = new ServiceHost(STATE_CHANGED);

    /**
     * id, repeatMode and ownerClassName are set after loadResources and before build;
     * ownerClassName is the screen that the notification opens.
     */
    private <T extends AudioService> T serviceWithPlaylist(Class<T> type, Playlist.RepeatMode repeatMode) {
        T service = host.service(type);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app).loadResources(host.app,
                R.array.Audio589553_track_files, R.array.Audio589553_track_titles,
                R.array.Audio589553_track_descriptions, R.array.Audio589553_track_types);
        builder.id = "Audio589553/playlist_1028486_889520_589553";
        builder.repeatMode = repeatMode;
        builder.ownerClassName = "com.fenmetec.Audio589553";
        service.setPlaylist(builder.build());
        return service;
    }

    private void send(AudioService service, String action, int trackIndex) throws Exception {
        // TRACK_INDEX picks the track to act on; deliver then hands the intent to the service, so
        // the action has taken effect by the time send returns.
        host.app.startService(new Intent(action, null, host.app, service.getClass())
                .putExtra("com.fenmetec.extra.TRACK_INDEX", trackIndex));
        host.deliver();
    }

    private List<String> statesHeard() {
        List<String> states = new ArrayList<>();
        // Keeps the STATE extra of each broadcast, in the order heard.
        for (Intent intent : host.broadcasts) {
            states.add(intent.getStringExtra("com.fenmetec.extra.STATE"));
        }
        return states;
    }

    private static ShadowMediaPlayer.State playerState(AudioService service) {
        return shadowOf(service.playerController.player).getState();
    }

    private static String notificationText(AudioService service) {
        return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static void play(long millis) {
        // idleFor moves the looper clock forward; tracks last 1000 ms, so 1100 ms carries one past
        // its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playStartsTheTrackAndBroadcastsPlaying() throws Exception {
        AudioService service = serviceWithPlaylist(AudioService.class, Playlist.RepeatMode.OFF);
        assertEquals("com.fenmetec.audio.action.PLAY", service.getPlayAction());
        send(service, service.getPlayAction(), 1);

        // A play from stopped broadcasts Preparing, then Playing, and nothing else.
        assertEquals(List.of("Preparing", "Playing"), statesHeard());
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState(service));
        assertEquals("High tone", service.getNowPlayingText());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(1000, service.getDuration());
        assertFalse(shadowOf(service).isForegroundStopped());
        // The notification's PendingIntent must open the owner screen with fromNotification set to
        // true.
        Intent screen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals("com.fenmetec.Audio589553", screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseStopNextAndPreviousCommandThePlayer() throws Exception {
        AudioService service = serviceWithPlaylist(AudioService.class, Playlist.RepeatMode.OFF);
        send(service, service.getPlayAction(), 0);
        send(service, service.getSkipAction(), 0);
        assertEquals("High tone", service.getNowPlayingText());
        send(service, service.getRewindAction(), 0);
        assertEquals("Low tone", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        send(service, service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        assertEquals(ShadowMediaPlayer.State.PAUSED, playerState(service));
        // While paused the notification shows the title alone; once playing again it shows "Low
        // tone (playing)".
        assertEquals("Low tone", notificationText(service));
        send(service, service.getPlayAction(), 0);
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState(service));
        assertEquals("Low tone (playing)", notificationText(service));

        send(service, service.getStopAction(), 0);
        assertTrue(service.isStopped());
        // Stop leaves -1 as the position and ends foreground.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void completionAdvancesByTheRepeatMode() throws Exception {
        AudioService off = serviceWithPlaylist(AudioService.class, Playlist.RepeatMode.OFF);
        send(off, off.getPlayAction(), 1);
        // From track 1 with OFF, the first 1100 ms completes High tone and moves on to Hello; the
        // next 1100 ms completes the last track, and playback stops.
        play(1100);
        assertEquals("Hello", off.getNowPlayingText());
        play(1100);
        assertTrue(off.isStopped());

        off.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, completing track 2 wraps round to track 0 and keeps playing; with
        // ONE_TRACK, track 0 repeats.
        send(off, off.getPlayAction(), 2);
        play(1100);
        assertEquals(0, off.getPlaylist().getCurrentIndex());
        assertTrue(off.isPlaying());

        off.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1100);
        assertEquals(0, off.getPlaylist().getCurrentIndex());
        assertTrue(off.isPlaying());
    }

    @Test
    public void aLossOfFocusPausesUntilItComesBack() throws Exception {
        AudioService service = serviceWithPlaylist(AudioService.class, Playlist.RepeatMode.OFF);
        send(service, service.getPlayAction(), 0);
        AudioManager audioManager = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;

        // Here a can-duck loss pauses too. After a transient loss GAIN resumes, but after a full
        // LOSS it does not.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.isPaused());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());

        send(service, service.getPlayAction(), 0);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // A user's pause during a transient loss keeps the service paused when focus comes back.
        send(service, service.getPauseAction(), 0); // the user's pause wins
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void soundboardRestartsAPlayingTrackAndPausesWhenAudioBecomesNoisy() throws Exception {
        SoundboardService service = serviceWithPlaylist(SoundboardService.class, Playlist.RepeatMode.OFF);
        send(service, "com.fenmetec.soundboard.action.PLAY", 0);
        play(500);
        // After 500 ms the position is at least 500, and PLAY on the track already playing
        // restarts it from 0.
        assertTrue(service.getCurrentPosition() >= 500);
        send(service, "com.fenmetec.soundboard.action.PLAY", 0);
        assertEquals(0, service.getCurrentPosition());
        assertTrue(service.isPlaying());

        // The conditional actions act only in the named state: PAUSE_IF_PLAYING pauses a playing
        // track, and PLAY_IF_PAUSED resumes it.
        send(service, "com.fenmetec.soundboard.action.PAUSE_IF_PLAYING", 0);
        assertTrue(service.isPaused());
        send(service, "com.fenmetec.soundboard.action.PLAY_IF_PAUSED", 0);
        assertTrue(service.isPlaying());

        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // Idling the main looper delivers the noisy broadcast before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPaused());
    }
}
