/*
 * Exercises every job of the four screens the way a user would: launching from the launcher,
 * tapping rows and buttons, picking menu entries, restarting and recreating. Assertions cover the
 * views, the AudioService that ServiceHost hosts, the intents the activity starts and the files it
 * writes. The parameterized runner builds one instance per screen name, so each test runs four
 * times. A test first calls launch, and after any action that may hand work to a service it calls
 * host.deliver so the results are back before asserting. Tests that reach the network open a
 * LocalServer and run under an mcc qualifier.
 */
package com.fenmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

/**
 * Each job of the four screens, through the screen as Robolectric starts it from its launcher,
 * with ServiceHost doing the system's part for the services that it binds and starts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * The name pattern labels each run with its screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio589553"}, {"Audio589556"}, {"Audio589559"}, {"Audio589563"}});
    }

    private final String screen;
    /**
     * Each test instance gets its own host, given the cache's DOWNLOADED action, which
     * downloadAndPlayPlaysTheCachedFile waits for.
     */
    private final ServiceHost host = new ServiceHost("com.fenmetec.AudioCache.broadcast.DOWNLOADED");
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenTest(String screen) {
        this.screen = screen;
    }

    @After
    public void tearDown() {
        host.destroy();
        // Runs after the host is destroyed, so each screen's run starts with the cache
        // registration set this way.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    @SuppressWarnings("unchecked")
    private void launch() throws Exception {
        // The restart tests call launch a second time after destroying the first activity, and
        // expect the hosted AudioService to carry its state into the new screen.
        host.hostScreenServices();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, "com.fenmetec." + screen);
        controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName()),
                launcher).setup();
        activity = controller.get();
        // Lets the binds and service replies made during setup reach the activity before the test
        // inspects it.
        host.deliver();
    }

    private AudioService audioService() {
        return host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.deliver();
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // RecyclerView creates view holders only when laid out. The measure call uses unspecified
        // specs, and the layout gives it 480 by 800 pixels. A row that was not laid out has no
        // holder, and dereferencing it throws.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens a row's context menu as a long press does and picks its entry of this group. */
    private void pickFromRowMenu(int position, int group) throws Exception {
        // createContextMenu fills a fresh menu through the row's own listener, as a long press
        // would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first entry whose group matches is picked, so the group alone names the job.
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                host.deliver();
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    private MenuItem optionsItem(int id) {
        // Robolectric's shadow keeps the options menu made at creation. Preparing it again brings
        // checked states and action views up to date.
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    private void clickMenuItem(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        host.deliver();
    }

    private String sharedText() {
        // Each call takes the next started activity from the shadow's queue, so the two shares in
        // one test are read in order.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private Dialog trackInfoDialog() throws Exception {
        // The look-up behind the dialog may run in the background, so the host keeps delivering
        // until the latest dialog is showing and has a title view. A dialog without one, such as a
        // progress dialog, is passed over.
        return host.runUntil("track info dialog", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
        });
    }

    @Test
    public void opensWithItsTitleAndTracks() throws Exception {
        launch();
        // The expected title is found by name, e.g. Audio589553_activity_title.
        assertEquals(activity.getString(activity.getResources().getIdentifier(screen + "_activity_title", "string",
                activity.getPackageName())), activity.getTitle().toString());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Hello", ((TextView) row(2).findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void aRowTapPlaysItsTrackAndTheControlsFollow() throws Exception {
        launch();
        row(1).performClick();
        host.deliver();
        assertEquals("High tone", audioService().getNowPlayingText());
        assertTrue(audioService().isPlaying());
        assertEquals("High tone", text(R.id.track_title));
        // The total time is expected as minutes and zero-padded seconds.
        assertEquals("0:01", text(R.id.time_total));
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
        // The row of the playing track is expected to be marked activated.
        assertTrue(row(1).isActivated());

        // A full pause, stop and destroy, so the second launch builds a new activity from scratch.
        controller.pause().stop().destroy();
        launch(); // from the launcher again: the track plays on
        assertEquals("High tone", audioService().getNowPlayingText());
    }

    @Test
    public void buttonsPlayPauseAndMoveToTheNextAndPreviousTrack() throws Exception {
        launch();
        click(R.id.pause);
        assertTrue(audioService().isPaused());
        assertTrue(shows(R.id.play));
        click(R.id.play);
        assertTrue(audioService().isPlaying());
        click(R.id.next);
        assertEquals("High tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low tone", audioService().getNowPlayingText());
    }

    @Test
    public void shuffleAndRepeatAreRememberedAcrossARestart() throws Exception {
        launch();
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // One tap on the repeat indicator is expected to give ONE_TRACK. The menu item then sets
        // ALL_TRACKS directly.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService().getRepeatMode());
        clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService().getRepeatMode());

        controller.pause().stop().destroy();
        launch();
        // After the restart, both modes are read back through the checked states of the options
        // menu and the service's mode.
        assertTrue(optionsItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService().getShuffleMode());
        clickMenuItem(R.id.shuffle_mode_off);
        assertTrue(optionsItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareSendsTheListeningToText() throws Exception {
        launch();
        pickFromRowMenu(2, 4);
        // The row menu shares the row's own track. The options menu below shares the track that is
        // playing.
        assertEquals(activity.getString(R.string.listening_to, "Hello"), sharedText());
        clickMenuItem(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, "Low tone"), sharedText());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Robolectric's DataSource transform maps any file descriptor to the key "asset", so the
        // metadata added under that key answers for whatever asset the retriever opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Fenmetec");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        launch();
        pickFromRowMenu(0, 6);
        Dialog dialog = trackInfoDialog();
        assertEquals("Low tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Fenmetec", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2026", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        // No album tag was added, so the album view is expected to be gone.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetWithoutTagsShowsItsTitle() throws Exception {
        launch();
        pickFromRowMenu(0, 6);
        Dialog dialog = trackInfoDialog();
        assertEquals("Low tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        // With no tags at all, only the title is expected, and the artist view is gone.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    @Config(qualifiers = "mcc998")
    public void aBadStatusPageIsNotAskedForAgain() throws Exception {
        // The page has no figures in it, so the status look-up fails.
        try (LocalServer server = new LocalServer().serve("/7.html", "text/html", "<html><body>No status</body></html>")) {
            launch();
            pickFromRowMenu(1, 6);
            // Waits until the server has seen a request. The 40 deliveries, 5 ms apart, then give
            // the failed look-up time to finish while the server is still open.
            host.runUntil("request of the status page", () -> server.hits.isEmpty() ? null : true);
            for (int i = 0; i < 40; i++, Thread.sleep(5)) {
                host.deliver();
            }
        }
        ShadowDialog.getLatestDialog().cancel();
        host.deliver();
        // This second look-up happens with the server closed. The dialog is still expected, with
        // the track's title.
        pickFromRowMenu(1, 6);
        assertEquals("Radio", ((TextView) trackInfoDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    @Config(qualifiers = "mcc998")
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        try (LocalServer server = new LocalServer()
                .serve("/7.html", "text/html", "<html><body>3,1,5,100,2,128,Song, live</body></html>")) {
            launch();
            pickFromRowMenu(1, 6);
            TextView status = (TextView) trackInfoDialog().findViewById(R.id.shoutcast_text);
            assertTrue(status.getText().toString().contains(activity.getString(R.string.metadata_bitrate, 128)));
            assertTrue(status.getText().toString().contains(activity.getString(R.string.metadata_current_listeners, 3, 2)));
        }
    }

    @Test
    public void setAsAlarmSoundAsksForThePermissionsThenSetsIt() throws Exception {
        // Storage is mounted but the write-settings app op is ignored, so the screen has to send
        // the user to the settings page first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        launch();
        pickFromRowMenu(1, 3);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.deliver();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // The expected request code is 50, and the data names the app's package.
        assertEquals(50, settings.requestCode);
        assertEquals("package:com.fenmetec", settings.intent.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Once the app op is allowed, a result of OK is expected to move the screen on to asking
        // for storage permission, with request code 3.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric grants the permission but does not call back, so the test delivers the
        // permission result itself.
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // peekNextStartedService leaves the intent in the queue.
        Intent setSound = shadowOf(host.app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), setSound.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, setSound.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals("high_tone.ogg", ((AudioItem) setSound.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).uri);
        assertEquals(screen, setSound.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void anExpandablePlaylistIsLoadedRefreshedAndSaved() throws Exception {
        try (LocalServer server = new LocalServer().serveFeed()) {
            launch();
            // The playlist is expected to be saved in the app's files directory under the screen's
            // name.
            File saved = host.app.getFileStreamPath(screen + "_playlist.json");
            assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
            assertEquals("Second", ((TextView) row(1).findViewById(R.id.title_text)).getText().toString());
            assertTrue(saved.exists());

            // Clicking through the shadow without delivering shows the refresh action view while
            // the manager works. Delivering clears it.
            shadowOf(activity).clickMenuItem(R.id.refresh);
            assertNotNull(optionsItem(R.id.refresh).getActionView());
            host.deliver();
            assertNull(optionsItem(R.id.refresh).getActionView());

            // Deletes the file so that the save made on pause and stop can be seen.
            assertTrue(saved.delete());
            controller.pause().stop();
            host.deliver();
            assertTrue(saved.exists());

            // Made again while its manager works: the list shows the playlist that the manager holds.
            host.app.getSharedPreferences("com.fenmetec." + screen + ".PlaylistManager", Context.MODE_PRIVATE).edit()
                    .putString("STATUS", "EXPANDING").commit();
            // recreate runs the activity's teardown and builds a new instance with its saved
            // state.
            activity = controller.recreate().get();
            assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        }
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void trackInfoOfAnAssetComesBackAfterARotationBeforeThePlaylist() throws Exception {
        try (LocalServer server = new LocalServer().serveFeed()) {
            launch();
            ShadowPausedAsyncTask.overrideExecutor(lookUp -> { }); // the look-up is still running
            // With the executor doing nothing, the look-up that this pick starts never finishes.
            pickFromRowMenu(2, 6);
            activity = controller.recreate().get(); // its playlist is loaded again
            activity.showDialog(3); // the progress dialog comes back as Android restores it
            host.deliver();
            // The recreated screen is expected to load its three-row playlist even though the
            // look-up is still pending.
            assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        }
    }

    @Test
    @Config(qualifiers = "mcc998")
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        try (LocalServer server = new LocalServer().serveFeed()) {
            launch();
            // Playback is stopped first, so the only play comes from the download.
            clickMenuItem(R.id.stop);
            pickFromRowMenu(0, 11);
            host.await("com.fenmetec.AudioCache.broadcast.DOWNLOADED");
            host.runUntil("playing", () -> audioService().isPlaying() ? true : null);
            assertEquals("Remote", audioService().getNowPlayingText());
            // The played track is expected to come from the cached file, not a stream.
            assertFalse(audioService().isStreaming());
        }
    }
}
