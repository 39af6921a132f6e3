/*
 * Names each stage a playlist service reports: loading, expanding and saving, each with its
 * outcomes, plus UNKNOWN.
 */
package com.nordeto.abbamusiclife;

/**
 * What a playlist service last did, as it stores it in its shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
