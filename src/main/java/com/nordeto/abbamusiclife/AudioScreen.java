/*
 * Base activity for a playlist screen. It asks its playlist service to load the file named after
 * the screen's number, then waits for the service's local broadcasts. PLAYLIST_NOT_LOADED makes it
 * build the playlist from resource arrays with EXPAND, and PLAYLIST_LOADED or PLAYLIST_EXPANDED
 * makes it list the current playlist's titles. A tap starts an AudioDataFetcher whose listener
 * comes from the subclass, and readInfo and setInfo help that listener fill dialog 2. At most one
 * fetch runs at a time.
 */
package com.nordeto.abbamusiclife;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the six screens share. A screen lists the tracks of its playlist service's current
 * playlist, which the service loads from the file named after the screen, or builds from the
 * playlist arrays and saves there the first time. A tap on a track shows dialog 3 while the track
 * is fetched, then its info in dialog 2.
 */
abstract class AudioScreen extends ListActivity {
    /**
     * Extra names for the EXPAND request. Unlike the actions, they carry no screen number.
     */
    private static final String EXTRA = "com.nordeto.abbamusiclife.PlaylistManager.extra.";

    private final String number;
    private final Class<? extends Service> managerClass;
    /**
     * Every action and broadcast name for this screen's service starts with this. For number "3"
     * it is com.nordeto.abbamusiclife.Audio3.PlaylistManager.
     */
    private final String prefix;
    /**
     * Main-thread handler, so readInfo's callbacks run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * showTracks keeps it in step with the adapter, so a list position indexes it directly. It is
     * empty until a playlist arrives.
     */
    private List<AudioItem> tracks = Collections.emptyList();
    private AudioDataFetcher fetcher;
    /**
     * Read by onCreateDialog for dialog 2 and set through setInfo, which must run before that
     * dialog is created.
     */
    private String dialogTitle;
    private String dialogText;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showTracks();
            }
        }
    };

    AudioScreen(String number, Class<? extends Service> managerClass) {
        this.number = number;
        this.managerClass = managerClass;
        this.prefix = "com.nordeto.abbamusiclife.Audio" + number + ".PlaylistManager.";
    }

    /**
     * Builds the subclass's load request for the given playlist file. The service answers with one
     * of the broadcasts filtered in onCreate.
     */
    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract AudioDataListener createDataListener(AudioItem item);

    private String getPlaylistFilename() {
        return "Audio" + number;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered before the load request is sent, so the service's answer
        // can't arrive unheard.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(getPlaylistFilename()));
    }

    @Override
    protected void onDestroy() {
        // Unregistering and ending any fetch here keeps broadcasts from reaching a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        endFetch();
        super.onDestroy();
    }

    private void expandPlaylist() {
        // An empty playlist titled like the screen is set as current before the EXPAND request
        // goes out.
        setCurrentPlaylist(new Playlist(number, getTitle().toString()));
        Intent expand = new Intent(prefix + "action.EXPAND", null, this, managerClass);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        // The same name getPlaylistFilename gave the load request.
        expand.putExtra(EXTRA + "FILENAME", getPlaylistFilename());
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void showTracks() {
        Playlist playlist = getCurrentPlaylist();
        // A null current playlist shows an empty list instead of failing.
        tracks = (playlist != null) ? playlist.tracks : Collections.<AudioItem>emptyList();
        List<String> titles = new ArrayList<>();
        for (AudioItem track : tracks) {
            titles.add(track.title);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        AudioItem item = tracks.get(position);
        // Dialog 3 is shown first, because a failed network check in start reports to the listener
        // straight away.
        showDialog(3);
        // Ends any earlier fetch, so its late broadcasts can't reach the listener of a track no
        // longer selected.
        endFetch();
        fetcher = new AudioDataFetcher(this, item, createDataListener(item));
        fetcher.start();
    }

    /**
     * Posts noData when there is no data. Else reads the tags of the data's file on a worker
     * thread and posts them to infoListener, or posts unreadable when the file can't be read.
     */
    void readInfo(final AudioData data, final AudioInfoListener infoListener, Runnable noData, final Runnable unreadable) {
        // noData is posted, not run directly, so every outcome reaches its callback through the
        // main handler.
        if (data == null) {
            handler.post(noData);
            return;
        }
        // The tags are read on a worker thread, since MediaMetadataRetriever opens and parses the
        // file.
        new Thread(() -> {
            try {
                // info is null for a file without tags, and the listener gets that null.
                final AudioInfo info = AudioInfo.read(data.path);
                handler.post(() -> infoListener.onAudioInfo(info));
            } catch (Exception e) {
                // Catches both the RuntimeException of an unreadable file and the IOException from
                // release.
                handler.post(unreadable);
            }
        }).start();
    }

    /**
     * Dialog 2 is titled with title and lists the fields that are not empty.
     */
    void setInfo(String title, String... fields) {
        List<String> lines = new ArrayList<>();
        for (String field : fields) {
            // Null and empty fields are dropped: setInfo("t", "a", null, "", "b") gives the text
            // "a\nb".
            if (!TextUtils.isEmpty(field)) {
                lines.add(field);
            }
        }
        dialogTitle = title;
        dialogText = TextUtils.join("\n", lines);
    }

    void endFetch() {
        if (fetcher != null) {
            fetcher.stop();
            fetcher = null;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows whatever dialogTitle and dialogText hold when it is created.
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(dialogTitle).setMessage(dialogText).create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.fetching_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }
}
