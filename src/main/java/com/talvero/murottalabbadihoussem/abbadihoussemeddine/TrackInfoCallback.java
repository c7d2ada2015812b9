/*
 * Receives the playlist-info lookup result for one AudioItem and copies it into the player's
 * track-info fields. It then refreshes the UI, marks the info ready, resets playback state and
 * shows dialog 2.
 */
package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

final class TrackInfoCallback implements PlaylistLoadCallback {
    final Audioplayer_1607694367_7ca8e51d98 outer;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1607694367_7ca8e51d98 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(PlaylistInfo playlistInfo) {
        this.outer.removeDialog(3);
        Audioplayer_1607694367_7ca8e51d98.clearTrackInfo(this.outer);
        this.outer.infoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings, the same values
        // TrackInfoApplier writes. The comment stays empty either way, and the location always
        // comes from the item's url.
        if(playlistInfo != null) {
            this.outer.infoArtist = playlistInfo.artist;
            this.outer.infoAlbum = playlistInfo.album;
            this.outer.infoYear = playlistInfo.year;
        }
        else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }

        this.outer.infoComment = "";
        this.outer.infoLocation = this.item.url;
        Audioplayer_1607694367_7ca8e51d98.updateTrackUi(this.outer);
        // Set after updateTrackUi and before resetPlaybackState, the same order TrackInfoApplier
        // uses.
        this.outer.trackInfoReady = true;
        Audioplayer_1607694367_7ca8e51d98.resetPlaybackState(this.outer);
        this.outer.showDialog(2);
    }
}
