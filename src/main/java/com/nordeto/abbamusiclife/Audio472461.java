/*
 * Connects AudioScreen to the static playlist methods of Audio472461_PlaylistManager and to this
 * screen's own callback classes. Each item gets an Audio472461DataListener, whose data returns
 * through readTrackInfo. readInfo then runs the info listener, the empty-info runnable or the
 * error runnable. The first two fill the info fields and pass them on through setTrackInfo.
 */
package com.nordeto.abbamusiclife;

import android.content.Intent;

/**
 * Lists the playlist of {@link Audio472461_PlaylistManager} and shows a track's info.
 */
public class Audio472461 extends AudioScreen {
    /**
     * Only the callbacks write these: errorMessage comes from the data listener, and the rest and
     * showingTrackInfo come from the info listener or the empty-info runnable.
     */
    String errorMessage, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
    boolean showingTrackInfo;

    public Audio472461() {
        super("472461", Audio472461_PlaylistManager.class);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472461_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AudioDataListener createDataListener(AudioItem item) {
        return new Audio472461DataListener(this, item);
    }

    static void readTrackInfo(Audio472461 screen, AudioItem item, AudioData data) {
        screen.readInfo(data, new Audio472461InfoListener(screen, item), new Audio472461EmptyInfo(screen, item), new Audio472461InfoError(screen));
    }

    static void removeInfoDialog(Audio472461 screen) {
        screen.removeDialog(2);
    }

    static void setTrackInfo(Audio472461 screen) {
        screen.setInfo(screen.infoTitle, screen.infoArtist, screen.infoAlbum, screen.infoGenre, screen.infoComment,
                screen.infoDescription);
    }

    static void endFetch(Audio472461 screen) {
        screen.endFetch();
    }
}
