package com.nordeto.abbamusiclife;

/**
 * Lookup listener tied to one audio item. A picked result is passed back to the owning Audio472457
 * together with that item.
 */
final class Audio472457DataListener
implements AudioDataListener {
    final /* synthetic */ AudioItem val$audioItem;
    final /* synthetic */ Audio472457 validateService;

    Audio472457DataListener(Audio472457 audio, AudioItem audioItem) {
        this.validateService = audio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onAudioData(AudioData lookupResult) {
        Audio472457.readTrackInfo(this.validateService, this.val$audioItem, lookupResult);
    }

    @Override
    public final void onError(String filename, int resultCode) {
        // Only result codes -3 and -1 keep the chosen filename
        if (resultCode != -3 && resultCode != -1) {
            return;
        }
        this.validateService.chosenFilename = filename;
    }
}
