/*
 * Checks how ExecutionPlan selects tasks for targets and how SequentialJobRunner orders them.
 * Dependencies and after links run first, and a finalizer runs after a failed owner but not after
 * one that never started. A finalizer's own dependency runs in that role, an unknown target is
 * refused, and cyclic links block the run.
 */
package ch.so.agi.gretl.runtime.runner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SchedulingTest {
    @TempDir
    Path workRoot;

    @Test
    void plansAndRunsInOrderWithFinalizerAfterFailedOwner() {
        List<TaskRegistration<?>> tasks = new ArrayList<>(TestJobs.etl(context -> {
            throw new IllegalStateException("load broke");
        }));
        // Audit only orders itself after load and nothing depends on it, so a plan for load alone
        // leaves it out.
        tasks.add(TaskRegistration.builder("audit", String.class).after("load").body(context -> "done").build());
        JobDefinition definition = TestJobs.job(tasks);

        ExecutionPlan plan = ExecutionPlan.of(definition, "load");
        assertEquals(List.of("extract", "transform", "load", "report"),
                plan.selectedTasks().stream().map(TaskDefinition::id).toList());
        // Report is in the plan only as load's finalizer, not as demand from the target, and the
        // FINALIZED_BY edge records that link.
        assertFalse(plan.selection().normalDemand().contains("report"));
        assertTrue(plan.edges().contains(new PlanEdge("load", "report", PlanEdge.EdgeType.FINALIZED_BY)));
        // Without targets, all five tasks are selected, audit included.
        assertEquals(5, ExecutionPlan.of(definition).selectedTasks().size());

        TestJobs.Events events = new TestJobs.Events();
        JobOutcome outcome = TestJobs.run(definition, workRoot, events, "load", "audit");
        // Load fails, yet report still starts after it.
        assertEquals(List.of("extract", "transform", "load", "report"), events.tasks("gretl.task.started"));
        assertEquals(TaskStatus.SUCCEEDED, TestJobs.task(outcome, "report").status());
        // Audit was targeted but is expected not to run once load has failed.
        assertEquals(TaskStatus.NOT_RUN, TestJobs.task(outcome, "audit").status());
        assertEquals(new TaskFinalization(false, List.of("load"), List.of("load"), List.of("FINALIZER")),
                outcome.finalization().get("report"));
    }

    @Test
    void finalizerWaitsForPrerequisitesAndNeedsAStartedOwner() {
        List<TaskRegistration<?>> tasks = List.of(
                TestJobs.task("build", context -> "ok"),
                TaskRegistration.builder("publish", String.class).after("check").finalizedBy("notify")
                        .body(context -> "ok").build(),
                TaskRegistration.builder("notify", String.class).dependsOn("prepare").body(context -> "ok").build(),
                TestJobs.task("prepare", context -> "ok"),
                TestJobs.task("check", context -> "ok"));
        TestJobs.Events events = new TestJobs.Events();
        JobOutcome outcome = TestJobs.run(TestJobs.job(tasks), workRoot, events, "publish", "check");
        // Check runs before publish because of the after link, and prepare runs only because
        // notify depends on it, just before notify.
        assertEquals(List.of("check", "publish", "prepare", "notify"), events.tasks("gretl.task.started"));
        assertEquals(List.of("FINALIZER_PREREQUISITE"), outcome.finalization().get("prepare").executedRoles());

        List<TaskRegistration<?>> failing = new ArrayList<>(TestJobs.etl(context -> null));
        failing.set(0, TestJobs.task("extract", context -> {
            throw new IllegalStateException("no source");
        }));
        // Extract fails, so transform and load never start, and report does not run because its
        // owner never started.
        JobOutcome failed = TestJobs.run(TestJobs.job(failing), workRoot, new TestJobs.Events(), "load");
        assertEquals(List.of(TaskStatus.FAILED, TaskStatus.NOT_RUN, TaskStatus.NOT_RUN, TaskStatus.NOT_RUN),
                failed.tasks().stream().map(TaskOutcome::status).toList());
    }

    @Test
    void refusesUnknownTargetAndFailsBlockedRun() {
        // Task a depends on b while b must come after a, so neither can ever become ready.
        JobDefinition definition = TestJobs.job(List.of(
                TaskRegistration.builder("a", String.class).dependsOn("b").body(context -> "a").build(),
                TaskRegistration.builder("b", String.class).after("a").body(context -> "b").build()));
        assertThrows(IllegalArgumentException.class, () -> ExecutionPlan.of(definition, "nope"));

        // Planning this cycle succeeds, and the block only shows when running: the run fails with
        // an IllegalStateException and every task is NOT_RUN with SCHEDULING_BLOCKED.
        JobOutcome outcome = TestJobs.run(definition, workRoot, new TestJobs.Events());
        assertEquals(RunStatus.FAILED, outcome.status());
        assertEquals(IllegalStateException.class.getName(), outcome.primaryFailure().orElseThrow().type());
        for (TaskOutcome task : outcome.tasks()) {
            assertEquals(TaskStatus.NOT_RUN, task.status());
            assertEquals("SCHEDULING_BLOCKED", task.reason());
        }
    }
}
