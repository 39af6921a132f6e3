package com.nordeto.abbamusiclife;

final class Audio472459$17
    implements AudioInfoListener
{

    final Audio472459 audio;
    final AudioItem item;

    /**
     * Without info, artist, album and year are blank. The comment is always cleared. infoReady is
     * set before the dialog is shown.
     */
    public final void onAudioInfo(AudioInfo info)
    {
        audio.removeDialog(3);
        Audio472459.access$5300(audio);
        audio.infoTitle = item.title;
        if(info != null)
        {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoYear = info.year;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoPath = item.path;
        Audio472459.access$5100(audio);
        audio.infoReady = true;
        Audio472459.access$5500(audio);
        audio.showDialog(2);
    }

    Audio472459$17(Audio472459 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }
}
