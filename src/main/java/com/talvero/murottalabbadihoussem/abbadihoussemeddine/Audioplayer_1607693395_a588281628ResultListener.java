package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

/**
 * Forwards the results of a track-info request to the player activity.
 */
final class Audioplayer_1607693395_a588281628ResultListener implements ResultListener.Callback {
	final Audioplayer_1607693395_a588281628 outer;
	final AudioItem item;

	Audioplayer_1607693395_a588281628ResultListener(Audioplayer_1607693395_a588281628 player, AudioItem audioItem) {
		this.outer = player;
		this.item = audioItem;
	}

	@Override
	public final void onResult(final ResultData track) {
		// Pass the result on to the activity
		outer.handleGetTrackInfoResults(item, track);
	}

	@Override
	public final void onStatus(String message, int cause) {
		// Keep the message only for codes -3 and -1
		if (cause == -3 || cause == -1) {
			outer.errorMessage = message;
		}
	}
}
