package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import android.content.Intent;

/**
 * Player B: lists the playlist of manager V3; a picked track is downloaded into the audio cache,
 * its info filled from the file's tags, and the sound service plays it.
 */
public class Audioplayer_1607694367_7ca8e51d98 extends PlaylistActivity {
    private static final String PLAYLIST_FILE = "Audioplayer_1607694367_7ca8e51d98.playlist";

    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoComment = "";
    String infoLocation = "";
    boolean trackInfoReady;
    String downloadErrorMessage;

    @Override
    String getActionPrefix() {
        return Audioplayer_1607694367_7ca8e51d98_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1607694367_7ca8e51d98_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1607694367_7ca8e51d98_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1607694367_7ca8e51d98_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    String getPlaylistFileName() {
        return PLAYLIST_FILE;
    }

    @Override
    int[] getTrackArrays() {
        return new int[] { R.array.player_b_files, R.array.player_b_titles, R.array.player_b_descriptions, R.array.player_b_types };
    }

    @Override
    String getTrackInfo() {
        // The argument order must match the placeholders of player_b_track_info.
        return getString(R.string.player_b_track_info, infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoLocation);
    }

    @Override
    void onTrackPicked(AudioItem item) {
        showDialog(3);
        downloadErrorMessage = null;
        // Cleared before the download starts, so an earlier error does not carry over.
        new TrackDownloader(this, item.url, new TrackDownloadListener(this, item)).start();
    }

    /**
     * Leaves every field empty and the info marked not ready.
     */
    static void clearTrackInfo(Audioplayer_1607694367_7ca8e51d98 a) {
        a.infoTitle = "";
        a.infoArtist = "";
        a.infoAlbum = "";
        a.infoYear = "";
        a.infoComment = "";
        a.infoLocation = "";
        a.trackInfoReady = false;
    }

    /**
     * Stops playback and, when the track info is ready, plays its location.
     */
    static void resetPlaybackState(Audioplayer_1607694367_7ca8e51d98 a) {
        // STOP is sent even when no info is ready, so the old track always ends.
        a.startService(AudioService.createCommand(a, "STOP"));
        if (a.trackInfoReady) {
            // Plays infoLocation, not the picked item's url.
            a.startService(AudioService.createCommand(a, "URL").putExtra(AudioService.EXTRA_URL, a.infoLocation).putExtra(AudioService.EXTRA_TITLE, a.infoTitle));
        }
    }

    static void updateTrackUi(Audioplayer_1607694367_7ca8e51d98 a) {
        // The fourth field is the year, where player A passes the title.
        a.showNowPlaying(a.infoTitle, a.infoArtist, a.infoAlbum, a.infoYear);
    }

    /**
     * Hands a finished download on, on the UI thread: no data to the error runnable, a file with
     * tags to TrackInfoCallback, one without to TrackInfoApplier.
     */
    static void applyDownloadedTrack(final Audioplayer_1607694367_7ca8e51d98 a, final AudioItem item, final ResultData data) {
        // Unlike player A, a null result always goes to the error runnable, whatever
        // downloadErrorMessage holds.
        if (data == null) {
            a.runOnUiThread(new TrackInfoErrorRunnable(a));
        } else if (data.info != null) {
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new TrackInfoCallback(a, item).onLoaded(data.info);
                }
            });
        } else {
            a.runOnUiThread(new TrackInfoApplier(a, item));
        }
    }
}
