/*
 * Builds an immutable job from task registrations and named cleanups. The constructor makes two
 * passes. The first maps every id to a ref and rejects duplicates. The second resolves each task's
 * dependsOn, after and finalizedBy links against that map, so a task may link to one registered
 * later. Tasks and cleanups take their positions as indexes and end up in unmodifiable list
 * copies.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.TaskRef;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A job: its tasks with links resolved to refs, and its cleanups. Each definition gets a new id.
 */
public final class JobDefinition {
    /**
     * A fresh random id per instance, so two definitions built from the same registrations still
     * get different ids.
     */
    private final UUID definitionId = UUID.randomUUID();
    private final List<Path> sourceFiles;
    private final List<TaskDefinition<?>> tasks;
    private final List<CleanupDefinition> cleanups;

    /**
     * Registration order gives the indexes: the list's for tasks, the map's iteration order for
     * cleanups (name to body).
     *
     * @throws IllegalArgumentException for a duplicate id, a link to an unknown id, or a ref link
     *             whose result type differs from the registered task's
     */
    public JobDefinition(List<Path> sourceFiles, List<TaskRegistration<?>> registrations,
            Map<String, CleanupDefinition.Body> cleanups) {
        this.sourceFiles = List.copyOf(sourceFiles);
        Map<String, TaskRef<?>> refs = new LinkedHashMap<>();
        for (TaskRegistration<?> registration : registrations) {
            // put returns the previous mapping, so a non-null return means the id was already
            // taken. For example, two registrations with id "extract" throw here before any task
            // is defined.
            if (refs.put(registration.id(), ref(registration)) != null) {
                throw new IllegalArgumentException("duplicate task id " + registration.id());
            }
        }
        List<TaskDefinition<?>> defined = new ArrayList<>();
        for (TaskRegistration<?> registration : registrations) {
            // defined.size() is read before the add, so each task's index equals its position in
            // registrations: the first gets 0, the second 1.
            defined.add(define(registration, defined.size(), refs));
        }
        List<CleanupDefinition> ordered = new ArrayList<>();
        // ordered.size() is read before each add, so cleanups are numbered in the map's iteration
        // order. With a LinkedHashMap holding "first" and then "second", they get 0 and 1.
        cleanups.forEach((name, body) -> ordered.add(new CleanupDefinition(ordered.size(), name, body)));
        this.tasks = List.copyOf(defined);
        this.cleanups = List.copyOf(ordered);
    }

    private static <R> TaskRef<R> ref(TaskRegistration<R> registration) {
        return new TaskRef<>(registration.id(), registration.resultType());
    }

    /**
     * The task's own ref is built again from the registration rather than taken from the refs map.
     * Every link list is resolved against the full map.
     */
    private static <R> TaskDefinition<R> define(TaskRegistration<R> registration, int index, Map<String, TaskRef<?>> refs) {
        String id = registration.id();
        return new TaskDefinition<>(ref(registration), index, registration.description(),
                resolve(id, registration.dependsOn(), refs), resolve(id, registration.after(), refs),
                resolve(id, registration.finalizedBy(), refs), registration.condition(), registration.timeout(),
                registration.body(), registration.operation(), registration.source());
    }

    /**
     * Links are resolved in declaration order to the registered ref, so a link given by id alone
     * still ends up carrying the registered result type. The owner is used only to name the
     * linking task in error messages.
     */
    private static List<TaskRef<?>> resolve(String owner, List<TaskLink> links, Map<String, TaskRef<?>> refs) {
        List<TaskRef<?>> resolved = new ArrayList<>();
        for (TaskLink link : links) {
            TaskRef<?> ref = refs.get(link.id());
            if (ref == null) {
                throw new IllegalArgumentException("task " + owner + " links to unknown task " + link.id());
            }
            // A link made by id alone has a null ref and skips this check. Only a link built from
            // a ref must equal the registered ref.
            if (link.ref() != null && !link.ref().equals(ref)) {
                throw new IllegalArgumentException("task " + owner + " links to " + link.id() + " as "
                        + link.ref().resultType().getName() + ", but its result type is " + ref.resultType().getName());
            }
            resolved.add(ref);
        }
        return resolved;
    }

    public UUID definitionId() {
        return definitionId;
    }

    public List<Path> sourceFiles() {
        return sourceFiles;
    }

    public List<TaskDefinition<?>> tasks() {
        return tasks;
    }

    public List<CleanupDefinition> cleanups() {
        return cleanups;
    }
}
