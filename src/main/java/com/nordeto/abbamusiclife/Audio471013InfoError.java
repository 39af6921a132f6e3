package com.nordeto.abbamusiclife;

import android.widget.Toast;

final class Audio471013InfoError implements Runnable {

	Audio471013InfoError(Audio471013 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. No track fields change here.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio471013 outer;
}
