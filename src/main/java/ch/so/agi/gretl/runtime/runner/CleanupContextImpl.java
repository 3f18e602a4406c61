package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.TimeBudget;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;

/**
 * Context of one cleanup. Its directory is created on first use. It checks against a fresh control
 * and the given budget, so cleanups still run after a cancelled run.
 */
final class CleanupContextImpl extends BaseContext {
    CleanupContextImpl(RunEnvironment environment, Path directory, CloseStack closeStack, TimeBudget budget,
            String name, Callable<Path> createDirectory) {
        super(environment, environment.identity(null, null), directory, closeStack, budget,
                Optional.of(createDirectory), Map.of("cleanup.name", name),
                TaskExecutionControl.normal(new RunControl(environment.monotonicClock(), Optional.empty()), budget));
    }
}
