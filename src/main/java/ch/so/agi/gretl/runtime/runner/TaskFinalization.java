/*
 * Records how finalization went for one task: whether normal was selected, which owners declared
 * and activated it, and which roles ran. The lists are frozen copies.
 */
package ch.so.agi.gretl.runtime.runner;

import java.util.List;

public record TaskFinalization(
        boolean normalSelected,
        List<String> declaredOwners,
        List<String> activatingOwners,
        List<String> executedRoles
) {
    public TaskFinalization {
        declaredOwners = List.copyOf(declaredOwners);
        activatingOwners = List.copyOf(activatingOwners);
        executedRoles = List.copyOf(executedRoles);
    }
}
