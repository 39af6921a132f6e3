package com.nordeto.abbamusiclife;

import android.content.Intent;

/**
 * Lists the playlist of {@link Audio471013_PlaylistManager} and shows a track's info.
 */
public class Audio471013 extends AudioScreen {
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
        return new Audio471013$16(this, item);
    }

    static void access$3300(Audio471013 screen, AudioItem item, AudioData data) {
        screen.readInfo(data, new Audio471013$17(screen, item), new Audio471013$18(screen, item), new Audio471013$19(screen));
    }

    static void access$5300(Audio471013 screen) {
        screen.removeDialog(2);
    }

    static void access$5100(Audio471013 screen) {
        screen.setInfo(screen.title, screen.artist, screen.album, screen.genre, screen.comment, screen.url);
    }

    static void access$5500(Audio471013 screen) {
        screen.endFetch();
    }
}
