package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

/**
 * Switches to an item for which no track info was found, so only its url and name are known.
 */
final class Audioplayer_1607693395_a588281628LoadedTrackRunnable implements Runnable {
	final Audioplayer_1607693395_a588281628 outer;

	final AudioItem item;	

	Audioplayer_1607693395_a588281628LoadedTrackRunnable(Audioplayer_1607693395_a588281628 player, AudioItem audioItem) {
		this.outer = player;
		this.item = audioItem;
	}

	@Override
	public final void run(){
		// Close the progress dialog
		outer.removeDialog(3);
		outer.releasePlayer();

		// Update variables using the item's information
		outer.currentUrl = item.url;

		// No further information is available, so clear the remaining fields
		outer.currentTitle = "";
		outer.currentArtist = "";
		outer.currentAlbum = "";
		outer.currentComment = "";

		outer.currentName = item.title;

		outer.preparePlayer();

		outer.trackInfoReady = true;

		outer.updateViews();

		outer.showDialog(2);
	}
}
