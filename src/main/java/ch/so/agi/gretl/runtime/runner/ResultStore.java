package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.TaskRef;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Outcomes of the selected tasks, and their results for the tasks that depend on them.
 */
final class ResultStore {
    private final Map<String, TaskDefinition<?>> tasks = new HashMap<>();
    /** One entry per selected task, in plan order. */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    private static final class Entry {
        private Instant started;
        private long startedTicks;
        private Instant finished;
        private long durationMillis;
        private TaskCompletion completion;
        private final List<InvocationOutcome> invocations = new ArrayList<>();
    }

    ResultStore(JobDefinition definition, ExecutionPlan plan) {
        definition.tasks().forEach(task -> tasks.put(task.id(), task));
        plan.selectedTasks().forEach(task -> entries.put(task.id(), new Entry()));
    }

    void start(TaskRef<?> task, Instant started, long ticks) {
        Entry entry = entry(task);
        entry.started = started;
        entry.startedTicks = ticks;
    }

    /**
     * The duration counts from the start's ticks, and is 0 for a task that never started.
     */
    void complete(TaskRef<?> task, TaskCompletion completion, Instant finished, long ticks) {
        Entry entry = entry(task);
        entry.completion = completion;
        entry.finished = finished;
        entry.durationMillis = entry.started == null ? 0 : Math.max(0, ticks - entry.startedTicks) / 1_000_000;
    }

    void addInvocation(TaskRef<?> task, InvocationOutcome invocation) {
        entry(task).invocations.add(invocation);
    }

    TaskOutcome outcome(TaskRef<?> task) {
        Entry entry = entry(task);
        TaskCompletion completion = entry.completion != null ? entry.completion
                : new TaskCompletion(entry.started == null ? TaskStatus.PENDING : TaskStatus.RUNNING,
                        ResultSlot.NoValue.INSTANCE, null, null, List.of(), Optional.empty(), null);
        return new TaskOutcome(task.id(), completion.status(), completion.result(), completion.reason(),
                Optional.ofNullable(completion.failure()), completion.secondaryFailures(), completion.cancelReason(),
                completion.failurePhase(), Optional.ofNullable(entry.started), Optional.ofNullable(entry.finished),
                entry.durationMillis, List.copyOf(entry.invocations));
    }

    /**
     * Outcomes in plan order.
     */
    List<TaskOutcome> outcomes() {
        return entries.keySet().stream().map(id -> outcome(tasks.get(id).ref())).toList();
    }

    /**
     * The wanted task's value for a task that depends on it.
     *
     * @throws IllegalStateException when the wanted task has no value
     */
    <R> R require(TaskRef<?> asking, TaskRef<R> wanted) {
        return optional(asking, wanted).orElseThrow(() -> new IllegalStateException(
                "task " + wanted.id() + " has no result for task " + asking.id()));
    }

    /**
     * The wanted task's value, empty when it has none.
     *
     * @throws IllegalArgumentException when the asking task does not depend on the wanted one
     */
    <R> Optional<R> optional(TaskRef<?> asking, TaskRef<R> wanted) {
        if (!tasks.get(asking.id()).dependsOn().contains(wanted)) {
            throw new IllegalArgumentException("task " + asking.id() + " does not depend on task " + wanted.id());
        }
        return outcome(wanted).result() instanceof ResultSlot.Value value ? Optional.of(wanted.resultType().cast(value.value()))
                : Optional.empty();
    }

    private Entry entry(TaskRef<?> task) {
        Entry entry = entries.get(task.id());
        if (entry == null) throw new IllegalArgumentException("task " + task.id() + " is not selected");
        return entry;
    }
}
