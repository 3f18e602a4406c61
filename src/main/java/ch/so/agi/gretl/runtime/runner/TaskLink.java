package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.TaskRef;

/**
 * A link to another task, by id alone or by ref. A ref link must match the registered task's ref.
 */
public record TaskLink(String id, TaskRef<?> ref) {
    public static TaskLink named(String id) {
        return new TaskLink(id, null);
    }

    public static TaskLink of(TaskRef<?> ref) {
        return new TaskLink(ref.id(), ref);
    }
}
