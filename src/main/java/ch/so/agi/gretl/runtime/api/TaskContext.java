package ch.so.agi.gretl.runtime.api;

import java.util.Optional;

/**
 * Context of one task's body: results of the tasks it depends on, operations, and finishing the
 * job early.
 */
public interface TaskContext extends CleanupContext {
    /**
     * The result of a task this one depends on; throws when that task has none.
     */
    <R> R result(TaskRef<R> task);

    /**
     * The result of a task this one depends on, empty when that task has none.
     */
    <R> Optional<R> resultOptional(TaskRef<R> task);

    <C, R> R call(OperationType<C, R> type, C validatedRequest) throws Exception;

    /**
     * Ends the job without error: no further normal task starts. Never returns.
     */
    void finishJob(String reason);
}
