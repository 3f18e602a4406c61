package ch.so.agi.gretl.runtime.runner;

/**
 * Whether the run directory stays after the run.
 */
public enum KeepWork {
    ALWAYS,
    /** Kept when the run FAILED. */
    ON_FAILURE,
    NEVER
}
