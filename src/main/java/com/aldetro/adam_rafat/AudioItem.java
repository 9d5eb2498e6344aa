/*
 * Holds four final strings describing one track; the player screens take the title and url from it
 * when they fill in track info.
 */
package com.aldetro.adam_rafat;

/**
 * One track of a {@link Playlist}: url is the address it is played and downloaded from.
 */
public class AudioItem {
    public final String id;
    public final String title;
    public final String description;
    public final String url;

    public AudioItem(String id, String title, String description, String url) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.url = url;
    }
}
