package ch.so.agi.gretl.runtime.runner;

/**
 * Builds an operation's request for the calling task's frame.
 */
@FunctionalInterface
interface RequestPreparation<C> {
    C prepare(TaskFrame frame) throws Exception;
}
