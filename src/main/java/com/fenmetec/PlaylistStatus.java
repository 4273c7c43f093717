/*
 * Stages and outcomes of a playlist's load, expand and save; stored by name, so renaming a
 * constant orphans saved values.
 */
package com.fenmetec;

/**
 * What a PlaylistManager is doing or last did. The managers store its name in their preferences.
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
