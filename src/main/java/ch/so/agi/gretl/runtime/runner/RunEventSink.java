package ch.so.agi.gretl.runtime.runner;

/**
 * Receives the events of a run, in the order they happen.
 */
@FunctionalInterface
public interface RunEventSink {
    void emit(RunEvent event);

    /**
     * A span of a run's work, closed when that work ends.
     */
    interface Scope extends AutoCloseable {
        @Override
        void close();
    }
}
