package ch.so.agi.gretl.runtime.runner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Run directories under a work root: {@code <workRoot>/<runId>}, with one directory per task and
 * per cleanup.
 */
final class WorkspaceManager {
    private final Path workRoot;

    WorkspaceManager(Path workRoot) {
        this.workRoot = workRoot;
    }

    /**
     * Creates the run's directory; one that already exists is an error.
     */
    Workspace openRun(UUID runId) throws IOException {
        Files.createDirectories(workRoot);
        return new Workspace(Files.createDirectory(workRoot.resolve(runId.toString())));
    }

    /**
     * Deletes the run directory unless it is kept, and returns whether it was kept.
     */
    boolean applyRetention(Workspace workspace, RunStatus status, KeepWork keepWork) throws IOException {
        boolean keep = keepWork == KeepWork.ALWAYS || keepWork == KeepWork.ON_FAILURE && status == RunStatus.FAILED;
        if (!keep) {
            List<Path> paths;
            try (Stream<Path> walk = Files.walk(workspace.runRoot())) {
                paths = walk.sorted(Comparator.reverseOrder()).toList();
            }
            for (Path path : paths) Files.delete(path);
        }
        return keep;
    }

    record Workspace(Path runRoot) {
        Path taskDirectory(int index) throws IOException {
            return Files.createDirectories(runRoot.resolve("task-%03d".formatted(index)));
        }

        Path cleanupDirectory(int index) throws IOException {
            return Files.createDirectories(runRoot.resolve("cleanup-%03d".formatted(index)));
        }
    }
}
