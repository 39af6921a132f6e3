package com.nordeto.abbamusiclife;

import android.widget.Toast;

final class Audio472461InfoError implements Runnable
{

    final Audio472461 outer;

    Audio472461InfoError(Audio472461 audio472461)
    {
        outer = audio472461;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The second argument 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
