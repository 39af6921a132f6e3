/*
 * Runnable that Audio471013.readTrackInfo hands to readInfo for the empty-info case. It closes
 * dialogs 3 and 2, ends the fetch, fills the track fields from the item with the rest blank, sets
 * hasTrackInfo and shows dialog 2.
 */
package com.nordeto.abbamusiclife;

final class Audio471013EmptyInfo implements Runnable {

	Audio471013EmptyInfo(Audio471013 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Same result as a null info, except endFetch runs before the fields are filled, not
		// after.
		outer.removeDialog(3);
		Audio471013.removeInfoDialog(outer);
		Audio471013.endFetch(outer);
		outer.title = item.title;
		outer.artist = "";
		outer.album = "";
		outer.genre = "";
		outer.comment = "";
		outer.url = item.url;
		Audio471013.setTrackInfo(outer);
		outer.hasTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio471013 outer;
	final AudioItem item;
}
