package ch.so.agi.gretl.runtime.api;

import java.util.Optional;
import java.util.UUID;

/**
 * Where an event comes from: the run, and within it a task and an operation when present.
 */
public record ExecutionIdentity(UUID runId, String jobName, Optional<String> taskId, Optional<String> operationId) {
}
