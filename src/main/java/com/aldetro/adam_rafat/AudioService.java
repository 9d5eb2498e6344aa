/*
 * Two volatile static fields hold the latest playlists handed over, so a write from one thread is
 * seen by readers on another; each call replaces the previous value.
 */
package com.aldetro.adam_rafat;

/**
 * The playback side's record of the playlists that the playlist services hand on. It only keeps
 * the last one of each kind; there is no playback here.
 */
public class AudioService {
    static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
