package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.language.TaskSelection;
import ch.so.agi.gretl.runtime.api.TaskRef;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The tasks of one definition that a run for some targets needs, and the links between them.
 */
public record ExecutionPlan(
        UUID definitionId,
        List<String> requestedTargets,
        List<TaskDefinition<?>> selectedTasks,
        List<PlanEdge> edges,
        TaskSelection selection
) {
    /**
     * The targets (every task when none is given) and what they depend on are demanded. The
     * finalizers of selected tasks and what those depend on are selected too. Cycles are left to
     * the schedule.
     *
     * @throws IllegalArgumentException for an unknown target
     */
    public static ExecutionPlan of(JobDefinition definition, String... targets) {
        Map<String, TaskDefinition<?>> byId = new LinkedHashMap<>();
        definition.tasks().forEach(task -> byId.put(task.id(), task));
        List<String> requested = List.of(targets);
        for (String target : requested) {
            if (!byId.containsKey(target)) throw new IllegalArgumentException("unknown target task " + target);
        }
        Set<String> normal = new HashSet<>();
        (requested.isEmpty() ? byId.keySet() : requested).forEach(id -> select(id, byId, normal));
        Set<String> selected = new HashSet<>(normal);
        boolean grown = true;
        while (grown) {
            grown = false;
            for (String id : List.copyOf(selected)) {
                for (TaskRef<?> finalizer : byId.get(id).finalizedBy()) grown |= select(finalizer.id(), byId, selected);
            }
        }
        List<TaskDefinition<?>> tasks = definition.tasks().stream().filter(task -> selected.contains(task.id())).toList();
        List<PlanEdge> edges = new ArrayList<>();
        Map<PlanEdge.EdgeType, Map<String, List<String>>> links = new EnumMap<>(PlanEdge.EdgeType.class);
        for (PlanEdge.EdgeType type : PlanEdge.EdgeType.values()) links.put(type, new LinkedHashMap<>());
        for (TaskDefinition<?> task : tasks) {
            link(task, task.dependsOn(), PlanEdge.EdgeType.DEPENDS_ON, selected, edges, links);
            link(task, task.after(), PlanEdge.EdgeType.AFTER, selected, edges, links);
            link(task, task.finalizedBy(), PlanEdge.EdgeType.FINALIZED_BY, selected, edges, links);
        }
        TaskSelection selection = new TaskSelection(tasks.stream().map(TaskDefinition::id).toList(), normal,
                links.get(PlanEdge.EdgeType.DEPENDS_ON), links.get(PlanEdge.EdgeType.AFTER),
                links.get(PlanEdge.EdgeType.FINALIZED_BY));
        return new ExecutionPlan(definition.definitionId(), requested, tasks, List.copyOf(edges), selection);
    }

    /**
     * Adds the task and what it depends on, transitively; true when the task was new.
     */
    private static boolean select(String id, Map<String, TaskDefinition<?>> byId, Set<String> into) {
        if (!into.add(id)) return false;
        byId.get(id).dependsOn().forEach(dependency -> select(dependency.id(), byId, into));
        return true;
    }

    /**
     * Links count only between selected tasks.
     */
    private static void link(TaskDefinition<?> task, List<TaskRef<?>> targets, PlanEdge.EdgeType type,
            Set<String> selected, List<PlanEdge> edges, Map<PlanEdge.EdgeType, Map<String, List<String>>> links) {
        for (TaskRef<?> target : targets) {
            if (!selected.contains(target.id())) continue;
            edges.add(new PlanEdge(task.id(), target.id(), type));
            links.get(type).computeIfAbsent(task.id(), id -> new ArrayList<>()).add(target.id());
        }
    }
}
