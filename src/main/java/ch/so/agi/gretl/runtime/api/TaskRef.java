package ch.so.agi.gretl.runtime.api;

/**
 * Typed handle of a task: its id and the type of its result. Two refs are equal when both parts
 * are.
 */
public record TaskRef<R>(String id, Class<R> resultType) {
}
