package ch.so.agi.gretl.runtime.runner;

import java.util.Optional;

/**
 * One call of an operation by a task.
 */
public record InvocationOutcome(String operationId, TaskStatus status, long durationMillis,
        Optional<FailureInfo> failure) {
}
