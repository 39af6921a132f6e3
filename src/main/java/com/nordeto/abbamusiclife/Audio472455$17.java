package com.nordeto.abbamusiclife;

final class Audio472455$17 implements AudioInfoListener {
	final Audio472455 audio;
	final AudioItem item;

	Audio472455$17(Audio472455 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onAudioInfo(AudioInfo audioinfo) {
		// Title and description always come from the item. Artist, album and genre are blank when
		// the lookup returns null, and the comment is always cleared.
		this.audio.removeDialog(3);
		Audio472455.access$5300(this.audio);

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

		Audio472455.access$5100(this.audio);
		audio.infoLoaded = true;
		Audio472455.access$5500(this.audio);
		this.audio.showDialog(2);
	}
}
