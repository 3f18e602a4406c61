/*
 * Builds a four-task job with one cleanup, plans it for the target "load", runs it with a
 * sequential runner, and prints every event and the final outcome. The plan takes in extract and
 * transform because load depends on them, and report because it finalizes load. Transform reads
 * extract's result through a typed ref, and load both tests and writes transform's result.
 */
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.api.TaskRef;
import ch.so.agi.gretl.runtime.runner.CleanupDefinition;
import ch.so.agi.gretl.runtime.runner.ExecutionPlan;
import ch.so.agi.gretl.runtime.runner.JobDefinition;
import ch.so.agi.gretl.runtime.runner.JobOutcome;
import ch.so.agi.gretl.runtime.runner.KeepWork;
import ch.so.agi.gretl.runtime.runner.MonotonicClock;
import ch.so.agi.gretl.runtime.runner.RunInput;
import ch.so.agi.gretl.runtime.runner.SequentialJobRunner;
import ch.so.agi.gretl.runtime.runner.TaskRegistration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

/**
 * Registers four tasks and a cleanup, plans the target "load" and runs it, printing each event and
 * the outcome. Run after the build: java -cp target/classes examples/ExampleJob.java
 */
public class ExampleJob {
    public static void main(String[] args) throws Exception {
        // These refs repeat the ids and result types of the registrations below, so the bodies can
        // read those tasks' results with their types.
        TaskRef<String> extract = new TaskRef<>("extract", String.class);
        TaskRef<Integer> transform = new TaskRef<>("transform", Integer.class);
        // Extract yields "a,b,c", and transform splits it into 3 parts. Load runs only when that
        // count is above zero, so here it writes "3". Report then runs as load's finalizer.
        List<TaskRegistration<?>> tasks = List.of(
                TaskRegistration.builder("extract", String.class)
                        .body(context -> "a,b,c").build(),
                TaskRegistration.builder("transform", Integer.class)
                        .dependsOn("extract")
                        .body(context -> context.result(extract).split(",").length).build(),
                TaskRegistration.builder("load", Void.class)
                        .dependsOn(transform)
                        .when(context -> context.result(transform) > 0)
                        .finalizedBy("report")
                        .body(context -> {
                            // Writes into the directory that the whole job shares, not into the
                            // task's own directory.
                            Files.writeString(context.jobWorkDirectory().resolve("rows.txt"),
                                    context.result(transform).toString());
                            // A null result ends as a success without a value.
                            return null;
                        }).build(),
                TaskRegistration.builder("report", Void.class)
                        .body(context -> {
                            context.log(LogLevel.INFO, "load has ended");
                            return null;
                        }).build());
        // A LinkedHashMap keeps the cleanups in the order they were put.
        LinkedHashMap<String, CleanupDefinition.Body> cleanups = new LinkedHashMap<>();
        cleanups.put("tidy", context -> context.log(LogLevel.INFO, "cleaning " + context.workDirectory()));
        JobDefinition definition = new JobDefinition(List.of(Path.of("examples/ExampleJob.java")), tasks, cleanups);

        // A random UUID identifies the run. The listener prints each event's level, type, task id
        // (or "-" when absent), status and attributes on one line.
        RunInput input = new RunInput(UUID.randomUUID(), "example", Files.createTempDirectory("example-work"),
                KeepWork.NEVER, event -> System.out.println(event.level() + " " + event.type() + " " + event.taskId().orElse("-") + " "
                        + event.status() + " " + event.attributes()),
                Clock.systemUTC(), MonotonicClock.SYSTEM, Locale.ENGLISH, Optional.of(Duration.ofMinutes(1)),
                Optional.of(Duration.ofSeconds(10)));
        // The plan is built from the same definition the runner receives. An unknown target would
        // make ExecutionPlan.of throw IllegalArgumentException.
        JobOutcome outcome = new SequentialJobRunner().run(definition, ExecutionPlan.of(definition, "load"), input);

        System.out.println("status " + outcome.status() + ", exit code " + outcome.exitCode());
        // Prints one line per task, giving its id and final status.
        outcome.tasks().forEach(task -> System.out.println(task.taskId() + " " + task.status()));
    }
}
