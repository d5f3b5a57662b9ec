/*
 * Names the working states and outcomes of the three playlist operations. UNKNOWN belongs to no
 * operation, and only LOAD has a NOT_FOUND outcome and two success results.
 */
package com.zenmelio.alanwalker.hitss;

/**
 * The PlaylistManagers' status, persisted by name in their shared preferences. Each LOAD, EXPAND
 * and SAVE moves through its working status to a result or an error.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded from a JSON file younger than the max age. */
    FRESH,
    /** The JSON file is older than the max age, or dated in the future. */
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
