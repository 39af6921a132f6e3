/*
 * Connects AudioScreen to the static playlist methods of Audio472457_PlaylistManager and to this
 * screen's own callback classes. Each item gets an Audio472457DataListener, and that listener's
 * data returns through readTrackInfo. readInfo then runs the info listener, the empty-info
 * runnable or the error runnable. The first two fill the track fields and pass them on through
 * setTrackInfo.
 */
package com.nordeto.abbamusiclife;

import android.content.Intent;

/**
 * Lists the playlist of {@link Audio472457_PlaylistManager} and shows a track's info.
 */
public class Audio472457 extends AudioScreen {
    String errorMessage, trackPath, trackTitle, trackArtist, trackAlbum, trackComment, trackId;
    boolean showingTrackInfo;

    public Audio472457() {
        super("472457", Audio472457_PlaylistManager.class);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472457_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472457_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AudioDataListener createDataListener(AudioItem item) {
        return new Audio472457DataListener(this, item);
    }

    static void readTrackInfo(Audio472457 screen, AudioItem item, AudioData data) {
        screen.readInfo(data, new Audio472457InfoListener(screen, item), new Audio472457EmptyInfo(screen, item), new Audio472457InfoError(screen));
    }

    static void removeInfoDialog(Audio472457 screen) {
        screen.removeDialog(2);
    }

    /**
     * The order passed is title, artist, album, comment, path, id, so the path goes fifth even
     * though it is declared first among the track fields.
     */
    static void setTrackInfo(Audio472457 screen) {
        screen.setInfo(screen.trackTitle, screen.trackArtist, screen.trackAlbum, screen.trackComment, screen.trackPath,
                screen.trackId);
    }

    static void endFetch(Audio472457 screen) {
        screen.endFetch();
    }
}
