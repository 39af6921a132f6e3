package com.nordeto.abbamusiclife;

import android.content.Intent;

/**
 * Lists the playlist of {@link Audio472457_PlaylistManager} and shows a track's info.
 */
public class Audio472457 extends AudioScreen {
    String chosenFilename, trackPath, trackTitle, trackArtist, trackAlbum, trackComment, trackId;
    boolean editingTrack;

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
        return new Audio472457$16(this, item);
    }

    static void access$3300(Audio472457 screen, AudioItem item, AudioData data) {
        screen.readInfo(data, new Audio472457$17(screen, item), new Audio472457$18(screen, item), new Audio472457$19(screen));
    }

    static void access$5300(Audio472457 screen) {
        screen.removeDialog(2);
    }

    static void access$5100(Audio472457 screen) {
        screen.setInfo(screen.trackTitle, screen.trackArtist, screen.trackAlbum, screen.trackComment, screen.trackPath,
                screen.trackId);
    }

    static void access$5500(Audio472457 screen) {
        screen.endFetch();
    }
}
