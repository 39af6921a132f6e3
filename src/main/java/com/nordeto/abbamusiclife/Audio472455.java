package com.nordeto.abbamusiclife;

import android.content.Intent;

/**
 * Lists the playlist of {@link Audio472455_PlaylistManager} and shows a track's info.
 */
public class Audio472455 extends AudioScreen {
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
        return new Audio472455$16(this, item);
    }

    static void access$3300(Audio472455 screen, AudioItem item, AudioData data) {
        screen.readInfo(data, new Audio472455$17(screen, item), new Audio472455$18(screen, item), new Audio472455$19(screen));
    }

    static void access$5300(Audio472455 screen) {
        screen.removeDialog(2);
    }

    static void access$5100(Audio472455 screen) {
        screen.setInfo(screen.infoTitle, screen.infoArtist, screen.infoAlbum, screen.infoGenre, screen.infoComment,
                screen.infoDescription);
    }

    static void access$5500(Audio472455 screen) {
        screen.endFetch();
    }
}
