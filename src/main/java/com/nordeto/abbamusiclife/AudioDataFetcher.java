/*
 * Fetches one track by asking AudioCacheService to download its url, then waits for local
 * broadcasts about it. start registers this receiver for the cache's DOWNLOADED, ALREADY_IN_CACHE
 * and STATUS_CHANGE broadcasts before it starts the download. onReceive hands the listener either
 * the path or an error. fail unregisters before it reports, and the owner calls stop when it drops
 * the fetch.
 */
package com.nordeto.abbamusiclife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Fetches a track's audio through {@link AudioCacheService} and tells the listener the local path,
 * or the error (-1 the download failed, -2 it was cancelled, -3 no network) and then null.
 */
public class AudioDataFetcher extends BroadcastReceiver {
    private static final String BROADCAST = "com.nordeto.abbamusiclife.AudioCache.broadcast.";
    private static final String EXTRA = "com.nordeto.abbamusiclife.extra.";

    private final Context context;
    private final AudioItem item;
    private final AudioDataListener listener;

    public AudioDataFetcher(Context context, AudioItem item, AudioDataListener listener) {
        this.context = context;
        this.item = item;
        this.listener = listener;
    }

    public void start() {
        // Checked before anything is registered, so with no network no receiver is added and no
        // service is started; the listener hears at once, on the caller's thread.
        if (!NetworkChecker.isAvailable()) {
            fail(R.string.no_network, -3);
            return;
        }
        IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        Intent download = new Intent("com.nordeto.abbamusiclife.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
        download.putExtra(EXTRA + "FROM_URI", item.url);
        context.startService(download);
    }

    /**
     * Stops listening for the download's outcome.
     */
    public void stop() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context receiverContext, Intent intent) {
        // Status changes name the track by FILE, the other two broadcasts by FROM_URI. Broadcasts
        // about other urls are ignored.
        if ((BROADCAST + "STATUS_CHANGE").equals(intent.getAction())) {
            if (item.url.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Only ERROR and CANCELLED end the fetch. Other statuses, such as DOWNLOADING, are
                // waited through.
                if (CacheItem.Status.ERROR.name().equals(status)) {
                    fail(R.string.download_failed, -1);
                } else if (CacheItem.Status.CANCELLED.name().equals(status)) {
                    fail(R.string.download_cancelled, -2);
                }
            }
        } else if (item.url.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
            // Also stored on the item, so the track keeps its path after the fetch.
            item.path = intent.getStringExtra(EXTRA + "TO_PATH");
            listener.onAudioData(new AudioData(item.url, item.path));
        }
    }

    /**
     * Unregisters first, so no later broadcast reaches the listener after the error. Then comes
     * onError, then onAudioData(null), which is how listeners see a failed fetch end.
     */
    private void fail(int messageId, int code) {
        stop();
        listener.onError(context.getString(messageId), code);
        listener.onAudioData(null);
    }
}
