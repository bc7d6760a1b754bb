package com.MiraLor.coldplay.allsongsoffline;

/**
 * Status of the playlist manager's last step, as written to its preferences.
 */
public enum PlaylistStatus
{
    /**
     * Written to preferences by name and read back with valueOf, so renaming a constant strands
     * statuses already stored.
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
