/*
 * Audio472455.createDataListener makes one of these for each item. Results go on to readTrackInfo
 * along with that item, while errors only ever set lookupMessage, so they close no dialog and
 * never end the fetch.
 */
package com.nordeto.abbamusiclife;

final class Audio472455DataListener implements AudioDataListener {
	final Audio472455 audio;
	final AudioItem item;

	Audio472455DataListener(Audio472455 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void onAudioData(AudioData lookupResult) {
		Audio472455.readTrackInfo(this.audio, this.item, lookupResult);
	}

	@Override
	public final void onError(String message, int code) {
		// Only messages with code -3 or -1 are stored. All other status codes are ignored.
		if (code == -3 || code == -1) {
			this.audio.lookupMessage = message;
		}
	}
}
