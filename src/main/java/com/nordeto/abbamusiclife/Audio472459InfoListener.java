/*
 * Info callback that Audio472459.readTrackInfo passes to readInfo for one item. It closes dialogs
 * 3 and 2, fills the info fields, passes them to setInfo and reopens dialog 2.
 */
package com.nordeto.abbamusiclife;

final class Audio472459InfoListener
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
        Audio472459.removeInfoDialog(audio);
        // The title here and the path below come from the item whether or not any info arrived.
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
        Audio472459.setTrackInfo(audio);
        audio.infoReady = true;
        // The fetch ends only after setTrackInfo here, the reverse of the order in
        // Audio472459EmptyInfo.
        Audio472459.endFetch(audio);
        audio.showDialog(2);
    }

    Audio472459InfoListener(Audio472459 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }
}
