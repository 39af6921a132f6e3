/*
 * Failure callback built by Audio472461.readTrackInfo. It sets no info field, never ends the fetch
 * and only adds a long toast.
 */
package com.nordeto.abbamusiclife;

import android.widget.Toast;

final class Audio472461InfoError implements Runnable
{

    final Audio472461 outer;

    Audio472461InfoError(Audio472461 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
