package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.ExecutionIdentity;
import ch.so.agi.gretl.runtime.api.LogLevel;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * What one run shares: its input, plan, workspace, control and events.
 */
final class RunEnvironment {
    private final RunInput input;
    private final ExecutionPlan plan;
    private final Path jobWorkRoot;
    private final RunControl control;
    private final List<RunEvent> diagnostics = new ArrayList<>();

    RunEnvironment(RunInput input, JobDefinition definition, ExecutionPlan plan,
            WorkspaceManager.Workspace workspace, Path jobWorkRoot) {
        this.input = input;
        this.plan = plan;
        this.jobWorkRoot = jobWorkRoot;
        // The run's timeout counts from here.
        this.control = new RunControl(input.monotonicClock(), input.timeout(), input.finalizationBudget());
    }

    RunControl control() {
        return control;
    }

    /**
     * Null ids give the run level.
     */
    ExecutionIdentity identity(String taskId, String operationId) {
        return new ExecutionIdentity(input.runId(), input.jobName(), Optional.ofNullable(taskId),
                Optional.ofNullable(operationId));
    }

    /**
     * Opens the span of the identity's work; the sink learns of it through the events alone.
     */
    RunEventSink.Scope openScope(ExecutionIdentity identity, Optional<String> operationType) {
        return () -> { };
    }

    Instant now() {
        return input.clock().instant();
    }

    MonotonicClock monotonicClock() {
        return input.monotonicClock();
    }

    /**
     * Sends an event to the input's sink; WARN and ERROR events are kept as diagnostics.
     */
    void emit(String type, LogLevel level, ExecutionIdentity identity, Optional<String> operationType,
            String phase, String status, long durationMillis, Map<String, String> attributes,
            Optional<FailureInfo> failure) {
        RunEvent event = new RunEvent(type, attributes.getOrDefault("message", ""), now(), level,
                Optional.of(identity.runId()), Optional.of(identity.jobName()), identity.taskId(),
                identity.operationId(), operationType, phase, status, durationMillis, attributes, failure);
        if (level != LogLevel.INFO) diagnostics.add(event);
        input.eventSink().emit(event);
    }

    List<RunEvent> diagnostics() {
        return List.copyOf(diagnostics);
    }

    Locale locale() {
        return input.locale();
    }

    RunInput input() {
        return input;
    }

    UUID runId() {
        return input.runId();
    }

    ExecutionPlan plan() {
        return plan;
    }

    Path jobWorkRoot() {
        return jobWorkRoot;
    }

    /**
     * The run holds nothing open beyond its scopes, which their users close.
     */
    void close() {
    }
}
