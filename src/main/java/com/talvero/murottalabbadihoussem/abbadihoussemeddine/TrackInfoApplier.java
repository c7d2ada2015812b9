/*
 * Fills the player's track-info fields from the AudioItem alone. Only the title and location get
 * values, while artist, album, year and comment are blanked, and then it refreshes the UI and
 * shows the info dialog.
 */
package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

/**
 * Fallback that fills the track info with only the title and location.
 */
final class TrackInfoApplier implements Runnable {
    final Audioplayer_1607694367_7ca8e51d98 outer;
    final AudioItem item;

    TrackInfoApplier(Audioplayer_1607694367_7ca8e51d98 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first. The fields are cleared and filled, then trackInfoReady is set
        // and playback state reset, and only after that is dialog 2 shown.
        this.outer.removeDialog(3);
        Audioplayer_1607694367_7ca8e51d98.clearTrackInfo(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoComment = "";
        this.outer.infoLocation = this.item.url;
        Audioplayer_1607694367_7ca8e51d98.updateTrackUi(this.outer);
        this.outer.trackInfoReady = true;
        Audioplayer_1607694367_7ca8e51d98.resetPlaybackState(this.outer);
        this.outer.showDialog(2);
    }
}
