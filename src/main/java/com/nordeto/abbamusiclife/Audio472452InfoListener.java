/*
 * readInfo hands this callback the looked-up info for one item. It closes dialogs 3 and 2, fills
 * the track fields from the item and the info, passes them to setInfo, sets hasTrackInfo, ends the
 * fetch and reopens dialog 2.
 */
package com.nordeto.abbamusiclife;

final class Audio472452InfoListener implements AudioInfoListener {

	Audio472452InfoListener(Audio472452 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onAudioInfo(AudioInfo audioinfo) {
		outer.removeDialog(3);
		Audio472452.removeInfoDialog(outer);
		outer.title = item.title;
		// A null info still completes the track details, with artist, album and genre set to empty
		// strings.
		if (audioinfo != null) {
			outer.artist = audioinfo.artist;
			outer.album = audioinfo.album;
			outer.genre = audioinfo.genre;
		} else {
			outer.artist = "";
			outer.album = "";
			outer.genre = "";
		}
		// This is never read from the info, so it is always blank.
		outer.comment = "";
		outer.url = item.url;
		Audio472452.setTrackInfo(outer);
		outer.hasTrackInfo = true;
		Audio472452.endFetch(outer);
		// Shown only after hasTrackInfo is set.
		outer.showDialog(2);
	}

	final Audio472452 outer;
	final AudioItem item;
}
