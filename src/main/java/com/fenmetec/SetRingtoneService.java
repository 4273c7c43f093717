/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent maps the requested
 * sound type to a label, a public folder and a MediaStore flag column. It then refuses live
 * streams and unmounted storage, copies the audio from assets or a URL, inserts the copy into the
 * MediaStore and makes it the default for that type. Each path that returns sends one local
 * broadcast through send.
 */
package com.fenmetec;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies its audio into external
 * storage's public folder for that sound, registers the copy in the MediaStore and makes it the
 * default. Answers with the local broadcast RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.fenmetec.SetRingtoneService.AUDIO_ITEM";
    /** The playlist's asset folder; may be null. */
    static final String EXTRA_AUDIO_FOLDER = "com.fenmetec.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    static final String EXTRA_RINGTONE_TYPE = "com.fenmetec.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.fenmetec.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.fenmetec.SetRingtoneService.ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.fenmetec.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra falls back to TYPE_RINGTONE, and the switch's default also turns
        // any other value into the ringtone case.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        int nameId;
        String directoryName;
        String column;
        // Example: TYPE_NOTIFICATION picks the notification_sound label for messages, the public
        // Notifications folder, and IS_NOTIFICATION as the flag column set to true on insert.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                directoryName = Environment.DIRECTORY_ALARMS;
                column = MediaStore.Audio.Media.IS_ALARM;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                directoryName = Environment.DIRECTORY_NOTIFICATIONS;
                column = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            default:
                nameId = R.string.ringtone;
                directoryName = Environment.DIRECTORY_RINGTONES;
                column = MediaStore.Audio.Media.IS_RINGTONE;
        }
        String typeName = getString(nameId);
        // Both checks run before any folder or file is made, so a refusal leaves storage
        // untouched; typeName fills each message's placeholder.
        if (item.type.isLiveStream()) {
            sendError(getString(R.string.unable_to_set_live_stream, typeName));
            return;
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sendError(getString(R.string.unable_to_set_no_external_storage, typeName));
            return;
        }
        File directory = Environment.getExternalStoragePublicDirectory(directoryName);
        // The result of mkdirs is ignored: an existing folder returns false, and a folder that
        // can't be made surfaces as an IOException from FileOutputStream below.
        directory.mkdirs();
        // The copy is named by the last path segment of the item's uri, so a track at
        // sounds/bell.mp3 becomes bell.mp3, and an earlier copy with that name is overwritten.
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
        // Assets resolve against the folder extra: folder "sounds" and uri "bell.mp3" open
        // sounds/bell.mp3, while a null or empty folder opens the uri at the assets root. Other
        // items are read from their uri as a URL. Both streams are closed on every path out of the
        // block.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 only at end of stream, and only count bytes of each fill are
            // written, so a short last read of 100 bytes writes exactly 100.
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // Removes a partly written copy; when the source failed to open first, the file was
            // never created and delete just returns false.
            file.delete();
            sendError(getString(R.string.unable_to_set_sound, typeName));
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(column, true);
        // DATA points the new row at the copied file and TITLE takes the item's title; the
        // returned row uri is what becomes the default for the type.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        send(new Intent(ACTION_RINGTONE_SET));
    }

    private void sendError(String message) {
        send(new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void send(Intent intent) {
        // The added CATEGORY_DEFAULT means a receiver's IntentFilter must list that category too,
        // since filter matching requires every category the intent carries.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
