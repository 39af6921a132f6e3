package com.nordeto.abbamusiclife;

final class Audio472455DataListener implements AudioDataListener {
	final Audio472455 audio;
	final AudioItem item;

	Audio472455DataListener(Audio472455 albumArtActivity, AudioItem audioItem) {
		this.audio = albumArtActivity;
		this.item = audioItem;
	}

	@Override
	public final void onAudioData(AudioData lookupResult) {
		Audio472455.readTrackInfo(this.audio, this.item, lookupResult);
	}

	@Override
	public final void onError(String str, int i) {
		// Only messages with code -3 or -1 are stored. All other status codes are ignored.
		if (i == -3 || i == -1) {
			this.audio.lookupMessage = str;
		}
	}
}
