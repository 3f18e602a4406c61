/*
 * Overall result of a run, each value carrying its exit code. NO_DATA exits 0, just like success.
 */
package ch.so.agi.gretl.runtime.runner;

public enum RunStatus {
    SUCCEEDED(0),
    NO_DATA(0),
    FAILED(1),
    CANCELLED(2);

    private final int exitCode;

    RunStatus(int exitCode) {
        this.exitCode = exitCode;
    }

    public int exitCode() {
        return exitCode;
    }
}
