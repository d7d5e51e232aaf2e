package com.mivorio.dev920356.app1061173;

/**
 * Status of a playlist manager's work. The names are stored and broadcast, so they must not change.
 */
public enum PlaylistStatus {
  UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
  ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
