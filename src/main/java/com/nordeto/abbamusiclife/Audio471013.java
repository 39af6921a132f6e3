/*
 * Connects AudioScreen to the static playlist methods of Audio471013_PlaylistManager and to this
 * screen's own callback classes. AudioScreen gets a new Audio471013DataListener for each item.
 * That listener's data comes back through readTrackInfo, which has readInfo call the info
 * listener, the empty-info runnable or the error runnable. The first two write the fields below
 * and push them to setInfo through setTrackInfo.
 */
package com.nordeto.abbamusiclife;

import android.content.Intent;

/**
 * Lists the playlist of {@link Audio471013_PlaylistManager} and shows a track's info.
 */
public class Audio471013 extends AudioScreen {
    /**
     * Only the callbacks write these: errorMessage comes from the data listener and the rest from
     * the info callbacks, which also set hasTrackInfo.
     */
    String errorMessage, title, artist, album, genre, comment, url;
    boolean hasTrackInfo;

    public Audio471013() {
        super("471013", Audio471013_PlaylistManager.class);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio471013_PlaylistManager.getLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio471013_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AudioDataListener createDataListener(AudioItem item) {
        return new Audio471013DataListener(this, item);
    }

    static void readTrackInfo(Audio471013 screen, AudioItem item, AudioData data) {
        screen.readInfo(data, new Audio471013InfoListener(screen, item), new Audio471013EmptyInfo(screen, item), new Audio471013InfoError(screen));
    }

    static void removeInfoDialog(Audio471013 screen) {
        screen.removeDialog(2);
    }

    static void setTrackInfo(Audio471013 screen) {
        screen.setInfo(screen.title, screen.artist, screen.album, screen.genre, screen.comment, screen.url);
    }

    static void endFetch(Audio471013 screen) {
        screen.endFetch();
    }
}
