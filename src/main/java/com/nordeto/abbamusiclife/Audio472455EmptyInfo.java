/*
 * Empty-info callback that Audio472455.readTrackInfo passes to readInfo, bound to the screen and
 * the item whose data was read. It closes dialogs 3 and 2, fills the info fields from the item
 * alone, sets infoLoaded and shows dialog 2.
 */
package com.nordeto.abbamusiclife;

final class Audio472455EmptyInfo implements Runnable {
	final Audio472455 audio;
	final AudioItem item;

	Audio472455EmptyInfo(Audio472455 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This does the same as the info listener with every looked-up field blank, but
		// endFetch runs here before the fields are filled.
		audio.removeDialog(3);
		Audio472455.removeInfoDialog(this.audio);
		Audio472455.endFetch(this.audio);

		audio.infoTitle = item.title;

		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;

		Audio472455.setTrackInfo(this.audio);

		audio.infoLoaded = true;

		audio.showDialog(2);
	}
}
