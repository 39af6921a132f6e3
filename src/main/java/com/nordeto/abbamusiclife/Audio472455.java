/*
 * Connects AudioScreen to the playlist that Audio472455_PlaylistManager loads and to this screen's
 * own callback classes. Each item gets its own Audio472455DataListener, and that listener's data
 * reaches readTrackInfo. readInfo then calls back the info listener, the empty-info runnable or
 * the error runnable. The first two fill the info fields from the item and the lookup, and
 * setTrackInfo hands them to setInfo.
 */
package com.nordeto.abbamusiclife;

import android.content.Intent;

/**
 * Lists the playlist of {@link Audio472455_PlaylistManager} and shows a track's info.
 */
public class Audio472455 extends AudioScreen {
    /**
     * Only the data listener writes lookupMessage. infoLoaded turns true once the info listener or
     * the empty-info runnable has run, never after a failure.
     */
    String lookupMessage, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
    boolean infoLoaded;

    public Audio472455() {
        super("472455", Audio472455_PlaylistManager.class);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472455_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472455_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    AudioDataListener createDataListener(AudioItem item) {
        return new Audio472455DataListener(this, item);
    }

    static void readTrackInfo(Audio472455 screen, AudioItem item, AudioData data) {
        screen.readInfo(data, new Audio472455InfoListener(screen, item), new Audio472455EmptyInfo(screen, item), new Audio472455InfoError(screen));
    }

    static void removeInfoDialog(Audio472455 screen) {
        screen.removeDialog(2);
    }

    static void setTrackInfo(Audio472455 screen) {
        screen.setInfo(screen.infoTitle, screen.infoArtist, screen.infoAlbum, screen.infoGenre, screen.infoComment,
                screen.infoDescription);
    }

    static void endFetch(Audio472455 screen) {
        screen.endFetch();
    }
}
