/*
 * Runs small jobs through SequentialJobRunner on a temporary work root. It checks the events and
 * exit code of a clean run, keeping or removing work per KeepWork, and refused starts. It also
 * checks how an interrupt, a task timeout with a finalization budget, and a run timeout each
 * cancel the run.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.CancelReason;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RunTest {
    @TempDir
    Path workRoot;

    /**
     * Never returns on its own: it polls for cancellation every 10 ms, so a task using it ends
     * only through cancellation.
     */
    private static final TaskBody<String> WAIT = context -> {
        while (true) {
            context.checkCancellation();
            Thread.sleep(10);
        }
    };

    /**
     * Plans every task of the definition without targets and runs it with the given input.
     */
    private JobOutcome run(JobDefinition definition, RunInput input) {
        return new SequentialJobRunner().run(definition, ExecutionPlan.of(definition), input);
    }

    @Test
    void reportsSuccessfulRun() {
        JobDefinition definition = TestJobs.job(List.of(TestJobs.task("a", context -> "a"),
                TestJobs.task("b", context -> "b"), TestJobs.task("c", context -> "c")));
        TestJobs.Events events = new TestJobs.Events();
        JobOutcome outcome = TestJobs.run(definition, workRoot, events, "a", "b", "c");

        // Each task reports a started and finished pair before the next one starts, all between
        // the run's own start and finish.
        assertEquals(List.of("gretl.run.started", "gretl.task.started", "gretl.task.finished", "gretl.task.started",
                "gretl.task.finished", "gretl.task.started", "gretl.task.finished", "gretl.run.finished"), events.types());
        // The last event carries the exit code and the targets joined by commas.
        assertEquals(Map.of("exit_code", "0", "targets", "a,b,c"), events.get(events.size() - 1).attributes());
        assertEquals(RunStatus.SUCCEEDED, outcome.status());
        assertEquals(0, outcome.exitCode());
        assertFalse(outcome.started().isAfter(outcome.finished()));
        assertEquals(List.of("a", "b", "c"), outcome.tasks().stream().map(TaskOutcome::taskId).toList());
    }

    @Test
    void keepsWorkAsAskedAndRefusesToStart() throws Exception {
        JobDefinition definition = TestJobs.job(List.of(TestJobs.task("a", context -> "a")));
        JobDefinition failing = TestJobs.job(List.of(TestJobs.task("a", context -> {
            throw new IllegalStateException("broken");
        })));
        TestJobs.Events events = new TestJobs.Events();

        RunInput never = TestJobs.input(workRoot, events, KeepWork.NEVER, null, null);
        assertFalse(run(definition, never).workRetained());
        // With NEVER, the run directory named by the run id under the work root is gone
        // afterwards.
        assertFalse(Files.exists(workRoot.resolve(never.runId().toString())));
        RunInput always = TestJobs.input(workRoot, events, KeepWork.ALWAYS, null, null);
        assertTrue(run(definition, always).workRetained());
        assertTrue(Files.isDirectory(workRoot.resolve(always.runId().toString()).resolve("task-000")));
        // ON_FAILURE keeps work only for the failing job.
        assertFalse(run(definition, TestJobs.input(workRoot, events, KeepWork.ON_FAILURE, null, null)).workRetained());
        assertTrue(run(failing, TestJobs.input(workRoot, events, KeepWork.ON_FAILURE, null, null)).workRetained());

        // The ALWAYS input is used again with the same run id whose directory was kept above, and
        // the start must be refused; a plain file as work root is refused too.
        assertThrows(RunStartException.class, () -> run(definition, always));
        Path file = Files.createFile(workRoot.resolve("plain"));
        assertThrows(RunStartException.class,
                () -> run(definition, TestJobs.input(file, events, KeepWork.NEVER, null, null)));
    }

    @Test
    void cancelsRunOnInterrupt() {
        JobDefinition definition = TestJobs.job(List.of(
                TestJobs.task("a", context -> {
                    // The task interrupts its own thread and then checks for cancellation, which
                    // the run must report as INTERRUPTED.
                    Thread.currentThread().interrupt();
                    context.checkCancellation();
                    return "a";
                }),
                TestJobs.task("b", context -> "b")));
        JobOutcome outcome = TestJobs.run(definition, workRoot, new TestJobs.Events());

        // The interrupt flag must still be set after the run; Thread.interrupted also clears it,
        // so it cannot leak into later tests on this thread.
        assertTrue(Thread.interrupted());
        assertEquals(RunStatus.CANCELLED, outcome.status());
        assertEquals(CancelReason.INTERRUPTED, outcome.cancelReason().orElseThrow());
        assertEquals(CancelReason.INTERRUPTED, TestJobs.task(outcome, "a").cancelReason().orElseThrow());
        // Task b never started because the run was cancelled during a.
        assertEquals("CANCELLED_BEFORE_START", TestJobs.task(outcome, "b").reason());
    }

    @Test
    void cancelsOnTimeoutAndRunsFinalizersWithinBudget() {
        JobDefinition definition = TestJobs.job(List.of(
                TaskRegistration.builder("slow", String.class).timeout(Duration.ofMillis(200))
                        .finalizedBy("quick", "stuck", "late").body(WAIT).build(),
                TestJobs.task("quick", context -> "quick"),
                TestJobs.task("stuck", context -> {
                    Thread.sleep(400);
                    return "stuck";
                }),
                TestJobs.task("late", context -> "late")));
        // Slow times out after 200 ms, and its three finalizers share a 300 ms finalization
        // budget: quick finishes, stuck sleeps 400 ms and is cancelled, and late finds no budget
        // left.
        JobOutcome outcome = run(definition,
                TestJobs.input(workRoot, new TestJobs.Events(), KeepWork.NEVER, null, Duration.ofMillis(300)));

        assertEquals(RunStatus.CANCELLED, outcome.status());
        assertEquals(CancelReason.TIMEOUT, TestJobs.task(outcome, "slow").cancelReason().orElseThrow());
        assertEquals(TaskStatus.SUCCEEDED, TestJobs.task(outcome, "quick").status());
        assertEquals(TaskStatus.CANCELLED, TestJobs.task(outcome, "stuck").status());
        assertEquals("FINALIZATION_BUDGET_EXHAUSTED", TestJobs.task(outcome, "late").reason());

        // Here the limit is a 200 ms run timeout instead of a task timeout, and the run still ends
        // as a TIMEOUT cancellation.
        JobOutcome timedOut = run(TestJobs.job(List.of(TestJobs.task("wait", WAIT))),
                TestJobs.input(workRoot, new TestJobs.Events(), KeepWork.NEVER, Duration.ofMillis(200), null));
        assertEquals(RunStatus.CANCELLED, timedOut.status());
        assertEquals(CancelReason.TIMEOUT, timedOut.cancelReason().orElseThrow());
    }
}
