/*
 * Connects AudioScreen to the static playlist methods of Audio472452_PlaylistManager and to this
 * screen's own callback classes. AudioScreen gets a new Audio472452DataListener for each item.
 * That listener's data comes back through readTrackInfo, which has readInfo call the info
 * listener, the empty-info runnable or the error runnable. The first two write the fields below
 * and push them to setInfo through setTrackInfo.
 */
package com.nordeto.abbamusiclife;

import android.content.Intent;

/**
 * Lists the playlist of {@link Audio472452_PlaylistManager} and shows a track's info.
 */
public class Audio472452 extends AudioScreen {
    /**
     * Only the callbacks write these: errorMessage comes from the data listener and the rest from
     * the info callbacks, which also set hasTrackInfo.
     */
    String errorMessage, title, artist, album, genre, comment, url;
    boolean hasTrackInfo;

    public Audio472452() {
        super("472452", Audio472452_PlaylistManager.class);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472452_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472452_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AudioDataListener createDataListener(AudioItem item) {
        return new Audio472452DataListener(this, item);
    }

    static void readTrackInfo(Audio472452 screen, AudioItem item, AudioData data) {
        screen.readInfo(data, new Audio472452InfoListener(screen, item), new Audio472452EmptyInfo(screen, item), new Audio472452InfoError(screen));
    }

    static void removeInfoDialog(Audio472452 screen) {
        screen.removeDialog(2);
    }

    static void setTrackInfo(Audio472452 screen) {
        screen.setInfo(screen.title, screen.artist, screen.album, screen.genre, screen.comment, screen.url);
    }

    static void endFetch(Audio472452 screen) {
        screen.endFetch();
    }
}
