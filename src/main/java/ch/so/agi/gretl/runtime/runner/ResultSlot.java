package ch.so.agi.gretl.runtime.runner;

/**
 * The result a task left: a value, or none.
 */
public sealed interface ResultSlot {
    enum NoValue implements ResultSlot {
        INSTANCE
    }

    record Value(Object value) implements ResultSlot {
    }
}
