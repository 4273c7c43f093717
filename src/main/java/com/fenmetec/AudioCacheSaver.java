/*
 * Writes a registered cache catalog from a background worker. onCreate moves the service into the
 * foreground with a notification on the audio_cache channel, onHandleIntent looks up the map by
 * FILENAME, and save writes the map and broadcasts the outcome. save is shared with
 * AudioCacheUpdater, which passes its own action prefix.
 */
package com.fenmetec;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered as FILENAME (AudioCacheService.findCache) to that catalog file in the
 * app's files, and answers SAVED or ERROR with FILENAME. Started with startForegroundService, so
 * it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started by startForegroundService must call startForeground soon after it
        // starts, which is why this is done once in onCreate rather than for each request.
        startForeground(IdGenerator.next(), new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.fenmetec.extra.FILENAME");
        save(intent, filename, AudioCacheService.findCache(filename), "com.fenmetec.AudioCacheSaver.broadcast.");
    }

    /**
     * Writes map to the catalog file filename and answers prefix + SAVED, or prefix + ERROR when
     * there is no map or the write fails, with the request's extras.
     */
    final void save(Intent request, String filename, AudioCacheMap map, String prefix) {
        String result = "ERROR";
        try {
            if (map != null) {
                map.write(getFileStreamPath(filename));
                // SAVED is set only once write has returned without throwing.
                result = "SAVED";
            }
        } catch (IOException e) {
            // answered as ERROR
        }
        // The broadcast is sent on every path, so a caller waiting for the reply always gets one.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(prefix + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}
