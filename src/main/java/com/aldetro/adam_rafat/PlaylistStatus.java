/*
 * Lists the stages of loading, expanding and saving a playlist, from in progress to outcome, plus
 * UNKNOWN.
 */
package com.aldetro.adam_rafat;

/**
 * The state of the last playlist request, stored by the playlist services in their preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
