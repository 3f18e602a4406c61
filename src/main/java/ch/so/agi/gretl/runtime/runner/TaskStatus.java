/*
 * States a task outcome can report. PENDING and RUNNING appear while no completion has been stored
 * yet.
 */
package ch.so.agi.gretl.runtime.runner;

public enum TaskStatus {
    PENDING,
    RUNNING,
    SUCCEEDED,
    SKIPPED,
    FAILED,
    CANCELLED,
    NOT_RUN
}
