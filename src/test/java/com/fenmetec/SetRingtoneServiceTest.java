/*
 * Tests SetRingtoneService by calling onHandleIntent directly on a freshly created service, with a
 * local HTTP server as the source of remote tracks. Before each test, setUp starts the server and
 * registers a receiver that records the service's local broadcasts in the answers list; stopServer
 * runs after each test. Each test then checks the broadcasts in call order, together with the file
 * written to the public external directory for the sound type, the insert recorded by the shadow
 * content resolver, and the default ringtone setting.
 */
package com.fenmetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Eight bytes that the download must reproduce exactly in the saved file.
     */
    private static final byte[] TONE = {'R', 'I', 'F', 'F', 1, 2, 3, 4};

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Answers arrive in the order of the setSound calls, and the tests index them that way.
     */
    private final List<Intent> answers = new ArrayList<>();
    private HttpServer server;
    private String serverUrl;

    /**
     * Serves TONE as /tone.wav, mounts external storage, and listens to the service's answers as
     * the screens do.
     */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build serverUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.wav", exchange -> {
            // The fixed length equals the body, so the response is sent with a content length
            // rather than chunked.
            exchange.sendResponseHeaders(200, TONE.length);
            exchange.getResponseBody().write(TONE);
            exchange.close();
        });
        server.start();
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        // Only the success and error actions are recorded; other broadcasts from the service are
        // ignored.
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
        // Each test starts with storage mounted; the error test removes it only for its last call.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's media provider is the scoped-storage MediaStore of apps that target
        // Android 10 and later, which refuses _data. This app targets 28, whose MediaStore takes
        // it: without a provider the inserts are recorded as they are.
        ShadowContentResolver.registerProviderInternal("media", null);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Sends the folder extra as an explicit null, and builds a new service for each call, so no
     * state carries over between calls.
     */
    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, (String) null)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // onHandleIntent runs synchronously on the test thread, so the download and insert are
        // done when it returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through a handler on the main looper, so answers stays
        // empty until the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTrackBecomesTheDefaultAlarmFromExternalStorage() throws Exception {
        setSound(new AudioItem("Tone", "", serverUrl + "/tone.wav", AudioItem.TrackType.REMOTE_FILE),
                RingtoneManager.TYPE_ALARM);

        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, answers.get(0).getAction());
        // The test expects the file to be named after the last segment of the URL path and saved
        // under the public Alarms directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone.wav");
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
        // Only the first recorded insert is checked; with no media provider, the shadow resolver
        // records the values as given.
        InsertStatement insert = shadowOf(context.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(file.getAbsolutePath(), insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Tone", insert.getContentValues().getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(insert.getContentValues().getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        // The first recorded insert gets id 1, so the default alarm must point at that row of the
        // external audio table.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void whatCannotBeSetAnswersErrorWithAMessage() {
        // A live stream is refused with an error whose message names the sound type.
        setSound(new AudioItem("Radio", "", serverUrl + "/live", AudioItem.TrackType.LIVE_STREAM),
                RingtoneManager.TYPE_ALARM);
        // The server has no context for /gone.wav, so the request fails and the service must
        // answer with an error.
        setSound(new AudioItem("Gone", "", serverUrl + "/gone.wav", AudioItem.TrackType.REMOTE_FILE),
                RingtoneManager.TYPE_NOTIFICATION);
        // Removed storage makes the third call fail even though its URL downloads fine.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        setSound(new AudioItem("Tone", "", serverUrl + "/tone.wav", AudioItem.TrackType.REMOTE_FILE),
                RingtoneManager.TYPE_RINGTONE);

        String[] messages = new String[3];
        for (int i = 0; i < 3; i++) {
            assertEquals(SetRingtoneService.ACTION_ERROR, answers.get(i).getAction());
            messages[i] = answers.get(i).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE);
        }
        // Each expected message is built from a template resource filled in with the name of the
        // sound type, in the same order as the three calls.
        assertArrayEquals(new String[] {
                context.getString(R.string.unable_to_set_live_stream, context.getString(R.string.alarm_sound)),
                context.getString(R.string.unable_to_set_sound, context.getString(R.string.notification_sound)),
                context.getString(R.string.unable_to_set_no_external_storage, context.getString(R.string.ringtone))
        }, messages);
        // The failed download must leave no partial file in the Notifications directory.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "gone.wav").exists());
    }
}
