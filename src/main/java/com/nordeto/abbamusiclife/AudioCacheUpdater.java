/*
 * Marks one key of an audio cache as downloaded at a given path and saves that cache. The map
 * AudioCacheService holds under the name is used first; otherwise the saved file is read into a
 * fresh map. The entry is changed and the file is written back, all in the foreground with the
 * notification from AudioCacheSaver. The answer is broadcast with the request's extras.
 */
package com.nordeto.abbamusiclife;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache other than the current one: in the cache named
 * AUDIO_CACHE_FILENAME (the registered map, else its file) KEY is marked downloaded at PATH, and
 * that cache is saved, in the foreground. Broadcasts SAVED, CANCELLED when that cache has no
 * entry for KEY, or ERROR, with the extras of the request.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String filename = intent.getStringExtra("com.nordeto.abbamusiclife.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.nordeto.abbamusiclife.extra.KEY");
        String result = "CANCELLED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // With no registered map, a map built with a null argument is filled from the file. A
            // missing file throws FileNotFoundException, and the result stays CANCELLED.
            if (cache == null) {
                cache = new AudioCacheMap(null);
                cache.read(this, filename);
            }
            if (cache.contains(key)) {
                cache.setPath(key, intent.getStringExtra("com.nordeto.abbamusiclife.extra.PATH"));
                cache.setDownloaded(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                // The write follows all three changes, so the saved entry gets its path, flag and
                // DOWNLOADED status together.
                cache.write(this, filename);
                result = "SAVED";
            }
        } catch (FileNotFoundException e) {
            // no such cache, so no entry for the key
        } catch (IOException e) {
            // Any other read or write failure. A missing file was already caught above, because
            // FileNotFoundException extends IOException and its catch comes first.
            result = "ERROR";
        }
        stopForeground(true);
        AudioCacheSaver.broadcast(this, "com.nordeto.abbamusiclife.AudioCacheUpdater.broadcast." + result, intent);
    }
}
