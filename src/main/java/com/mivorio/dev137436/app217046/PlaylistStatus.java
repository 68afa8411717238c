/*
 * Lists the stages of a load, expand or save: LOADING, EXPANDING or SAVING while it runs, then its
 * outcome.
 */
package com.mivorio.dev137436.app217046;

/**
 * What a PlaylistManager last did with its playlist; the name is persisted under "STATUS" and
 * sent as the STATUS extra.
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
