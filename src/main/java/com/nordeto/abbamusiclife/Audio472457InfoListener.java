package com.nordeto.abbamusiclife;

final class Audio472457InfoListener
implements AudioInfoListener {
    final /* synthetic */ AudioItem val$audioItem;
    final /* synthetic */ Audio472457 validateService;

    Audio472457InfoListener(Audio472457 audio, AudioItem audioItem) {
        this.validateService = audio;
        this.val$audioItem = audioItem;
    }

    /**
     * Fills the track editing fields from the item and its loaded info, then shows dialog 2 in
     * editing mode.
     */
    @Override
    public final void onAudioInfo(AudioInfo audioInfo) {
        this.validateService.removeDialog(3);
        Audio472457.removeInfoDialog(this.validateService);
        this.validateService.trackPath = this.val$audioItem.path;
        // Null info still opens the editor, with title, artist and album set to empty strings
        // rather than null.
        if (audioInfo != null) {
            this.validateService.trackTitle = audioInfo.title;
            this.validateService.trackArtist = audioInfo.artist;
            this.validateService.trackAlbum = audioInfo.album;
        } else {
            this.validateService.trackTitle = "";
            this.validateService.trackArtist = "";
            this.validateService.trackAlbum = "";
        }
        this.validateService.trackComment = "";
        this.validateService.trackId = this.val$audioItem.id;
        Audio472457.setTrackInfo(this.validateService);
        this.validateService.editingTrack = true;
        Audio472457.endFetch(this.validateService);
        this.validateService.showDialog(2);
    }
}
