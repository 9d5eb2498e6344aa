/*
 * Holds the catalog's details as plain mutable strings, which parseDetails fills one field at a
 * time.
 */
package com.aldetro.adam_rafat;

/**
 * A track's details as the track catalog gives them.
 */
public class TrackDetails {
    public String title;
    public String artist;
    public String album;
    public String genre;
    public String year;
    public String comment;
    public String label;
}
