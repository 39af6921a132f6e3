/*
 * Empty-info runnable that Audio472457.readTrackInfo passes to readInfo. It closes dialogs 3 and 2
 * and ends the fetch before touching any field. Then it fills the track fields, passes them to
 * setInfo, sets showingTrackInfo and shows dialog 2.
 */
package com.nordeto.abbamusiclife;

/**
 * Shows the track with only the item's path and ID. Title, artist, album and comment all
 * start as empty strings.
 */
final class Audio472457EmptyInfo
implements Runnable {
    final AudioItem audioItem;
    final Audio472457 audio;

    Audio472457EmptyInfo(Audio472457 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio472457.removeInfoDialog(this.audio);
        Audio472457.endFetch(this.audio);
        this.audio.trackPath = this.audioItem.path;
        this.audio.trackTitle = "";
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackComment = "";
        this.audio.trackId = this.audioItem.id;
        Audio472457.setTrackInfo(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
