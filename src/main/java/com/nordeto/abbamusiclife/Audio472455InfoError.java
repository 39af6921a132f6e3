package com.nordeto.abbamusiclife;

import android.widget.Toast;

final class Audio472455InfoError implements Runnable {
	final Audio472455 audio;

	Audio472455InfoError(Audio472455 albumArtActivity) {
		this.audio = albumArtActivity;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG. The progress dialog is removed before the message
		// shows.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
