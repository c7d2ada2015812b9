/*
 * Passes TrackDownloader results back to the player for one AudioItem. On completion it hands the
 * item and result to applyDownloadedTrack, and on an error it may store the message on the player.
 */
package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

final class TrackDownloadListener implements TrackDownloader.Listener {
    final Audioplayer_1607694367_7ca8e51d98 outer;
    final AudioItem item;

    TrackDownloadListener(Audioplayer_1607694367_7ca8e51d98 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onComplete(ResultData result) {
        Audioplayer_1607694367_7ca8e51d98.applyDownloadedTrack(this.outer, this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -1 and -3 store the message; any other code is dropped and
        // downloadErrorMessage is left as it was.
        if (code == -3 || code == -1) {
            this.outer.downloadErrorMessage = message;
        }
    }
}
