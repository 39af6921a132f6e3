/*
 * Info callback that Audio472461.readTrackInfo passes to readInfo for one item. Title and
 * description come from the item, artist, album and genre come from the info, and the comment is
 * always blank.
 */
package com.nordeto.abbamusiclife;

final class Audio472461InfoListener implements AudioInfoListener
{

    final Audio472461 outer;
    final AudioItem item;

    Audio472461InfoListener(Audio472461 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onAudioInfo(AudioInfo trackinfo)
    {
        // Dialog 3 is removed and the info fields are filled before dialog 2 is shown.
        outer.removeDialog(3);
        Audio472461.removeInfoDialog(outer);
        outer.infoTitle = item.title;
        // Without track info, artist, album and genre are blank rather than left from an earlier
        // track.
        if (trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio472461.setTrackInfo(outer);
        outer.showingTrackInfo = true;
        // This is called after showingTrackInfo is set, whereas Audio472461EmptyInfo ends the
        // fetch before it fills the fields.
        Audio472461.endFetch(outer);
        outer.showDialog(2);
    }
}
