package com.nordeto.abbamusiclife;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (duration 1) when track info cannot be read.
 */
final class Audio472457InfoError
implements Runnable {
    final /* synthetic */ Audio472457 validateService;

    Audio472457InfoError(Audio472457 audio) {
        this.validateService = audio;
    }

    @Override
    public final void run() {
        this.validateService.removeDialog(3);
        Toast.makeText(this.validateService, R.string.unable_to_get_track_info, 1).show();
    }
}
