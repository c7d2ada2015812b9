/*
 * Handles a failed track-info lookup by removing dialog 3 and showing a long toast with the
 * unable_to_get_track_info text; the stored track fields are left unchanged.
 */
package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1607694367_7ca8e51d98 outer;

    TrackInfoErrorRunnable(Audioplayer_1607694367_7ca8e51d98 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
