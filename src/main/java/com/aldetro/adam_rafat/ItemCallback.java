/*
 * Declares the single callback to which TrackLookup.fetchDetails posts its result.
 */
package com.aldetro.adam_rafat;

/**
 * Receives the catalog details of one track, on the main thread; details is null when the
 * catalog has none.
 */
public interface ItemCallback {
    void onTrackDetails(TrackDetails details);
}
