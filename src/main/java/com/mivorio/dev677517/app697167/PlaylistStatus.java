/*
 * Plain constants with no fields. Loading and expanding each have running, done, error and
 * cancelled constants; saving has no cancelled one.
 */
package com.mivorio.dev677517.app697167;

/**
 * Status of the last PlaylistManager operation. Stored by name in shared preferences, so the
 * constants must never be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
