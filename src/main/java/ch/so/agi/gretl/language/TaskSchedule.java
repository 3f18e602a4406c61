package ch.so.agi.gretl.language;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Decides, one step at a time, what a serial run does next with the selected tasks.
 */
public final class TaskSchedule {
    public sealed interface Decision permits Execute, NotRun, Done {
    }

    public record Execute(String taskId) implements Decision {
    }

    public record NotRun(String taskId, String reason) implements Decision {
    }

    public record Done() implements Decision {
    }

    public enum Terminal {
        SUCCEEDED,
        SKIPPED,
        FAILED,
        CANCELLED,
        NOT_RUN
    }

    private final TaskSelection selection;
    /** Tasks neither started nor ended, in plan order. */
    private final Set<String> pending;
    private final Map<String, Terminal> ended = new HashMap<>();
    private final Map<String, Set<String>> owners = new HashMap<>();
    /** What each finalizer depends on, transitively. */
    private final Map<String, Set<String>> prerequisites = new HashMap<>();
    private final Map<String, Set<String>> activatingOwners = new HashMap<>();
    private final Map<String, Set<String>> demandingFinalizers = new HashMap<>();
    private final Map<String, String> prevented = new LinkedHashMap<>();
    private String normalStopReason;
    private String completionStopReason;

    public TaskSchedule(TaskSelection selection) {
        this.selection = selection;
        this.pending = new LinkedHashSet<>(selection.taskIds());
        for (String owner : selection.taskIds()) {
            for (String finalizer : selection.finalizedBy(owner)) {
                owners.computeIfAbsent(finalizer, id -> new LinkedHashSet<>()).add(owner);
                prerequisites.computeIfAbsent(finalizer, id -> dependencies(id, new LinkedHashSet<>()));
            }
        }
    }

    /**
     * The first task, in plan order, that can start or can never run, or Done when none is left.
     *
     * @throws IllegalStateException when tasks are left but none of them can ever start
     */
    public Decision next() {
        if (pending.isEmpty()) return new Done();
        for (String taskId : pending) {
            Decision decision = decide(taskId);
            if (decision != null) return decision;
        }
        throw new IllegalStateException("scheduling blocked: no task can start of " + String.join(", ", pending));
    }

    /**
     * The decision for one pending task, or null while it has to wait.
     */
    private Decision decide(String taskId) {
        String prevention = prevented.get(taskId);
        if (prevention != null) return new NotRun(taskId, prevention);
        boolean finalization = !activatingOwners(taskId).isEmpty() || !demandingFinalizers(taskId).isEmpty();
        if (finalization && completionStopReason != null) return new NotRun(taskId, completionStopReason);
        if (!finalization && normalStopReason != null && !activatable(taskId)) {
            return new NotRun(taskId, normalStopReason);
        }
        for (String dependency : selection.dependsOn(taskId)) {
            Terminal terminal = ended.get(dependency);
            if (terminal != null && terminal != Terminal.SUCCEEDED && terminal != Terminal.SKIPPED) {
                return new NotRun(taskId, "DEPENDENCY_NOT_SUCCEEDED");
            }
        }
        if (!finalization && (normalStopReason != null || !normalDemand(taskId))) {
            // Demand can only come from an owner that may still start.
            return activatable(taskId) ? null : new NotRun(taskId, "FINALIZER_NOT_ACTIVATED");
        }
        boolean ready = ended.keySet().containsAll(selection.dependsOn(taskId))
                && ended.keySet().containsAll(selection.after(taskId))
                && ended.keySet().containsAll(owners.getOrDefault(taskId, Set.of()));
        return ready ? new Execute(taskId) : null;
    }

    /**
     * Whether a start still to come can activate the task: as a finalizer of a pending owner, or
     * as a prerequisite of such a finalizer.
     */
    private boolean activatable(String taskId) {
        if (hasPendingOwner(taskId)) return true;
        for (String finalizer : owners.keySet()) {
            if (pending.contains(finalizer) && hasPendingOwner(finalizer)
                    && prerequisites.get(finalizer).contains(taskId)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasPendingOwner(String taskId) {
        return owners.getOrDefault(taskId, Set.of()).stream().anyMatch(pending::contains);
    }

    /**
     * Adds every task that the task depends on, transitively, to the set and returns it.
     */
    private Set<String> dependencies(String taskId, Set<String> into) {
        for (String dependency : selection.dependsOn(taskId)) {
            if (into.add(dependency)) dependencies(dependency, into);
        }
        return into;
    }

    /**
     * The task started: its finalizers are activated by it, and what they depend on is demanded
     * by them.
     */
    public void started(String taskId) {
        pending.remove(taskId);
        for (String finalizer : selection.finalizedBy(taskId)) {
            activatingOwners.computeIfAbsent(finalizer, id -> new LinkedHashSet<>()).add(taskId);
            for (String prerequisite : prerequisites.get(finalizer)) {
                demandingFinalizers.computeIfAbsent(prerequisite, id -> new LinkedHashSet<>()).add(finalizer);
            }
        }
    }

    public void completed(String taskId, Terminal terminal) {
        pending.remove(taskId);
        ended.put(taskId, terminal);
    }

    public Set<String> activatingOwners(String taskId) {
        return Collections.unmodifiableSet(activatingOwners.getOrDefault(taskId, Set.of()));
    }

    public Set<String> demandingFinalizers(String taskId) {
        return Collections.unmodifiableSet(demandingFinalizers.getOrDefault(taskId, Set.of()));
    }

    public boolean normalDemand(String taskId) {
        return selection.normalDemand().contains(taskId);
    }

    /**
     * Whether normal work was stopped.
     */
    public boolean draining() {
        return normalStopReason != null;
    }

    /**
     * Pending tasks that only normal demand would start end NOT_RUN with the reason. The first
     * reason given wins.
     */
    public void stopNormalWork(String reason) {
        if (normalStopReason == null) normalStopReason = reason;
    }

    /**
     * Pending finalization work ends NOT_RUN with the reason. The first reason given wins.
     */
    public void stopCompletionWork(String reason) {
        if (completionStopReason == null) completionStopReason = reason;
    }

    /**
     * The task ends NOT_RUN with the reason instead of starting. The first reason given wins.
     */
    public void preventStart(String taskId, String reason) {
        prevented.putIfAbsent(taskId, reason);
    }
}
