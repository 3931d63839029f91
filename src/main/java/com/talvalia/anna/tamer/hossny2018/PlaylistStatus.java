package com.talvalia.anna.tamer.hossny2018;

/**
 * Where a screen's playlist manager stands with its playlist: kept in its SharedPreferences.
 */
public enum PlaylistStatus {
    /**
     * Loading, expanding and saving each have a running state, followed by the states they end in.
     */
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
