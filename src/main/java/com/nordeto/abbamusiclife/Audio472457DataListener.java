/*
 * Audio472457.createDataListener makes one of these for each item. Data goes to readTrackInfo,
 * which builds the three info callbacks around that same item, while errors only set errorMessage,
 * so they never close dialog 3 or end the fetch.
 */
package com.nordeto.abbamusiclife;

/**
 * Lookup listener tied to one audio item. A picked result is passed back to the owning Audio472457
 * together with that item.
 */
final class Audio472457DataListener
implements AudioDataListener {
    final AudioItem audioItem;
    final Audio472457 audio;

    Audio472457DataListener(Audio472457 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onAudioData(AudioData lookupResult) {
        Audio472457.readTrackInfo(this.audio, this.audioItem, lookupResult);
    }

    @Override
    public final void onError(String message, int resultCode) {
        // Only result codes -3 and -1 keep the message
        if (resultCode != -3 && resultCode != -1) {
            return;
        }
        this.audio.errorMessage = message;
    }
}
