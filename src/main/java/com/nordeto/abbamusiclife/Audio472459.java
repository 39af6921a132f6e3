/*
 * Connects AudioScreen to the static playlist methods of Audio472459_PlaylistManager and to this
 * screen's own callback classes. Each item gets an Audio472459DataListener, whose data returns
 * through readTrackInfo. readInfo then runs the info listener, the empty-info runnable or the
 * error runnable. The first two fill the info fields and pass them on through setTrackInfo.
 */
package com.nordeto.abbamusiclife;

import android.content.Intent;

/**
 * Lists the playlist of {@link Audio472459_PlaylistManager} and shows a track's info.
 */
public class Audio472459 extends AudioScreen {
    /**
     * infoYear is filled from the info's year and infoPath from the item's path, and setTrackInfo
     * passes them fourth and sixth. infoReady turns true only after the info listener or the
     * empty-info runnable has run.
     */
    String lookupMessage, infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath;
    boolean infoReady;

    public Audio472459() {
        super("472459", Audio472459_PlaylistManager.class);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472459_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472459_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AudioDataListener createDataListener(AudioItem item) {
        return new Audio472459DataListener(this, item);
    }

    static void readTrackInfo(Audio472459 screen, AudioItem item, AudioData data) {
        screen.readInfo(data, new Audio472459InfoListener(screen, item), new Audio472459EmptyInfo(screen, item), new Audio472459InfoError(screen));
    }

    static void removeInfoDialog(Audio472459 screen) {
        screen.removeDialog(2);
    }

    static void setTrackInfo(Audio472459 screen) {
        screen.setInfo(screen.infoTitle, screen.infoArtist, screen.infoAlbum, screen.infoYear, screen.infoComment,
                screen.infoPath);
    }

    static void endFetch(Audio472459 screen) {
        screen.endFetch();
    }
}
