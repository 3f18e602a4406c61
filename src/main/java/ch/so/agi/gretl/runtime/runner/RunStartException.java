package ch.so.agi.gretl.runtime.runner;

/**
 * The run could not start: its workspace could not be made.
 */
public final class RunStartException extends RuntimeException {
    public RunStartException(Throwable cause) {
        super("run could not start: " + cause.getMessage(), cause);
    }
}
