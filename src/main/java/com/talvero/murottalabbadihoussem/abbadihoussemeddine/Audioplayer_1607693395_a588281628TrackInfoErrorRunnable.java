/*
 * Ends a failed track-info lookup on the activity: it closes dialog 3 and shows a long toast with
 * the unable-to-get-track-info string.
 */
package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import android.widget.Toast;

final class Audioplayer_1607693395_a588281628TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1607693395_a588281628 outer;

	Audioplayer_1607693395_a588281628TrackInfoErrorRunnable(Audioplayer_1607693395_a588281628 player) {
		this.outer = player;
	}

	@Override
	public final void run(){
		// Close the progress dialog
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return;
	}
}
