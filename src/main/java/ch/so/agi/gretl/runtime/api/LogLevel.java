/*
 * Severity levels of events, including messages logged through contexts.
 */
package ch.so.agi.gretl.runtime.api;

public enum LogLevel {
    INFO,
    WARN,
    ERROR
}
