package ch.so.agi.gretl.language;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The tasks a plan selected, as plain ids in plan order: which of them the requested targets
 * demand, and their dependsOn, after and finalizedBy links to other selected tasks.
 */
public record TaskSelection(
        List<String> taskIds,
        Set<String> normalDemand,
        Map<String, List<String>> dependsOn,
        Map<String, List<String>> after,
        Map<String, List<String>> finalizedBy
) {
    public TaskSelection {
        taskIds = List.copyOf(taskIds);
        normalDemand = Set.copyOf(normalDemand);
        dependsOn = Map.copyOf(dependsOn);
        after = Map.copyOf(after);
        finalizedBy = Map.copyOf(finalizedBy);
    }

    List<String> dependsOn(String taskId) {
        return dependsOn.getOrDefault(taskId, List.of());
    }

    List<String> after(String taskId) {
        return after.getOrDefault(taskId, List.of());
    }

    List<String> finalizedBy(String taskId) {
        return finalizedBy.getOrDefault(taskId, List.of());
    }
}
