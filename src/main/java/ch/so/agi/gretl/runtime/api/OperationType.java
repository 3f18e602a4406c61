package ch.so.agi.gretl.runtime.api;

/**
 * A kind of operation that a task calls through its context. The type also performs the
 * operation.
 */
public interface OperationType<C, R> {
    String id();

    Class<C> requestType();

    /**
     * Performs the operation on a request for the calling task.
     */
    R execute(C request, TaskContext context) throws Exception;
}
