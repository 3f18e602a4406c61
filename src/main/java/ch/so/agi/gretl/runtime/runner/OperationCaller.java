package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.TaskContext;

/**
 * Calls an operation whose request is built from the task's context. A task's context is one.
 */
public interface OperationCaller {
    <C, R> R invoke(OperationType<C, R> type, InvocationPreparation<C> preparation) throws Exception;

    @FunctionalInterface
    interface InvocationPreparation<C> {
        C prepare(TaskContext context, OperationCaller caller) throws Exception;
    }
}
