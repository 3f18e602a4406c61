/*
 * Describes a task as the user registers it, before resolution. Links are TaskLinks built from
 * ids, TaskRefs or given directly, and the result type is a Class. The compact constructor checks
 * id and result type, fills in description and source defaults, and freezes the link lists.
 * Builder gathers the same fields step by step, and build hands them to the canonical constructor,
 * so every check runs at build time.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.TaskRef;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public record TaskRegistration<R>(
        String id,
        Class<R> resultType,
        String description,
        List<TaskLink> dependsOn,
        List<TaskLink> after,
        List<TaskLink> finalizedBy,
        TaskCondition condition,
        Duration timeout,
        TaskBody<R> body,
        OperationType<?, R> operation,
        SourceLocation source
) {
    public TaskRegistration(
            String id,
            Class<R> resultType,
            String description,
            List<TaskLink> dependsOn,
            List<TaskLink> after,
            TaskCondition condition,
            Duration timeout,
            TaskBody<R> body,
            OperationType<?, R> operation,
            SourceLocation source
    ) {
        // Tasks registered without finalizers get an empty finalizedBy list.
        this(id, resultType, description, dependsOn, after, List.of(), condition, timeout, body, operation, source);
    }

    public TaskRegistration {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("id must not be blank");
        Objects.requireNonNull(resultType, "resultType");
        // A null or blank description falls back to the id. For example, id "compile" with no
        // description gets the description "compile".
        description = description == null || description.isBlank() ? id : description;
        // List.copyOf throws on a null list or null element, and the copies are unmodifiable.
        dependsOn = List.copyOf(dependsOn);
        after = List.copyOf(after);
        finalizedBy = List.copyOf(finalizedBy);
        // The body is required, while condition and operation may be null.
        Objects.requireNonNull(body, "body");
        source = source == null ? SourceLocation.unknown() : source;
        // A timeout of zero or less is rejected, for example Duration.ZERO; null is allowed and
        // means no timeout.
        if (timeout != null && (timeout.isZero() || timeout.isNegative())) {
            throw new IllegalArgumentException("timeout must be positive");
        }
    }

    public static <R> Builder<R> builder(String id, Class<R> resultType) {
        return new Builder<>(id, resultType);
    }

    /**
     * The builder is mutable and can be reused. Each build copies the current lists, so later
     * builder calls do not change a registration already built.
     */
    public static final class Builder<R> {
        private final String id;
        private final Class<R> resultType;
        private String description;
        private final List<TaskLink> dependsOn = new ArrayList<>();
        private final List<TaskLink> after = new ArrayList<>();
        private final List<TaskLink> finalizedBy = new ArrayList<>();
        private TaskCondition condition;
        private Duration timeout;
        private TaskBody<R> body;
        private OperationType<?, R> operation;
        /**
         * A source set to null through source(null) still ends up as unknown, because the
         * constructor replaces null.
         */
        private SourceLocation source = SourceLocation.unknown();

        /**
         * id and resultType are not checked until build is called.
         */
        public Builder(String id, Class<R> resultType) {
            this.id = id;
            this.resultType = resultType;
        }

        public Builder<R> description(String value) {
            this.description = value;
            return this;
        }

        public Builder<R> dependsOn(String... taskIds) {
            // Each id is wrapped with TaskLink.named. Repeated calls append, and duplicates are
            // kept.
            for (String taskId : taskIds) dependsOn.add(TaskLink.named(taskId));
            return this;
        }

        public Builder<R> dependsOn(TaskRef<?>... refs) {
            for (TaskRef<?> ref : refs) dependsOn.add(TaskLink.of(ref));
            return this;
        }

        public Builder<R> dependsOn(TaskLink... links) {
            // List.of throws on a null array or a null element, so a null link fails at once here.
            dependsOn.addAll(List.of(links));
            return this;
        }

        public Builder<R> dependsOn(List<TaskLink> links) {
            // A null list throws here; null elements in the list pass, but build then fails in
            // List.copyOf.
            dependsOn.addAll(links);
            return this;
        }

        public Builder<R> after(String... taskIds) {
            for (String taskId : taskIds) after.add(TaskLink.named(taskId));
            return this;
        }

        public Builder<R> after(TaskRef<?>... refs) {
            for (TaskRef<?> ref : refs) after.add(TaskLink.of(ref));
            return this;
        }

        public Builder<R> after(TaskLink... links) {
            after.addAll(List.of(links));
            return this;
        }

        public Builder<R> after(List<TaskLink> links) {
            after.addAll(links);
            return this;
        }

        public Builder<R> finalizedBy(String... taskIds) {
            for (String taskId : taskIds) finalizedBy.add(TaskLink.named(taskId));
            return this;
        }

        public Builder<R> finalizedBy(TaskRef<?>... refs) {
            for (TaskRef<?> ref : refs) finalizedBy.add(TaskLink.of(ref));
            return this;
        }

        public Builder<R> finalizedBy(TaskLink... links) {
            finalizedBy.addAll(List.of(links));
            return this;
        }

        public Builder<R> finalizedBy(List<TaskLink> links) {
            finalizedBy.addAll(links);
            return this;
        }

        public Builder<R> when(TaskCondition condition) {
            // Only the last condition set is kept; an earlier one is replaced.
            this.condition = condition;
            return this;
        }

        public Builder<R> timeout(Duration value) {
            this.timeout = value;
            return this;
        }

        public Builder<R> body(TaskBody<R> value) {
            this.body = value;
            return this;
        }

        public Builder<R> operation(OperationType<?, R> value) {
            this.operation = value;
            return this;
        }

        public Builder<R> source(SourceLocation value) {
            this.source = value;
            return this;
        }

        public TaskRegistration<R> build() {
            // All checks run here, so an unset body or a blank id fails at build, not when the
            // setters are called.
            return new TaskRegistration<>(id, resultType, description, dependsOn, after, finalizedBy, condition, timeout, body, operation, source);
        }
    }
}
