/*
 * Checks that a JobDefinition resolves plain and typed links into typed task references and
 * numbers tasks and cleanups in registration order. It also checks that unknown links, duplicate
 * ids, mismatched result types, blank ids and a zero timeout are refused with
 * IllegalArgumentException.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.TaskRef;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static ch.so.agi.gretl.runtime.runner.TestJobs.EXTRACT;
import static ch.so.agi.gretl.runtime.runner.TestJobs.TRANSFORM;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JobDefinitionTest {
    @Test
    void definesJobWithResolvedLinks() {
        Map<String, CleanupDefinition.Body> cleanups = new LinkedHashMap<>();
        cleanups.put("tidy", context -> { });
        // The cleanups map is a LinkedHashMap, so its insertion order is the order the cleanups
        // are numbered in; with one entry, tidy gets index 0.
        JobDefinition definition = new JobDefinition(List.of(), TestJobs.etl(context -> null), cleanups);

        List<TaskDefinition<?>> tasks = definition.tasks();
        assertEquals(List.of("extract", "transform", "load", "report"), tasks.stream().map(TaskDefinition::id).toList());
        assertEquals(List.of(0, 1, 2, 3), tasks.stream().map(TaskDefinition::registrationIndex).toList());
        // Transform registered its dependency by plain id, yet the resolved link equals EXTRACT,
        // which carries the String result type of extract.
        assertEquals(List.of(EXTRACT), tasks.get(1).dependsOn());
        assertEquals(List.of(TRANSFORM), tasks.get(2).dependsOn());
        assertEquals(List.of(new TaskRef<>("report", Void.class)), tasks.get(2).finalizedBy());
        // Load sets no description, so the expected description is its own id.
        assertEquals("load", tasks.get(2).description());
        assertEquals(0, definition.cleanups().get(0).registrationIndex());
        assertEquals("tidy", definition.cleanups().get(0).name());
    }

    @Test
    void refusesBadLinksAndRegistrations() {
        List<TaskRegistration<?>> unknown = new ArrayList<>(TestJobs.etl(context -> null));
        unknown.add(TaskRegistration.builder("late", Void.class).after("nope").body(context -> null).build());
        // The late task orders itself after an id that no task has, and the error message must
        // name that id.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> TestJobs.job(unknown));
        assertTrue(refused.getMessage().contains("nope"), refused.getMessage());

        List<TaskRegistration<?>> duplicate = new ArrayList<>(TestJobs.etl(context -> null));
        duplicate.add(TestJobs.task("extract", context -> "again"));
        assertThrows(IllegalArgumentException.class, () -> TestJobs.job(duplicate));

        List<TaskRegistration<?>> mistyped = List.of(TestJobs.task("extract", context -> "a"),
                TaskRegistration.builder("count", Integer.class).dependsOn(new TaskRef<>("extract", Integer.class))
                        .body(context -> 1).build());
        // Count asks for extract as an Integer result while extract is registered with String, so
        // the link is refused.
        assertThrows(IllegalArgumentException.class, () -> TestJobs.job(mistyped));

        // These two are refused by the builder itself, before any job is made: a blank id and a
        // zero timeout.
        assertThrows(IllegalArgumentException.class, () -> TestJobs.task(" ", context -> "a"));
        assertThrows(IllegalArgumentException.class, () -> TaskRegistration.builder("slow", String.class)
                .timeout(Duration.ZERO).body(context -> "a").build());
    }
}
