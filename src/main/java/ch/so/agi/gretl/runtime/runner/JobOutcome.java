package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.CancelReason;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * The result of a run: its status, each selected task's outcome in plan order, its failures and
 * diagnostics, timing, finish, workspace retention and the finalization summary per task.
 */
public record JobOutcome(
        UUID runId,
        UUID definitionId,
        String jobName,
        RunStatus status,
        int exitCode,
        List<String> requestedTargets,
        List<TaskOutcome> tasks,
        List<RunEvent> diagnostics,
        Optional<FailureInfo> primaryFailure,
        List<FailureInfo> secondaryFailures,
        Instant started,
        Instant finished,
        long durationMillis,
        boolean finishRequested,
        Optional<String> finishReason,
        boolean workRetained,
        Optional<CancelReason> cancelReason,
        Map<String, TaskFinalization> finalization
) {
}
