/*
 * Failure callback passed to readInfo by Audio472459.readTrackInfo. Unlike the other two
 * callbacks, it never calls endFetch, never sets infoReady and never shows dialog 2.
 */
package com.nordeto.abbamusiclife;

import android.widget.Toast;

final class Audio472459InfoError
    implements Runnable
{

    final Audio472459 audio;

    /**
     * Closes dialog 3 and shows a failure toast instead of track details.
     */
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio472459InfoError(Audio472459 audio)
    {
        super();
        this.audio = audio;
    }
}
