/*
 * Failure callback from Audio471013.readTrackInfo; it never ends the fetch or shows dialog 2, and
 * only closes dialog 3 and shows a long toast.
 */
package com.nordeto.abbamusiclife;

import android.widget.Toast;

final class Audio471013InfoError implements Runnable {

	Audio471013InfoError(Audio471013 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// No track fields change here.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio471013 outer;
}
