package com.nordeto.abbamusiclife;

/**
 * Opens the track editor with only the item's path and ID. Title, artist, album and comment all
 * start as empty strings.
 */
final class Audio472457EmptyInfo
implements Runnable {
    final /* synthetic */ AudioItem val$audioItem;
    final /* synthetic */ Audio472457 validateService;

    Audio472457EmptyInfo(Audio472457 audio, AudioItem audioItem) {
        this.validateService = audio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.validateService.removeDialog(3);
        Audio472457.removeInfoDialog(this.validateService);
        Audio472457.endFetch(this.validateService);
        this.validateService.trackPath = this.val$audioItem.path;
        this.validateService.trackTitle = "";
        this.validateService.trackArtist = "";
        this.validateService.trackAlbum = "";
        this.validateService.trackComment = "";
        this.validateService.trackId = this.val$audioItem.id;
        Audio472457.setTrackInfo(this.validateService);
        this.validateService.editingTrack = true;
        this.validateService.showDialog(2);
    }
}
