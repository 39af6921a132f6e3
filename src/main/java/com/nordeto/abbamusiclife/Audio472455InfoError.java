/*
 * Failure callback from Audio472455.readTrackInfo. It leaves the info fields, infoLoaded and the
 * fetch as they were, and only closes dialog 3 and shows a long toast.
 */
package com.nordeto.abbamusiclife;

import android.widget.Toast;

final class Audio472455InfoError implements Runnable {
	final Audio472455 audio;

	Audio472455InfoError(Audio472455 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// The progress dialog is removed before the message shows.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
