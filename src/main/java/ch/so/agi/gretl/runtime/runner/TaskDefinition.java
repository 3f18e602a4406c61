/*
 * Holds one task as resolved for a run: its links are TaskRefs, and it carries a registration
 * index. The compact constructor checks the fields and freezes the link lists. The shorter
 * constructor gives tasks without finalizers an empty finalizedBy list.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.TaskRef;

import java.time.Duration;
import java.util.List;
import java.util.Objects;

public record TaskDefinition<R>(
        TaskRef<R> ref,
        int registrationIndex,
        String description,
        List<TaskRef<?>> dependsOn,
        List<TaskRef<?>> after,
        List<TaskRef<?>> finalizedBy,
        TaskCondition condition,
        Duration timeout,
        TaskBody<R> body,
        OperationType<?, R> operation,
        SourceLocation source
) {
    public TaskDefinition(
            TaskRef<R> ref,
            int registrationIndex,
            String description,
            List<TaskRef<?>> dependsOn,
            List<TaskRef<?>> after,
            TaskCondition condition,
            Duration timeout,
            TaskBody<R> body,
            OperationType<?, R> operation,
            SourceLocation source
    ) {
        this(ref, registrationIndex, description, dependsOn, after, List.of(), condition, timeout, body, operation, source);
    }

    public TaskDefinition {
        Objects.requireNonNull(ref, "ref");
        // The index must be zero or more. Unlike TaskRegistration, a blank description is rejected
        // here, not replaced by the id.
        if (registrationIndex < 0) throw new IllegalArgumentException("registrationIndex must not be negative");
        if (description == null || description.isBlank()) throw new IllegalArgumentException("description must not be blank");
        // List.copyOf makes unmodifiable copies and throws on a null list or a null element, so
        // later changes to the caller's lists never reach the definition.
        dependsOn = List.copyOf(dependsOn);
        after = List.copyOf(after);
        finalizedBy = List.copyOf(finalizedBy);
        Objects.requireNonNull(body, "body");
        // condition, operation and timeout may stay null. A null timeout means the task gets no
        // local limit in TaskExecutionControl.create.
        source = source == null ? SourceLocation.unknown() : source;
        if (timeout != null && (timeout.isZero() || timeout.isNegative())) {
            throw new IllegalArgumentException("timeout must be positive");
        }
    }

    public String id() {
        return ref.id();
    }

    public Class<R> resultType() {
        return ref.resultType();
    }
}
