/*
 * Holds the per-task state that the runner and the task's context share. This covers the
 * definition, index, directory, a private CloseStack, the execution control with its budget, and
 * the invocations and failures recorded during the run. The context is attached after construction
 * because TaskContextImpl itself takes the frame; until context(TaskContextImpl) is called,
 * context() returns null.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.TimeBudget;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

final class TaskFrame {
    private final TaskDefinition<?> definition;
    private final int taskIndex;
    private final Path taskDirectory;
    private final CloseStack closeStack;
    private final TaskExecutionControl control;
    private final TimeBudget budget;
    private final List<InvocationOutcome> invocations = new ArrayList<>();
    /**
     * The set compares by identity, so the same exception instance counts once, while two distinct
     * but equal exceptions are kept apart.
     */
    private final Set<Throwable> failuresBeforeCancellation = Collections.newSetFromMap(new IdentityHashMap<>());
    private TaskContextImpl context;

    TaskFrame(TaskDefinition<?> definition, int taskIndex, Path taskDirectory, TaskExecutionControl control) {
        this.definition = definition;
        this.taskIndex = taskIndex;
        this.taskDirectory = taskDirectory;
        this.control = control;
        // The budget is read from the control once, when the frame is built.
        this.budget = control.budget();
        // Each frame gets its own new CloseStack.
        this.closeStack = new CloseStack();
    }

    TaskExecutionControl control() {
        return control;
    }

    TaskDefinition<?> definition() {
        return definition;
    }

    int taskIndex() {
        return taskIndex;
    }

    Path taskDirectory() {
        return taskDirectory;
    }

    CloseStack closeStack() {
        return closeStack;
    }

    TimeBudget budget() {
        return budget;
    }

    void context(TaskContextImpl context) {
        this.context = context;
    }

    TaskContextImpl context() {
        return context;
    }

    void addInvocation(InvocationOutcome outcome) {
        invocations.add(outcome);
    }

    List<InvocationOutcome> invocations() {
        // Returns an unmodifiable snapshot, so later invocations do not appear in a list already
        // handed out.
        return List.copyOf(invocations);
    }

    void recordFailure(Throwable failure) {
        failuresBeforeCancellation.add(failure);
    }

    boolean failureBeforeCancellation(Throwable failure) {
        return failuresBeforeCancellation.contains(failure);
    }
}
