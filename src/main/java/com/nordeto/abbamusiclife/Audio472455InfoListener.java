/*
 * readInfo hands this callback the lookup result for one item. It closes dialogs 3 and 2, fills
 * the info fields, passes them to setInfo through setTrackInfo and then reopens dialog 2.
 */
package com.nordeto.abbamusiclife;

final class Audio472455InfoListener implements AudioInfoListener {
	final Audio472455 audio;
	final AudioItem item;

	Audio472455InfoListener(Audio472455 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onAudioInfo(AudioInfo audioinfo) {
		// Title and description always come from the item. Artist, album and genre are blank when
		// the lookup returns null, and the comment is always cleared.
		this.audio.removeDialog(3);
		Audio472455.removeInfoDialog(this.audio);

		audio.infoTitle = item.title;
		if (audioinfo != null) {
			audio.infoArtist = audioinfo.artist;
			audio.infoAlbum = audioinfo.album;
			audio.infoGenre = audioinfo.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoDescription = item.description;

		Audio472455.setTrackInfo(this.audio);
		audio.infoLoaded = true;
		// This runs after infoLoaded is set, whereas Audio472455EmptyInfo ends the fetch before it
		// fills the fields.
		Audio472455.endFetch(this.audio);
		this.audio.showDialog(2);
	}
}
