/*
 * Empty-info runnable built by Audio472461.readTrackInfo. It closes dialogs 3 and 2 and ends the
 * fetch first, then fills the info fields from the item with the rest blank, sets showingTrackInfo
 * and shows dialog 2.
 */
package com.nordeto.abbamusiclife;

final class Audio472461EmptyInfo implements Runnable
{

    final Audio472461 outer;
    final AudioItem item;

    Audio472461EmptyInfo(Audio472461 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio472461.removeInfoDialog(outer);
        Audio472461.endFetch(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio472461.setTrackInfo(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
