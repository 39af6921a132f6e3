/*
 * Audio472461.createDataListener makes one of these for each item. Results go to readTrackInfo
 * with that item, while errors only set errorMessage, so they never close a dialog or end the
 * fetch.
 */
package com.nordeto.abbamusiclife;

final class Audio472461DataListener implements AudioDataListener
{

    final Audio472461 outer;
    final AudioItem item;

    Audio472461DataListener(Audio472461 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onAudioData(AudioData audiodata)
    {
        Audio472461.readTrackInfo(outer, item, audiodata);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 record the message; every other error code is dropped.
        if (code != -3 && code != -1)
            return;
        outer.errorMessage = message;
    }
}
