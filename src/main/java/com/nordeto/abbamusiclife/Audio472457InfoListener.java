/*
 * Info callback that Audio472457.readTrackInfo passes to readInfo for one item. It closes dialogs
 * 3 and 2, fills the track fields, sets showingTrackInfo and reopens dialog 2.
 */
package com.nordeto.abbamusiclife;

final class Audio472457InfoListener
implements AudioInfoListener {
    final AudioItem audioItem;
    final Audio472457 audio;

    Audio472457InfoListener(Audio472457 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    /**
     * Fills the track fields from the item and its loaded info, then shows them in dialog 2.
     */
    @Override
    public final void onAudioInfo(AudioInfo audioInfo) {
        this.audio.removeDialog(3);
        Audio472457.removeInfoDialog(this.audio);
        // Path and id always come from the item, but the title comes from the info, whereas the
        // empty-info runnable always leaves the title blank.
        this.audio.trackPath = this.audioItem.path;
        // Null info still shows the track, with title, artist and album set to empty strings
        // rather than null.
        if (audioInfo != null) {
            this.audio.trackTitle = audioInfo.title;
            this.audio.trackArtist = audioInfo.artist;
            this.audio.trackAlbum = audioInfo.album;
        } else {
            this.audio.trackTitle = "";
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
        }
        this.audio.trackComment = "";
        this.audio.trackId = this.audioItem.id;
        Audio472457.setTrackInfo(this.audio);
        this.audio.showingTrackInfo = true;
        // This is called after the fields reach setInfo, whereas Audio472457EmptyInfo calls it
        // first.
        Audio472457.endFetch(this.audio);
        this.audio.showDialog(2);
    }
}
