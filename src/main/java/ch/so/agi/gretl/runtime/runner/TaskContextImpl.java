/*
 * Gives a running task body its context: it reads results of other tasks through the shared result
 * store and calls operations through the invoker. Every public entry runs the base context's work
 * and execution checks first. The task's frame supplies the execution control given to the base
 * context and is passed to the invoker on each call, so operations run against the same frame and
 * control as the task. finishJob records a finish request on that control and then throws a
 * FinishSignal.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.TaskContext;
import ch.so.agi.gretl.runtime.api.TaskRef;
import ch.so.agi.gretl.runtime.api.TimeBudget;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

final class TaskContextImpl extends BaseContext implements TaskContext, OperationCaller {
    private final TaskRef<?> taskRef;
    private final TaskFrame frame;
    private final ResultStore resultStore;
    private final OperationInvoker invoker;

    TaskContextImpl(
            RunEnvironment environment,
            TaskRef<?> taskRef,
            TaskFrame frame,
            Path workBase,
            CloseStack closeStack,
            TimeBudget budget,
            ResultStore resultStore,
            OperationInvoker invoker
    ) {
        // The identity is built from the task id with a null second argument, and an empty
        // Optional and an empty map are passed on. The base context uses the frame's control, so
        // its checks see the same cancellation and budget state as the frame.
        super(environment, environment.identity(taskRef.id(), null), workBase, closeStack, budget, Optional.empty(), Map.of(), frame.control());
        this.taskRef = taskRef;
        this.frame = frame;
        this.resultStore = resultStore;
        this.invoker = invoker;
    }

    @Override
    public <R> R result(TaskRef<R> task) {
        checkDataAccess();
        // The calling task's own ref goes to the store along with the requested ref; require is
        // used here, while resultOptional uses optional on the same pair.
        return resultStore.require(taskRef, task);
    }

    @Override
    public <R> Optional<R> resultOptional(TaskRef<R> task) {
        checkDataAccess();
        return resultStore.optional(taskRef, task);
    }

    @Override
    public <C, R> R call(OperationType<C, R> type, C validatedRequest) throws Exception {
        checkWork();
        checkExecution();
        if (validatedRequest == null) throw new IllegalArgumentException("validatedRequest must not be null");
        // Because of erasure, a request of the wrong class could otherwise reach the invoker typed
        // as C. The isInstance check rejects it at run time, after the null check.
        if (!type.requestType().isInstance(validatedRequest)) {
            throw new IllegalArgumentException("request is not an instance of " + type.requestType().getName());
        }
        // The request is already built, so the preparation ignores the frame it is given and
        // returns the request unchanged.
        return invokeOperation(type, taskFrame -> validatedRequest);
    }

    <C, R> R invokeOperation(OperationType<C, R> type, RequestPreparation<C> preparation) throws Exception {
        // The checks are repeated because this package-private entry can be reached directly, not
        // only through call.
        checkWork();
        checkExecution();
        return invoker.invoke(type, preparation, frame);
    }

    @Override
    public <C, R> R invoke(OperationType<C, R> type, OperationCaller.InvocationPreparation<C> preparation) throws Exception {
        checkWork();
        checkExecution();
        // Adapts the public preparation to the internal one by handing it the frame's context and
        // this context as the caller.
        return invoker.invoke(type, taskFrame -> preparation.prepare(taskFrame.context(), this), frame);
    }

    @Override
    public void finishJob(String reason) {
        checkWork();
        // The reason is checked after checkWork but before checkExecution, so a blank reason is
        // reported as an argument error even when execution would also be refused.
        if (reason == null || reason.isBlank()) throw new IllegalArgumentException("finish reason must not be blank");
        checkExecution();
        frame.control().requestFinish(reason);
        // The throw follows the finish request on every path, so finishJob never returns normally;
        // the body is unwound by FinishSignal.
        throw new FinishSignal(reason);
    }

    TaskRef<?> taskRef() {
        return taskRef;
    }
}
