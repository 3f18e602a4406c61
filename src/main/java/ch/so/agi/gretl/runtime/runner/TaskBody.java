package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.TaskContext;

/**
 * The work of a task; returns the task's result.
 */
@FunctionalInterface
public interface TaskBody<R> {
    R execute(TaskContext context) throws Exception;
}
