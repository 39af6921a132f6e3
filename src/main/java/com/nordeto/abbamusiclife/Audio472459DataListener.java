/*
 * Audio472459.createDataListener makes one of these for each item. Results go to readTrackInfo
 * with that item, while errors can only set lookupMessage and never touch dialogs or the fetch.
 */
package com.nordeto.abbamusiclife;

final class Audio472459DataListener

    implements AudioDataListener
{

    final Audio472459 audio;
    final AudioItem item;

    /**
     * Only codes -1 and -3 store the message. All other codes are ignored.
     */
    public final void onError(String message, int code)
    {
        switch(code)
        {
        // default is listed first, but a switch jumps straight to the matching label, so -1 and -3
        // still reach the assignment.
        default:
            return;

        case -1: 
        case -3: 
            audio.lookupMessage = message;
            break;
        }
    }

    /**
     * Passes the result on together with the item it was requested for.
     */
    public final void onAudioData(AudioData result)
    {
        Audio472459.readTrackInfo(audio, item, result);
    }

    Audio472459DataListener(Audio472459 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }
}
