/*
 * Audio472452.createDataListener makes one of these for each item. Data goes on to readTrackInfo
 * with that item, while errors never close a dialog or end the fetch and can only set
 * errorMessage.
 */
package com.nordeto.abbamusiclife;

final class Audio472452DataListener implements AudioDataListener {

	Audio472452DataListener(Audio472452 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onAudioData(AudioData data) {
		Audio472452.readTrackInfo(outer, item, data);
	}

	@Override
	public final void onError(String message, int code) {
		// Only error codes -3 and -1 are stored in errorMessage. Any other code is dropped.
		if (code != -3 && code != -1)
			return;
		outer.errorMessage = message;
	}

	final Audio472452 outer;
	final AudioItem item;
}
