package ch.so.agi.gretl.runtime.api;

/**
 * Why work was cancelled.
 */
public enum CancelReason {
    TIMEOUT,
    INTERRUPTED
}
