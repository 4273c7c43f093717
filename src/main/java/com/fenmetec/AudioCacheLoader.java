/*
 * Loads a saved cache catalog on the IntentService worker thread. It reads the file named by
 * FILENAME from the app's files directory at the service's capacity, registers the map under that
 * name, and reports the outcome as a local broadcast whose action ends in LOADED, FILE_NOT_FOUND
 * or ERROR.
 */
package com.fenmetec;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the catalog FILENAME from the app's files, registers it with
 * AudioCacheService.registerCache, and answers LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.fenmetec.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(filename,
                    AudioCacheMap.read(getFileStreamPath(filename), AudioCacheService.cacheCapacity()));
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException because it is a subclass; in the
            // other order the second catch would not compile.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // putExtras copies every extra of the request, so the receiver gets FILENAME back and can
        // match the reply to its request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.fenmetec.AudioCacheLoader.broadcast."
                + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
