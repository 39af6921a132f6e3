package com.nordeto.abbamusiclife;

final class Audio472461$18 implements Runnable
{

    final Audio472461 outer;
    final AudioItem item;

    Audio472461$18(Audio472461 audio472461, AudioItem audioitem)
    {
        outer = audio472461;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio472461.access$5300(outer);
        Audio472461.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio472461.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
