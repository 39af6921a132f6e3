package com.nordeto.abbamusiclife;

final class Audio472455$18 implements Runnable {
	final Audio472455 audio;
	final AudioItem item;

	Audio472455$18(Audio472455 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This does the same as the info listener with every looked-up field blank, but
		// access$5500 runs here before the fields are filled.
		audio.removeDialog(3);
		Audio472455.access$5300(this.audio);
		Audio472455.access$5500(this.audio);

		audio.infoTitle = item.title;

		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;

		Audio472455.access$5100(this.audio);

		audio.infoLoaded = true;

		audio.showDialog(2);
	}
}
