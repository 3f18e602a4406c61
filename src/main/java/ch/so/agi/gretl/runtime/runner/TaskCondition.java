package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.TaskContext;

/**
 * Decides whether a task runs; false skips it.
 */
@FunctionalInterface
public interface TaskCondition {
    boolean test(TaskContext context) throws Exception;
}
