/*
 * Runs one operation call on behalf of a task frame. It opens a scope, emits a started event,
 * builds the request, checks cancellation and executes the operation. It then adds an
 * InvocationOutcome to the frame and emits a finished or failed event. Any throwable is first
 * passed to FailureArbiter.rethrowFatal. Whatever comes back from that is classified as cancelled
 * or failed, recorded and rethrown unchanged.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.ExecutionIdentity;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.TaskCancelledException;

import java.util.Map;
import java.util.Optional;

/**
 * Runs operations for task frames: each call is recorded on the frame and reported as events.
 */
final class OperationInvoker {
    private final RunEnvironment environment;

    OperationInvoker(RunEnvironment environment) {
        this.environment = environment;
    }

    /**
     * Prepares the request, checks cancellation and runs the operation. A failure raised before
     * any cancellation was observed is recorded on the frame as the task's own failure.
     */
    <C, R> R invoke(OperationType<C, R> type, RequestPreparation<C> preparation, TaskFrame frame) throws Exception {
        ExecutionIdentity identity = environment.identity(frame.definition().id(), type.id());
        Optional<String> operationType = Optional.of(type.id());
        // Ticks are taken before the scope opens, so the recorded duration includes request
        // preparation as well as execution.
        long startedTicks = environment.monotonicClock().ticks();
        try (RunEventSink.Scope ignored = environment.openScope(identity, operationType)) {
            environment.emit("gretl.operation.started", LogLevel.INFO, identity, operationType, "operation", null, 0,
                    Map.of(), Optional.empty());
            try {
                C request = preparation.prepare(frame);
                // Checked after preparation, so a cancel that arrives while the request is being
                // built stops the call before execute runs.
                frame.control().checkCancellation();
                R result = type.execute(request, frame.context());
                record(frame, identity, type, TaskStatus.SUCCEEDED, startedTicks, Optional.empty());
                return result;
            } catch (Throwable failure) {
                FailureArbiter.rethrowFatal(failure);
                // Either an explicit TaskCancelledException or any failure after cancellation was
                // observed counts as cancelled. For example, an IOException thrown after a timeout
                // is reported as CANCELLED and not recorded as the task's own failure.
                boolean cancelled = failure instanceof TaskCancelledException || frame.control().cancellationObserved();
                if (!cancelled) frame.recordFailure(failure);
                record(frame, identity, type, cancelled ? TaskStatus.CANCELLED : TaskStatus.FAILED, startedTicks,
                        Optional.of(FailureInfo.from(failure)));
                throw failure;
            }
        }
    }

    private void record(TaskFrame frame, ExecutionIdentity identity, OperationType<?, ?> type, TaskStatus status,
            long startedTicks, Optional<FailureInfo> failure) {
        // A negative tick difference is clamped to 0. Nanoseconds are divided down to whole
        // milliseconds, so 2_500_000 ticks gives 2.
        long duration = Math.max(0, environment.monotonicClock().ticks() - startedTicks) / 1_000_000;
        frame.addInvocation(new InvocationOutcome(type.id(), status, duration, failure));
        // SUCCEEDED is logged at INFO, CANCELLED at WARN and FAILED at ERROR. Only the non-INFO
        // events end up in the environment's diagnostics.
        environment.emit(status == TaskStatus.SUCCEEDED ? "gretl.operation.finished" : "gretl.operation.failed",
                status == TaskStatus.FAILED ? LogLevel.ERROR : status == TaskStatus.CANCELLED ? LogLevel.WARN : LogLevel.INFO,
                identity, Optional.of(type.id()), "operation", status.name(), duration, Map.of(), failure);
    }
}
