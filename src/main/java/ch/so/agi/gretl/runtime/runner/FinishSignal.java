package ch.so.agi.gretl.runtime.runner;

/**
 * Control flow of a finished job: thrown to stop the work once a finish was requested.
 */
final class FinishSignal extends RuntimeException {
    private final String reason;

    FinishSignal(String reason) {
        super(reason);
        this.reason = reason;
    }

    String reason() {
        return reason;
    }
}
