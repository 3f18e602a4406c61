/*
 * An unchecked exception that carries a non-null CancelReason, with the message "cancelled: " plus
 * that reason and an optional cause.
 */
package ch.so.agi.gretl.runtime.api;

import java.util.Objects;

/**
 * Thrown where work stops because it was cancelled.
 */
public class TaskCancelledException extends RuntimeException {
    private final CancelReason reason;

    public TaskCancelledException(CancelReason reason) {
        this(reason, null);
    }

    public TaskCancelledException(CancelReason reason, Throwable cause) {
        super("cancelled: " + reason, cause);
        // A null reason throws NullPointerException after the super constructor has run.
        this.reason = Objects.requireNonNull(reason, "reason");
    }

    public CancelReason reason() {
        return reason;
    }
}
