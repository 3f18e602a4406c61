package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.CleanupContext;

/**
 * Cleanup that runs after all tasks of a run, in reverse registration order.
 */
public record CleanupDefinition(int registrationIndex, String name, Body body) {
    @FunctionalInterface
    public interface Body {
        void execute(CleanupContext context) throws Exception;
    }
}
