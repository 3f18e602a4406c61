package ch.so.agi.gretl.runtime.api;

import java.nio.file.Path;

/**
 * What every context offers: directories, resources closed at the end, the time budget, the
 * cancellation check and logging. Cleanup bodies get this part alone.
 */
public interface CleanupContext {
    /**
     * This work's own directory.
     */
    Path workDirectory();

    /**
     * The directory that the whole job shares.
     */
    Path jobWorkDirectory();

    /**
     * Closes the resource when the work ends, the last registered first.
     */
    <T extends AutoCloseable> T register(T resource);

    TimeBudget budget();

    /**
     * Throws {@link TaskCancelledException} when the work was cancelled or its budget expired.
     */
    void checkCancellation();

    /**
     * Reports the message as a run event.
     */
    void log(LogLevel level, String message);
}
