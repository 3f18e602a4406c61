/*
 * Runs a one-task job whose task calls the upper operation. It checks the result, the recorded
 * invocation and the operation events, and that a null request, a wrongly typed request and a
 * throwing operation each fail the task with a telling message.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.OperationType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OperationTest {
    @TempDir
    Path workRoot;

    private final OperationType<String, String> upper = TestJobs.operation("upper", String.class, String::toUpperCase);

    /**
     * Builds a task named shout that declares upper, runs it as the only task of a new job and
     * returns that single outcome; the caller passes in the sink so it can inspect the events
     * afterwards.
     */
    private TaskOutcome run(TestJobs.Events events, TaskBody<String> body) {
        TaskRegistration<String> task = TaskRegistration.builder("shout", String.class).operation(upper).body(body).build();
        return TestJobs.run(TestJobs.job(List.of(task)), workRoot, events).tasks().get(0);
    }

    @Test
    void callsOperationFromTask() {
        TestJobs.Events events = new TestJobs.Events();
        TaskOutcome outcome = run(events, context -> context.call(upper, "abc"));
        assertEquals(new ResultSlot.Value("ABC"), outcome.result());
        assertEquals(1, outcome.invocations().size());
        assertEquals("upper", outcome.invocations().get(0).operationId());
        assertEquals(TaskStatus.SUCCEEDED, outcome.invocations().get(0).status());
        // Only events tagged with the upper operation id are kept, and there must be exactly a
        // start and then a finish.
        assertEquals(List.of("gretl.operation.started", "gretl.operation.finished"), events.stream()
                .filter(event -> event.operationId().equals(Optional.of("upper"))).map(RunEvent::type).toList());

        // Relies on the task context also being an OperationCaller, since the cast throws
        // ClassCastException otherwise; the expected JOB comes from the file name of the job work
        // directory.
        TaskOutcome prepared = run(new TestJobs.Events(), context ->
                ((OperationCaller) context).invoke(upper, (task, caller) -> task.jobWorkDirectory().getFileName().toString()));
        assertEquals(new ResultSlot.Value("JOB"), prepared.result());
    }

    @Test
    void refusesBadRequestsAndRecordsFailedOperation() {
        String refused = run(new TestJobs.Events(), context -> context.call(upper, null)).failure().orElseThrow().message();
        assertTrue(refused.contains("null"), refused);
        // The raw cast drops the declared String request type at compile time so that an Integer
        // can be passed; the runtime check must then fail with a message naming java.lang.String.
        @SuppressWarnings({"unchecked", "rawtypes"})
        OperationType<Object, String> loose = (OperationType) upper;
        String mistyped = run(new TestJobs.Events(), context -> context.call(loose, 1)).failure().orElseThrow().message();
        assertTrue(mistyped.contains(String.class.getName()), mistyped);

        OperationType<String, String> broken = TestJobs.operation("broken", String.class, request -> {
            throw new IllegalStateException("operation broke");
        });
        TaskOutcome failed = run(new TestJobs.Events(), context -> context.call(broken, "abc"));
        // A throwing operation fails both the task and its recorded invocation, and the task
        // failure keeps the operation's own message.
        assertEquals(TaskStatus.FAILED, failed.status());
        assertEquals("operation broke", failed.failure().orElseThrow().message());
        assertEquals(TaskStatus.FAILED, failed.invocations().get(0).status());
    }
}
