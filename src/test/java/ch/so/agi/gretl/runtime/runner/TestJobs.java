/*
 * Builds the registrations, operations, job definitions and run inputs that the runner tests
 * share. It runs a job with SequentialJobRunner on a plan limited to the given targets, with
 * KeepWork.NEVER. Events keeps every emitted RunEvent in arrival order so tests can compare types
 * and task ids.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.TaskContext;
import ch.so.agi.gretl.runtime.api.TaskRef;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * The example job (extract, transform, load finalized by report) and a sink that records
 * what a run reports.
 */
final class TestJobs {
    /**
     * Typed references that match the result types etl registers for extract and transform.
     */
    static final TaskRef<String> EXTRACT = new TaskRef<>("extract", String.class);
    static final TaskRef<Integer> TRANSFORM = new TaskRef<>("transform", Integer.class);

    private TestJobs() {
    }

    /**
     * Extract yields a,b and transform yields its length, 3. Load depends on transform through the
     * typed reference and is finalized by report. The load body comes from the caller, so a test
     * can make it fail or pass.
     */
    static List<TaskRegistration<?>> etl(TaskBody<Void> load) {
        return List.of(
                TaskRegistration.builder("extract", String.class).body(context -> "a,b").build(),
                TaskRegistration.builder("transform", Integer.class).dependsOn("extract")
                        .body(context -> context.result(EXTRACT).length()).build(),
                TaskRegistration.builder("load", Void.class).dependsOn(TRANSFORM).finalizedBy("report").body(load).build(),
                TaskRegistration.builder("report", Void.class).body(context -> null).build());
    }

    static TaskRegistration<String> task(String id, TaskBody<String> body) {
        return TaskRegistration.builder(id, String.class).body(body).build();
    }

    /**
     * Like a function but allowed to throw a checked exception, so tests can build failing
     * operations.
     */
    interface Perform<C, R> {
        R apply(C request) throws Exception;
    }

    static <C, R> OperationType<C, R> operation(String id, Class<C> requestType, Perform<C, R> perform) {
        return new OperationType<>() {
            @Override public String id() { return id; }
            @Override public Class<C> requestType() { return requestType; }
            // The task context is ignored; the result is perform applied to the request.
            @Override public R execute(C request, TaskContext context) throws Exception { return perform.apply(request); }
        };
    }

    /**
     * Jobs built here have no cleanups.
     */
    static JobDefinition job(List<TaskRegistration<?>> tasks) {
        return new JobDefinition(List.of(Path.of("src/test/java/ch/so/agi/gretl/runtime/runner/ExecutionTest.java")),
                tasks, Map.of());
    }

    /**
     * Each call draws a new random run id, so runs on one work root get separate run directories;
     * a null timeout or finalization becomes an empty Optional.
     */
    static RunInput input(Path workRoot, Events events, KeepWork keepWork, Duration timeout, Duration finalization) {
        return new RunInput(UUID.randomUUID(), "job", workRoot, keepWork, events, Clock.systemUTC(),
                MonotonicClock.SYSTEM, Locale.ENGLISH, Optional.ofNullable(timeout), Optional.ofNullable(finalization));
    }

    static JobOutcome run(JobDefinition definition, Path workRoot, Events events, String... targets) {
        return new SequentialJobRunner().run(definition, ExecutionPlan.of(definition, targets),
                input(workRoot, events, KeepWork.NEVER, null, null));
    }

    static TaskOutcome task(JobOutcome outcome, String id) {
        // Throws NoSuchElementException when no task outcome has the id.
        return outcome.tasks().stream().filter(task -> task.taskId().equals(id)).findFirst().orElseThrow();
    }

    static final class Events extends ArrayList<RunEvent> implements RunEventSink {
        @Override
        public void emit(RunEvent event) {
            add(event);
        }

        List<String> types() {
            return stream().map(RunEvent::type).toList();
        }

        /**
         * Task ids of the events of one type, in order.
         */
        List<String> tasks(String type) {
            // Events without a task id appear as an empty string.
            return stream().filter(event -> event.type().equals(type)).map(event -> event.taskId().orElse("")).toList();
        }
    }
}
