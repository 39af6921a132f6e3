package com.nordeto.abbamusiclife;

final class Audio471013$18 implements Runnable {

	Audio471013$18(Audio471013 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Same result as a null info, except access$5500 runs before the fields are filled, not
		// after.
		outer.removeDialog(3);
		Audio471013.access$5300(outer);
		Audio471013.access$5500(outer);
		outer.title = item.title;
		outer.artist = "";
		outer.album = "";
		outer.genre = "";
		outer.comment = "";
		outer.url = item.url;
		Audio471013.access$5100(outer);
		outer.hasTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio471013 outer;
	final AudioItem item;
}
