package ch.so.agi.gretl.runtime.runner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

/**
 * What one run is given: its id and job name, where it works and what stays, where its events go,
 * its clocks and locale, and its time limits. An empty timeout or finalization budget is
 * unlimited.
 */
public record RunInput(
        UUID runId,
        String jobName,
        Path workRoot,
        KeepWork keepWork,
        RunEventSink eventSink,
        Clock clock,
        MonotonicClock monotonicClock,
        Locale locale,
        Optional<Duration> timeout,
        Optional<Duration> finalizationBudget
) {
    /**
     * Creates the directory that the job's tasks share, {@code job} inside the run root.
     */
    public Path prepareWorkspace(Path runRoot) throws IOException {
        return Files.createDirectories(runRoot.resolve("job"));
    }
}
