package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.CancelReason;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

/**
 * What became of one selected task. Times are empty while they have not come.
 */
public record TaskOutcome(
        String taskId,
        TaskStatus status,
        ResultSlot result,
        String reason,
        Optional<FailureInfo> failure,
        List<FailureInfo> secondaryFailures,
        Optional<CancelReason> cancelReason,
        String failurePhase,
        Optional<Instant> started,
        Optional<Instant> finished,
        long durationMillis,
        List<InvocationOutcome> invocations
) {
}
