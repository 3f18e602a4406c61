package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.LogLevel;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Something that happened in a run, for the run's {@link RunEventSink}. The status is null for a
 * start.
 */
public record RunEvent(
        String type,
        String message,
        Instant time,
        LogLevel level,
        Optional<UUID> runId,
        Optional<String> jobName,
        Optional<String> taskId,
        Optional<String> operationId,
        Optional<String> operationType,
        String phase,
        String status,
        long durationMillis,
        Map<String, String> attributes,
        Optional<FailureInfo> failure
) {
}
