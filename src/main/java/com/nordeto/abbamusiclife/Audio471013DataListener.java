/*
 * Audio471013.createDataListener makes one of these for each item. Data goes on to readTrackInfo
 * with that item, while errors never close a dialog or end the fetch and can only set
 * errorMessage.
 */
package com.nordeto.abbamusiclife;

final class Audio471013DataListener implements AudioDataListener {

	Audio471013DataListener(Audio471013 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onAudioData(AudioData data) {
		Audio471013.readTrackInfo(outer, item, data);
	}

	@Override
	public final void onError(String message, int code) {
		// Only error codes -3 and -1 are stored in errorMessage. Any other code is dropped.
		if (code != -3 && code != -1)
			return;
		outer.errorMessage = message;
	}

	final Audio471013 outer;
	final AudioItem item;
}
