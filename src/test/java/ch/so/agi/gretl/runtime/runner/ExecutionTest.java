/*
 * Runs small jobs end to end through the TestJobs helpers and checks the resulting JobOutcome and
 * emitted events. The tests cover how tasks may read each other's results, how failures, finish
 * requests and interrupts set the run status, and in what order closables and cleanups run. Each
 * test builds registrations, runs them under a temporary work root and asserts on statuses,
 * reasons and failure details.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.TaskContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import static ch.so.agi.gretl.runtime.runner.TestJobs.EXTRACT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExecutionTest {
    /**
     * JUnit gives each test its own empty directory, so run directories from different tests never
     * share a work root.
     */
    @TempDir
    Path workRoot;

    private JobOutcome run(TaskRegistration<?>... tasks) {
        return TestJobs.run(TestJobs.job(List.of(tasks)), workRoot, new TestJobs.Events());
    }

    @Test
    void readsResultsOfDependenciesOnly() {
        // Only the "transform" target is requested. Its value comes from the tasks built by the
        // etl helper.
        JobOutcome outcome = TestJobs.run(TestJobs.job(new ArrayList<>(TestJobs.etl(context -> null))), workRoot,
                new TestJobs.Events(), "transform");
        assertEquals(new ResultSlot.Value(3), TestJobs.task(outcome, "transform").result());

        // The stranger task reads extract's result without declaring a dependency on it. The test
        // expects the resulting failure message to name both tasks.
        JobOutcome stranger = run(TestJobs.task("extract", context -> "a"),
                TestJobs.task("stranger", context -> context.result(EXTRACT)));
        String message = TestJobs.task(stranger, "stranger").failure().orElseThrow().message();
        assertTrue(message.contains("stranger") && message.contains("extract"), message);
    }

    @Test
    void skipsOnFalseConditionAndRunsDependents() {
        JobOutcome outcome = run(
                TaskRegistration.builder("extract", String.class).when(context -> false).body(context -> "a").build(),
                TaskRegistration.builder("reader", String.class).dependsOn(EXTRACT)
                        .body(context -> context.resultOptional(EXTRACT).orElse("none")).build());
        // A false condition skips the task with reason PREDICATE_FALSE. Its dependent still runs
        // and, finding no value, falls back to "none".
        assertEquals(TaskStatus.SKIPPED, TestJobs.task(outcome, "extract").status());
        assertEquals("PREDICATE_FALSE", TestJobs.task(outcome, "extract").reason());
        assertEquals(new ResultSlot.Value("none"), TestJobs.task(outcome, "reader").result());
    }

    @Test
    void failsFastWithLocatedFailure() {
        TestJobs.Events events = new TestJobs.Events();
        JobOutcome outcome = TestJobs.run(TestJobs.job(List.of(
                TestJobs.task("broken", context -> {
                    throw new IllegalStateException("broken body");
                }),
                TestJobs.task("next", context -> "next"))), workRoot, events);

        // FAILED maps to exit code 1 through RunStatus.
        assertEquals(RunStatus.FAILED, outcome.status());
        assertEquals(1, outcome.exitCode());
        FailureInfo primary = outcome.primaryFailure().orElseThrow();
        assertEquals(IllegalStateException.class.getName(), primary.type());
        assertEquals("broken body", primary.message());
        // The failure's source location must point into this test file at a positive line, that
        // is, at the throwing lambda.
        assertTrue(primary.source().file().endsWith("ExecutionTest.java") && primary.source().line() > 0);
        // Once one task fails, later tasks are not run and carry the reason FAIL_FAST.
        assertEquals("FAIL_FAST", TestJobs.task(outcome, "next").reason());
        // Only WARN and ERROR events are kept as diagnostics. So exactly the task failure and the
        // run's finished event appear, and no INFO event does.
        assertEquals(List.of("gretl.task.failed", "gretl.run.finished"),
                outcome.diagnostics().stream().map(RunEvent::type).toList());
    }

    @Test
    void failsTasksThatBreakTheResultContract() {
        OperationType<String, String> nothing = TestJobs.operation("nothing", String.class, request -> null);
        // The raw cast lets a body typed as String return an Integer at run time. The runner must
        // detect that mismatch itself.
        @SuppressWarnings({"unchecked", "rawtypes"})
        TaskBody<String> integer = (TaskBody) context -> 42;
        FailureInfo wrong = run(TestJobs.task("wrong", integer)).primaryFailure().orElseThrow();
        // The operation returns null and the task passes that value on. The test expects this to
        // fail with NULL_TASK_RESULT.
        FailureInfo empty = run(TaskRegistration.builder("empty", String.class).operation(nothing)
                .body(context -> context.call(nothing, "x")).build()).primaryFailure().orElseThrow();
        assertEquals(Optional.of("TASK_RESULT_TYPE_MISMATCH"), wrong.code());
        assertEquals("Task wrong returned a java.lang.Integer, but its result type is java.lang.String.", wrong.message());
        assertEquals(Optional.of("NULL_TASK_RESULT"), empty.code());
    }

    @Test
    void finishesJobWithoutData() {
        JobOutcome outcome = run(
                TestJobs.task("check", context -> {
                    context.finishJob("no new data");
                    return "unreachable";
                }),
                TestJobs.task("import", context -> "imported"));
        // A finish request ends the run as NO_DATA with exit code 0. The requesting task counts as
        // SUCCEEDED with the finish reason, and later tasks are not run with the reason
        // JOB_FINISHED.
        assertEquals(RunStatus.NO_DATA, outcome.status());
        assertEquals(Optional.of("no new data"), outcome.finishReason());
        assertEquals(TaskStatus.SUCCEEDED, TestJobs.task(outcome, "check").status());
        assertEquals("no new data", TestJobs.task(outcome, "check").reason());
        assertEquals("JOB_FINISHED", TestJobs.task(outcome, "import").reason());

        JobOutcome blank = run(TestJobs.task("check", context -> {
            // A blank finish reason is rejected, and the IllegalArgumentException becomes the
            // run's primary failure.
            context.finishJob(" ");
            return "unreachable";
        }));
        assertEquals(IllegalArgumentException.class.getName(), blank.primaryFailure().orElseThrow().type());
    }

    @Test
    void closesResourcesLastFirst() {
        List<String> closed = new ArrayList<>();
        JobOutcome outcome = run(TestJobs.task("open", context -> {
            context.register(() -> closed.add("first"));
            context.register(() -> {
                closed.add("second");
                throw new IllegalStateException("close broke");
            });
            return "open";
        }));
        // Registered closables run last first. A throwing close fails the task even though its
        // body returned normally, and that close failure becomes the primary failure.
        assertEquals(List.of("second", "first"), closed);
        assertEquals(TaskStatus.FAILED, TestJobs.task(outcome, "open").status());
        assertEquals("close broke", outcome.primaryFailure().orElseThrow().message());
    }

    @Test
    void runsCleanupsInReverseAfterAnyRun() {
        List<Path> directories = new ArrayList<>();
        Map<String, CleanupDefinition.Body> cleanups = new LinkedHashMap<>();
        // Entries are inserted in this order, so "first" gets index 0 and directory cleanup-000,
        // and "second" gets cleanup-001.
        cleanups.put("first", context -> directories.add(context.workDirectory()));
        cleanups.put("second", context -> {
            directories.add(context.workDirectory());
            throw new IllegalStateException("cleanup broke");
        });
        List<TaskRegistration<?>> tasks = List.of(TestJobs.task("a", context -> "a"));
        JobOutcome outcome = TestJobs.run(new JobDefinition(List.of(), tasks, cleanups), workRoot, new TestJobs.Events());
        // Cleanups run in reverse index order, and "first" still runs after "second" throws. That
        // cleanup failure turns a run whose only task succeeded into FAILED.
        assertEquals(List.of("cleanup-001", "cleanup-000"),
                directories.stream().map(path -> path.getFileName().toString()).toList());
        assertEquals(RunStatus.FAILED, outcome.status());
        assertEquals("cleanup broke", outcome.primaryFailure().orElseThrow().message());

        directories.clear();
        List<TaskRegistration<?>> interrupted = List.of(TestJobs.task("a", context -> {
            // An InterruptedException from the body makes the run CANCELLED, and both cleanups
            // still run.
            throw new InterruptedException();
        }));
        JobOutcome cancelled = TestJobs.run(new JobDefinition(List.of(), interrupted, cleanups), workRoot,
                new TestJobs.Events());
        // Clears the thread's interrupt flag, which the run may have restored, so it does not leak
        // into the assertions or later tests.
        Thread.interrupted();
        assertEquals(RunStatus.CANCELLED, cancelled.status());
        assertEquals(2, directories.size());
    }

    @Test
    void closesContextAfterTaskAndLogsWithTaskId() {
        AtomicReference<TaskContext> kept = new AtomicReference<>();
        TestJobs.Events events = new TestJobs.Events();
        TestJobs.run(TestJobs.job(List.of(TestJobs.task("a", context -> {
            kept.set(context);
            context.log(LogLevel.WARN, "hello");
            return "a";
        }))), workRoot, events);
        // Log calls from a task body produce gretl.log events tagged with that task's id and
        // carrying the message.
        RunEvent log = events.stream().filter(event -> event.type().equals("gretl.log")).findFirst().orElseThrow();
        assertEquals(Optional.of("a"), log.taskId());
        assertEquals("hello", log.message());
        // The context is kept beyond the task. Registering on it after the task has ended must
        // throw, which shows the runner closed it.
        assertThrows(IllegalStateException.class, () -> kept.get().register(() -> { }));
    }
}
