package com.nordeto.abbamusiclife;

final class Audio472459$18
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
        Audio472459.access$5300(audio);
        Audio472459.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoPath = item.path;
        Audio472459.access$5100(audio);
        audio.infoReady = true;
        audio.showDialog(2);
    }

    Audio472459$18(Audio472459 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }
}
