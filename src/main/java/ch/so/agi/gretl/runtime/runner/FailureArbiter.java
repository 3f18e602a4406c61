package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.CancelReason;

import java.util.List;
import java.util.Optional;

/**
 * Turns how a task's work ended, its control's state and its close failures into one completion.
 */
final class FailureArbiter {
    /**
     * How the condition and body ended.
     */
    sealed interface WorkCompletion {
        record Value(Object value) implements WorkCompletion {
        }

        record Skipped(String reason) implements WorkCompletion {
        }

        record Failure(Throwable failure) implements WorkCompletion {
        }

        /**
         * The cause is null for a bare cancellation.
         */
        record Cancelled(Throwable cause) implements WorkCompletion {
        }

        record Finished(String reason) implements WorkCompletion {
        }
    }

    /**
     * Close failures are secondary failures of a failed or cancelled task, and fail any other
     * task, the first becoming its failure. A cancelled task keeps the control's cancel reason; a
     * task that finished the job succeeds with the finish reason.
     */
    TaskCompletion resolve(WorkCompletion work, ControlSnapshot snapshot, List<Throwable> closeFailures) {
        List<FailureInfo> closes = closeFailures.stream().map(FailureInfo::from).toList();
        if (work instanceof WorkCompletion.Failure failure) {
            return completion(TaskStatus.FAILED, null, FailureInfo.from(failure.failure()), closes, Optional.empty(), null);
        }
        if (work instanceof WorkCompletion.Cancelled cancelled) {
            return completion(TaskStatus.CANCELLED, null,
                    cancelled.cause() == null ? null : FailureInfo.from(cancelled.cause()), closes,
                    snapshot.cancellationReason(), null);
        }
        if (!closes.isEmpty()) {
            return completion(TaskStatus.FAILED, null, closes.get(0), closes.subList(1, closes.size()),
                    Optional.empty(), "close");
        }
        if (work instanceof WorkCompletion.Skipped skipped) {
            return completion(TaskStatus.SKIPPED, skipped.reason(), null, List.of(), Optional.empty(), null);
        }
        if (work instanceof WorkCompletion.Finished finished) {
            return completion(TaskStatus.SUCCEEDED, finished.reason(), null, List.of(), Optional.empty(), null);
        }
        Object value = ((WorkCompletion.Value) work).value();
        return new TaskCompletion(TaskStatus.SUCCEEDED,
                value == null ? ResultSlot.NoValue.INSTANCE : new ResultSlot.Value(value), null, null, List.of(),
                Optional.empty(), null);
    }

    private static TaskCompletion completion(TaskStatus status, String reason, FailureInfo failure,
            List<FailureInfo> secondary, Optional<CancelReason> cancelReason, String phase) {
        return new TaskCompletion(status, ResultSlot.NoValue.INSTANCE, reason, failure, secondary, cancelReason, phase);
    }

    /**
     * Errors of the virtual machine are not task failures.
     */
    static void rethrowFatal(Throwable throwable) {
        if (throwable instanceof VirtualMachineError error) throw error;
    }
}
