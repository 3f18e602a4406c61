package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.CancelReason;

import java.util.List;
import java.util.Optional;

/**
 * How a task ended, before it is stored with its times. The failure is null unless the task
 * failed or its cancellation had a cause.
 */
record TaskCompletion(
        TaskStatus status,
        ResultSlot result,
        String reason,
        FailureInfo failure,
        List<FailureInfo> secondaryFailures,
        Optional<CancelReason> cancelReason,
        String failurePhase
) {
    static TaskCompletion notRun(String reason) {
        return new TaskCompletion(TaskStatus.NOT_RUN, ResultSlot.NoValue.INSTANCE, reason, null, List.of(),
                Optional.empty(), null);
    }
}
