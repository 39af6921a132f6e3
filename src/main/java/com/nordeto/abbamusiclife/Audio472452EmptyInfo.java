/*
 * Runnable that Audio472452.readTrackInfo hands to readInfo for the empty-info case. It closes
 * dialogs 3 and 2, ends the fetch, fills the track fields from the item with the rest blank, sets
 * hasTrackInfo and shows dialog 2.
 */
package com.nordeto.abbamusiclife;

final class Audio472452EmptyInfo implements Runnable {

	Audio472452EmptyInfo(Audio472452 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Same result as a null info, except endFetch runs before the fields are filled, not
		// after.
		outer.removeDialog(3);
		Audio472452.removeInfoDialog(outer);
		Audio472452.endFetch(outer);
		outer.title = item.title;
		outer.artist = "";
		outer.album = "";
		outer.genre = "";
		outer.comment = "";
		outer.url = item.url;
		Audio472452.setTrackInfo(outer);
		outer.hasTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio472452 outer;
	final AudioItem item;
}
