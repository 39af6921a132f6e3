/*
 * Empty-info runnable built by Audio472459.readTrackInfo. It closes dialogs 3 and 2, fills the
 * info fields, sets infoReady and shows dialog 2.
 */
package com.nordeto.abbamusiclife;

final class Audio472459EmptyInfo
    implements Runnable
{

    final Audio472459 audio;
    final AudioItem item;

    /**
     * Shows only the item's title and path, with every other field blank.
     */
    public final void run()
    {
        audio.removeDialog(3);
        Audio472459.removeInfoDialog(audio);
        // Here the fetch ends before the fields are filled, while the info listener ends it only
        // after setTrackInfo.
        Audio472459.endFetch(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoPath = item.path;
        Audio472459.setTrackInfo(audio);
        audio.infoReady = true;
        audio.showDialog(2);
    }

    Audio472459EmptyInfo(Audio472459 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }
}
