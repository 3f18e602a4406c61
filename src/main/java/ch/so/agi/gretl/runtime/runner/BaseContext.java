/*
 * Shared base of task and cleanup contexts: it creates the work directory lazily, stacks resources
 * for closing and emits log events. Every public member except budget first calls checkWork. Once
 * markClosed has run, those calls throw a TaskCancelledException with the stored reason, or an
 * IllegalStateException when no reason was stored. checkCancellation also asks the execution
 * control.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.CancelReason;
import ch.so.agi.gretl.runtime.api.CleanupContext;
import ch.so.agi.gretl.runtime.api.ExecutionIdentity;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.api.TaskCancelledException;
import ch.so.agi.gretl.runtime.api.TimeBudget;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;

/**
 * What task and cleanup contexts share. Once closed, a context refuses all work.
 */
abstract class BaseContext implements CleanupContext {
    private final RunEnvironment environment;
    private final ExecutionIdentity identity;
    private final Path workBase;
    private final CloseStack closeStack;
    private final TimeBudget budget;
    /** Creates the work directory on first use; empty when it exists already. */
    private Optional<Callable<Path>> directoryFactory;
    private final Map<String, String> logAttributes;
    private final TaskExecutionControl control;
    /**
     * Set together with closedBy by markClosed and read by checkWork. An empty closedBy means the
     * work ended without a cancel.
     */
    private boolean closed;
    private Optional<CancelReason> closedBy = Optional.empty();

    BaseContext(RunEnvironment environment, ExecutionIdentity identity, Path workBase, CloseStack closeStack,
            TimeBudget budget, Optional<Callable<Path>> directoryFactory, Map<String, String> logAttributes,
            TaskExecutionControl control) {
        this.environment = environment;
        this.identity = identity;
        this.workBase = workBase;
        this.closeStack = closeStack;
        this.budget = budget;
        this.directoryFactory = directoryFactory;
        this.logAttributes = logAttributes;
        this.control = control;
    }

    @Override
    public Path workDirectory() {
        checkWork();
        // The factory runs on the first call only and is cleared after success, so later calls
        // just return workBase. If it throws, it stays set, and the next call tries again.
        if (directoryFactory.isPresent()) {
            try {
                directoryFactory.get().call();
            } catch (Exception failure) {
                throw new IllegalStateException("work directory " + workBase + " cannot be created", failure);
            }
            directoryFactory = Optional.empty();
        }
        return workBase;
    }

    @Override
    public Path jobWorkDirectory() {
        checkWork();
        return environment.jobWorkRoot();
    }

    @Override
    public <T extends AutoCloseable> T register(T resource) {
        checkWork();
        closeStack.push(resource);
        return resource;
    }

    @Override
    public TimeBudget budget() {
        // Unlike the other members, this still answers after the context is closed.
        return budget;
    }

    @Override
    public void checkCancellation() {
        // The closed state is checked before the control, so a closed context reports its own
        // close first.
        checkDataAccess();
    }

    @Override
    public void log(LogLevel level, String message) {
        checkWork();
        // The fixed attributes are copied so each event gets its own map. A "message" key among
        // them is overwritten by the message.
        Map<String, String> attributes = new LinkedHashMap<>(logAttributes);
        attributes.put("message", message);
        environment.emit("gretl.log", level, identity, Optional.empty(), "log", null, 0, attributes,
                Optional.empty());
    }

    /**
     * Throws when the work was cancelled, its budget expired or the thread was interrupted.
     */
    void checkExecution() {
        control.checkCancellation();
    }

    /**
     * A closed context refuses work; one closed by a cancel throws that cancel.
     */
    void checkWork() {
        if (!closed) return;
        // A context closed by a cancel rethrows that cancel, so callers see the same reason as the
        // work did.
        if (closedBy.isPresent()) throw new TaskCancelledException(closedBy.get());
        throw new IllegalStateException("context is closed: its work has ended");
    }

    void checkDataAccess() {
        checkWork();
        checkExecution();
    }

    /**
     * Closes the registered resources, the last first, and returns the failures.
     */
    List<Throwable> closeResources() {
        return closeStack.closeAll();
    }

    void markClosed(Optional<CancelReason> reason) {
        closed = true;
        closedBy = reason;
    }
}
