/*
 * Pairs a lookup outcome with a catalog track id. find sets the id only for MATCH and leaves it
 * null otherwise.
 */
package com.aldetro.adam_rafat;

/**
 * The outcome of a track catalog lookup: a match, with the catalog's id for the details request,
 * no match, or a failure to ask the catalog.
 */
public class LookupResult {
    public enum Kind { MATCH, NO_MATCH, FAILED }

    public final Kind kind;
    public final String trackId;

    LookupResult(Kind kind, String trackId) {
        this.kind = kind;
        this.trackId = trackId;
    }
}
