/*
 * Failure callback built by Audio472457.readTrackInfo. Unlike the other two callbacks, it leaves
 * the track fields, showingTrackInfo and the fetch untouched.
 */
package com.nordeto.abbamusiclife;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be read.
 */
final class Audio472457InfoError
implements Runnable {
    final Audio472457 audio;

    Audio472457InfoError(Audio472457 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
