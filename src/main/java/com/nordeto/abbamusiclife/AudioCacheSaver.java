/*
 * Saves an audio cache map to the app's private file on the IntentService's single worker thread,
 * one request at a time. The service enters the foreground before the write and leaves it
 * afterwards. It then answers with a local broadcast whose action ends in the result and whose
 * extras are the request's own, so a listener can tell which FILENAME the answer is about.
 * AudioCacheUpdater also uses the two static helpers, so both services show the same notification
 * id.
 */
package com.nordeto.abbamusiclife;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that {@link AudioCacheService} registered under FILENAME to the app's private
 * file of that name, in the foreground. Broadcasts SAVED, ERROR when it can't write, or CANCELLED
 * when no map is registered under the name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        String filename = intent.getStringExtra("com.nordeto.abbamusiclife.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Stays CANCELLED when AudioCacheService has no map under the name, and then nothing is
        // written.
        String result = "CANCELLED";
        if (cache != null) {
            try {
                cache.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // true also removes the notification. This runs on every path, a failed write included,
        // before the answer is sent.
        stopForeground(true);
        broadcast(this, "com.nordeto.abbamusiclife.AudioCacheSaver.broadcast." + result, intent);
    }

    /**
     * Puts a cache service in the foreground on the audio cache's notification channel.
     */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    /**
     * Sends a local broadcast with the extras of the request it answers.
     */
    static void broadcast(Service service, String action, Intent request) {
        Intent intent = new Intent(action);
        // An intent with a category matches only filters that list it, so every receiver of these
        // answers has to add CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all request extras lets the answer carry FILENAME and anything else the caller
        // put in.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }
}
