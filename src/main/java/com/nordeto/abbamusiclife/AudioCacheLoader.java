/*
 * As an IntentService, this handles one request at a time on a worker thread. It reads one saved
 * cache file into a fresh AudioCacheMap that has no delete listener. It then reports the outcome
 * by passing the request intent to AudioCacheSaver.broadcast.
 */
package com.nordeto.abbamusiclife;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file named FILENAME into a new map and registers it with
 * {@link AudioCacheService#putCache}. Broadcasts LOADED, FILE_NOT_FOUND or ERROR, with FILENAME
 * and MERGE_AND_DELETE as the request gave them.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.nordeto.abbamusiclife.extra.FILENAME");
        String result = "LOADED";
        AudioCacheMap cache = new AudioCacheMap(null);
        try {
            cache.read(this, filename);
            // This is reached only when read finished without throwing, so a missing or malformed
            // file never registers a partly read map. FileNotFoundException is caught first
            // because it is a subclass of IOException.
            AudioCacheService.putCache(filename, cache);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, "com.nordeto.abbamusiclife.AudioCacheLoader.broadcast." + result, intent);
    }
}
