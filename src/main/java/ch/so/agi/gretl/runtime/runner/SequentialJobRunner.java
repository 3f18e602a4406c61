/*
 * Runs a job's selected tasks one at a time on the calling thread and folds every result into one
 * JobOutcome. `run` checks that the plan matches the definition, then `execute` opens and prepares
 * a run workspace and builds a run environment, result store, operation invoker and failure
 * arbiter that all tasks share. A loop asks TaskSchedule for one decision at a time: Execute runs
 * a task through `executeTask` and `completeTask`, NotRun records a skipped start, and Done runs
 * cleanups in reverse registration order, derives the run status, applies workspace retention and
 * emits the finished event. Run-level flags and the primary and secondary failure lists are shared
 * by all iterations, and the schedule is told about a task only after its outcome is stored.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.language.TaskSchedule;
import ch.so.agi.gretl.runtime.api.CancelReason;
import ch.so.agi.gretl.runtime.api.ExecutionIdentity;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.api.TaskCancelledException;
import ch.so.agi.gretl.runtime.api.TaskRef;
import ch.so.agi.gretl.runtime.api.TimeBudget;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Serial job coordinator.
 *
 * <p>The runner walks the selected tasks in the order decided by
 * {@link TaskSchedule}, supplies each task with a fresh task context, stores
 * every result, runs the registered cleanups, and combines all body,
 * condition, cleanup, and control-flow outcomes into one run status.
 *
 * <p>Execution is always serial.
 */
public final class SequentialJobRunner {

    /**
     * Runs the selected work of {@code plan} and its cleanups and returns the
     * combined outcome.
     *
     * @throws IllegalArgumentException if the plan belongs to another definition
     */
    public JobOutcome run(JobDefinition definition, ExecutionPlan plan, RunInput input) {
        // Every argument is required; a null fails here with a NullPointerException that names the
        // argument, before any workspace exists.
        Objects.requireNonNull(definition, "definition");
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(input, "input");
        // Plan and definition are matched only by definitionId equality, and a mismatch is
        // rejected before any workspace is opened or any event is emitted.
        if (!definition.definitionId().equals(plan.definitionId())) {
            throw new IllegalArgumentException("execution plan belongs to another definition");
        }
        // Failures are reported against the definition's source files.
        return FailureInfo.withSourceFiles(
                definition.sourceFiles(),
                () -> execute(definition, plan, input));
    }

    /**
     * Coordinates the whole sequential run.
     */
    private JobOutcome execute(JobDefinition definition, ExecutionPlan plan, RunInput input) {
        // The workspace manager is rooted at the input's work root, and openRun creates the
        // per-run workspace; if that fails, no environment or event sink scope exists yet, so the
        // failure is only wrapped in RunStartException.
        WorkspaceManager workspaceManager = new WorkspaceManager(input.workRoot());
        final WorkspaceManager.Workspace workspace;
        try {
            workspace = workspaceManager.openRun(input.runId());
        } catch (IOException | SecurityException exception) {
            throw new RunStartException(exception);
        }
        final Path jobWorkRoot;
        try {
            // prepareWorkspace gets the run root and returns the job work root that the run
            // environment uses; any IOException or runtime failure here aborts the run before a
            // task is scheduled.
            jobWorkRoot = input.prepareWorkspace(workspace.runRoot());
        } catch (IOException | RuntimeException exception) {
            try {
                // The partly prepared workspace goes to retention as FAILED with KeepWork.NEVER,
                // not with the input's own keepWork setting.
                workspaceManager.applyRetention(
                        workspace, RunStatus.FAILED, KeepWork.NEVER);
            } catch (IOException | RuntimeException cleanupFailure) {
                // The retention failure is attached as suppressed, so the preparation failure
                // stays the cause of the RunStartException thrown below.
                exception.addSuppressed(cleanupFailure);
                // The run environment does not exist yet, so the failed
                // retention is reported directly to the input's event sink.
                input.eventSink().emit(new RunEvent(
                        "gretl.workspace.retention_failed",
                        "",
                        input.clock().instant(),
                        LogLevel.WARN,
                        Optional.of(input.runId()),
                        Optional.of(input.jobName()),
                        Optional.empty(),
                        Optional.empty(),
                        Optional.empty(),
                        "setup",
                        RunStatus.FAILED.name(),
                        0L,
                        Map.of("workspace.path", workspace.runRoot().toString()),
                        Optional.of(FailureInfo.from(cleanupFailure))));
            }
            // The original preparation failure, carrying any suppressed retention failure, ends
            // the run as a start failure.
            throw new RunStartException(exception);
        }
        RunEnvironment environment = new RunEnvironment(
                input, definition, plan, workspace, jobWorkRoot);
        // The store collects the start, completion and invocations of each task and later supplies
        // the outcome list for the JobOutcome.
        ResultStore store = new ResultStore(definition, plan);
        OperationInvoker invoker = new OperationInvoker(environment);
        // One arbiter resolves the completion of every task in this run.
        FailureArbiter failureArbiter = new FailureArbiter();

        // An identity with both arguments null is the run-level identity used for run and cleanup
        // events.
        ExecutionIdentity runIdentity = environment.identity(null, null);
        // The run scope is closed by try-with-resources whether execute returns or throws.
        try (RunEventSink.Scope ignored = environment.openScope(runIdentity, Optional.empty())) {
            Instant started = environment.now();
            // Monotonic ticks measure the run duration, while the wall-clock instant only stamps
            // the start and finish times.
            long startedTicks = environment.monotonicClock().ticks();
            environment.emit("gretl.run.started", LogLevel.INFO, runIdentity, Optional.empty(),
                    "run", null, 0, Map.of("targets", String.join(",", plan.requestedTargets())),
                    Optional.empty());

            // primary holds the failure that first made the run FAILED, and later failures, or
            // failures after a cancellation, go to secondary. failed, cancelled and
            // normalFinishRequested only ever change from false to true inside the loop.
            FailureInfo primary = null;
            List<FailureInfo> secondary = new ArrayList<>();
            boolean failed = false;
            boolean cancelled = false;
            boolean normalFinishRequested = false;
            String normalFinishReason = null;
            // The schedule decides order, dependencies and demand, and the runner only reports
            // starts and terminal states back to it.
            TaskSchedule taskSchedule = new TaskSchedule(plan.selection());

            // The completion budget only limits finalization when the plan
            // has finalizer edges.
            boolean finalizersRequired = plan.edges().stream().anyMatch(edge -> edge.type()
                    == PlanEdge.EdgeType.FINALIZED_BY);
            // Scheduler decisions carry only task ids, so this map resolves them to definitions
            // while keeping plan order.
            LinkedHashMap<String, TaskDefinition<?>> tasksById = new LinkedHashMap<>();
            plan.selectedTasks().forEach(task -> tasksById.put(task.id(), task));

            // Roles each task actually started with, reported in the
            // finalization summary.
            LinkedHashMap<String, List<String>> executedRoles = new LinkedHashMap<>();

            // Interrupts consumed while the run goes on are restored once the
            // loop ends.
            boolean preserveInterrupt = false;
            try {
                // Each iteration first re-reads cancellation and finish requests from the run
                // control, then takes exactly one decision from the schedule. The loop is left
                // only by the return in the Done branch or by an escaping exception.
                while (true) {
                    try {
                        // The cancellation exception is used as a query here; it only sets the
                        // cancelled flag and is not recorded as a failure.
                        environment.control().throwIfCancellationRequested();
                    } catch (TaskCancelledException cancellation) {
                        cancelled = true;
                    }
                    if (environment.control().isFinishRequested()) {
                        normalFinishRequested = true;
                        // If the control gives no reason, the run reports JOB_FINISHED. The reason
                        // is re-read on every iteration while a finish is requested.
                        normalFinishReason = environment.control().finishReason()
                                .orElse("JOB_FINISHED");
                    }
                    if (failed || cancelled || normalFinishRequested) {
                        // Once the run failed, was cancelled or finished, no
                        // further normal work starts.
                        taskSchedule.stopNormalWork(failed
                                ? "FAIL_FAST"
                                : cancelled
                                        ? "CANCELLED_BEFORE_START"
                                        : "JOB_FINISHED");
                    }
                    // The completion budget is checked only once the run is cancelled or finishing
                    // and finalizers exist. Expiry is recorded as a TIMEOUT cancellation, which
                    // also turns a normal finish into a cancelled run.
                    if (finalizersRequired
                            && (cancelled || normalFinishRequested)
                            && environment.control().completionBudget().expired()) {
                        environment.control().observeCancel(CancelReason.TIMEOUT);
                        cancelled = true;
                        // The completion budget is used up; remaining
                        // finalization work is not started.
                        taskSchedule.stopCompletionWork("FINALIZATION_BUDGET_EXHAUSTED");
                    }
                    // The flag accumulates with or-assignment, so one observed interrupt is enough
                    // for the finally block to interrupt the thread again.
                    preserveInterrupt |= environment.control().interrupted();
                    final TaskSchedule.Decision decision;
                    try {
                        // An IllegalStateException from next() means that no task can proceed.
                        decision = taskSchedule.next();
                    } catch (IllegalStateException blocked) {
                        // A blocked schedule is treated as a run failure and
                        // stops all remaining work instead of looping forever.
                        FailureInfo failure = FailureInfo.from(blocked);
                        // A blocked schedule becomes the primary failure only if the run had
                        // neither failed nor been cancelled; otherwise it is added as a secondary
                        // failure.
                        if (!failed && !cancelled) {
                            failed = true;
                            primary = failure;
                        } else {
                            secondary.add(failure);
                        }
                        taskSchedule.stopNormalWork("SCHEDULING_BLOCKED");
                        taskSchedule.stopCompletionWork("SCHEDULING_BLOCKED");
                        // After both stops, the loop asks the stopped schedule again instead of
                        // returning directly, so the normal Done path still runs cleanups and
                        // builds the outcome.
                        continue;
                    }
                    if (decision instanceof TaskSchedule.Done) {
                        // An interrupt still pending after the last task
                        // counts as cancellation.
                        if (Thread.currentThread().isInterrupted()) {
                            environment.control().observeCancel(CancelReason.INTERRUPTED);
                            cancelled = true;
                            preserveInterrupt |= Thread.interrupted();
                        }

                        // Cleanup failures only decide the status if the
                        // tasks would otherwise have succeeded.
                        CleanupResult cleanupResult = runCleanups(environment, workspace,
                                definition, finalizersRequired && (cancelled || normalFinishRequested));
                        // The last argument is the completion mode: only when finalizers exist
                        // and the run was cancelled or finished do cleanups report their own
                        // cancellations as run cancellation.
                        List<FailureInfo> cleanupFailures = cleanupResult.failures();
                        // This lets a cleanup cancellation make the status CANCELLED instead of
                        // FAILED when no task failure came first.
                        if (cleanupResult.cancellationFirst()) {
                            // A cancellation as the first cleanup failure
                            // makes the run cancelled.
                            cancelled = true;
                        }

                        final RunStatus status;
                        FailureInfo finalPrimary = null;
                        List<FailureInfo> finalSecondary = new ArrayList<>();
                        // Status precedence is failed, then cancelled, then cleanup failures, then
                        // finish requested, then success. For example, if all tasks succeeded and
                        // cleanups failed with A and B, the run is FAILED with primary A and
                        // secondary B followed by earlier secondary failures.
                        if (failed) {
                            status = RunStatus.FAILED;
                            finalPrimary = primary;
                            finalSecondary.addAll(secondary);
                            finalSecondary.addAll(cleanupFailures);
                        } else if (cancelled) {
                            // A cancelled run has no primary failure; task and cleanup failures
                            // are all reported as secondary.
                            status = RunStatus.CANCELLED;
                            finalSecondary.addAll(secondary);
                            finalSecondary.addAll(cleanupFailures);
                        } else if (!cleanupFailures.isEmpty()) {
                            status = RunStatus.FAILED;
                            finalPrimary = cleanupFailures.get(0);
                            finalSecondary.addAll(cleanupFailures.subList(1, cleanupFailures.size()));
                            finalSecondary.addAll(secondary);
                        } else if (normalFinishRequested) {
                            // A requested finish with no failure or cancellation ends as NO_DATA
                            // rather than SUCCEEDED.
                            status = RunStatus.NO_DATA;
                        } else {
                            status = RunStatus.SUCCEEDED;
                        }

                        Instant finished = environment.now();
                        long finishedTicks = environment.monotonicClock().ticks();
                        // Ticks are treated as nanoseconds; a difference of 2_500_000_000 ticks
                        // gives 2500 ms. A negative difference is clamped to zero.
                        long duration = Math.max(0, finishedTicks - startedTicks) / 1_000_000;
                        boolean retained = false;
                        try {
                            if (workspace != null) {
                                // Retention now uses the real status and the input's keepWork
                                // setting, and the returned flag says whether the workspace was
                                // kept.
                                retained = workspaceManager.applyRetention(workspace, status, input.keepWork());
                            }
                        } catch (IOException | SecurityException exception) {
                            // Because removal did not complete, the workspace is reported as
                            // retained.
                            retained = true;
                            // The status stays as it is; the leftover
                            // workspace is reported.
                            finalSecondary.add(FailureInfo.from(exception));
                            environment.emit("gretl.workspace.retention_failed", LogLevel.WARN,
                                    runIdentity, Optional.empty(), "run", status.name(), 0,
                                    Map.of("workspace.path", workspace.runRoot().toString()),
                                    Optional.of(FailureInfo.from(exception)));
                        }
                        // The event level follows runLevel, and cancel_reason is added only for a
                        // CANCELLED run. The event carries the primary failure, if there is one,
                        // and the exit code of the status.
                        environment.emit("gretl.run.finished", runLevel(status), runIdentity, Optional.empty(),
                                "run", status.name(), duration,
                                terminalAttributes(status == RunStatus.CANCELLED
                                        ? environment.control().snapshot().cancellationReason()
                                        : Optional.empty(),
                                        Map.of("exit_code", Integer.toString(status.exitCode()),
                                        "targets", String.join(",", plan.requestedTargets()))),
                                Optional.ofNullable(finalPrimary));
                        List<TaskOutcome> outcomes = store.outcomes();
                        LinkedHashMap<String, TaskFinalization> finalization = new LinkedHashMap<>();
                        // Each selected task gets a finalization summary: whether the schedule
                        // still sees normal demand for it, the owners named by FINALIZED_BY edges
                        // that point at it, the owners that actually activated it, and the roles
                        // it started with. A task that never started has an empty role list.
                        for (TaskDefinition<?> task : plan.selectedTasks()) {
                            List<String> staticOwners = plan.edges().stream()
                                    .filter(edge -> edge.type() == PlanEdge.EdgeType.FINALIZED_BY
                                            && edge.toId().equals(task.id()))
                                    .map(PlanEdge::fromId)
                                    .toList();
                            finalization.put(task.id(), new TaskFinalization(
                                    taskSchedule.normalDemand(task.id()),
                                    staticOwners,
                                    new ArrayList<>(taskSchedule.activatingOwners(task.id())),
                                    executedRoles.getOrDefault(task.id(), List.of())));
                        }
                        JobOutcome jobOutcome = new JobOutcome(input.runId(), definition.definitionId(),
                                input.jobName(), status,
                                status.exitCode(), plan.requestedTargets(), outcomes, environment.diagnostics(),
                                Optional.ofNullable(finalPrimary), finalSecondary, started, finished, duration,
                                normalFinishRequested, Optional.ofNullable(normalFinishReason), retained,
                                        status == RunStatus.CANCELLED
                                                ? environment.control().snapshot().cancellationReason()
                                                : Optional.empty(),
                                        finalization);
                        // The environment is closed before the return, and the run scope is then
                        // closed by try-with-resources.
                        environment.close();
                        return jobOutcome;
                    }
                    if (decision instanceof TaskSchedule.NotRun notRun) {
                        // Record the scheduler's NOT_RUN decision as the
                        // task's outcome.
                        TaskDefinition<?> notRunTask = tasksById.get(notRun.taskId());
                        // A NOT_RUN task is completed without store.start, because it never began;
                        // its outcome comes from this completion alone.
                        store.complete(notRunTask.ref(),
                                TaskCompletion.notRun(notRun.reason()),
                                environment.now(),
                                environment.monotonicClock().ticks());
                        emitTaskTerminal(environment, notRunTask, store.outcome(notRunTask.ref()));
                        // Tell the scheduler only after the outcome and the
                        // event are recorded.
                        taskSchedule.completed(notRunTask.id(), TaskSchedule.Terminal.NOT_RUN);
                        continue;
                    }
                    // Any decision other than Done or NotRun is cast to Execute. Another Decision
                    // type would throw ClassCastException, which the outer catch handles like any
                    // escaped exception.
                    String taskId = ((TaskSchedule.Execute) decision).taskId();
                    TaskDefinition<?> selected = tasksById.get(taskId);
                    // The flag is true once the run was cancelled or asked to finish, so the
                    // control knows whether this task starts during that phase.
                    TaskExecutionControl taskControl = TaskExecutionControl.create(
                            environment, selected, cancelled || normalFinishRequested);
                    // Roles reported on the task's start event.
                    ArrayList<String> executionRoles = new ArrayList<>();
                    // A task can hold several roles at once; for example, a task that is still
                    // normally demanded and was activated by an owner reports NORMAL,FINALIZER.
                    if (!taskSchedule.draining() && taskSchedule.normalDemand(taskId)) {
                        executionRoles.add("NORMAL");
                    }
                    if (!taskSchedule.activatingOwners(taskId).isEmpty()) {
                        executionRoles.add("FINALIZER");
                    }
                    if (!taskSchedule.demandingFinalizers(taskId).isEmpty()) {
                        executionRoles.add("FINALIZER_PREREQUISITE");
                    }
                    final TaskOutcome outcome;
                    try {
                        outcome = executeTask(selected, environment, workspace, store, invoker,
                                failureArbiter, taskControl,
                                Map.of("task.roles", String.join(",", executionRoles),
                                        "finalizer.active_owners",
                                        String.join(",", taskSchedule.activatingOwners(taskId))),
                                () -> {
                                    // The callback runs only after checkBeforeWork passed and
                                    // store.start ran, so the schedule and executedRoles record a
                                    // start only for tasks that really began.
                                    taskSchedule.started(taskId);
                                    executedRoles.put(taskId, List.copyOf(executionRoles));
                                });
                    } catch (FinishSignal normalFinish) {
                        // Finish was signalled before the task started; the
                        // next iteration re-evaluates the run state.
                        continue;
                    } catch (TaskCancelledException preStartCancellation) {
                        // Cancelled before the task started.
                        if (!cancelled && !normalFinishRequested) {
                            // The schedule is left untouched, and the next iteration re-reads the
                            // run control.
                            continue;
                        }
                        if (environment.control().completionBudget().expired()) {
                            // No completion budget is left for further
                            // finalization work.
                            taskSchedule.stopCompletionWork("FINALIZATION_BUDGET_EXHAUSTED");
                            // The task is not marked; stopping completion work lets the schedule
                            // settle the remaining tasks.
                            continue;
                        }
                        // Mark the task as not started, keeping whether a
                        // timeout caused it.
                        taskSchedule.preventStart(taskId,
                                preStartCancellation.reason() == CancelReason.TIMEOUT
                                        ? "TASK_TIMEOUT_BEFORE_START"
                                        : "CANCELLED_BEFORE_START");
                        continue;
                    }
                    // The terminal is looked up by the status name, so each status that reaches
                    // here needs a Terminal constant of the same name; otherwise
                    // IllegalArgumentException escapes to the outer catch.
                    taskSchedule.completed(taskId,
                            TaskSchedule.Terminal.valueOf(outcome.status().name()));
                    // An activation event is emitted for each declared finalizer whatever status
                    // the owner ended with, and the owner's status is carried on the event.
                    for (TaskRef<?> finalizer : selected.finalizedBy()) {
                        environment.emit("gretl.finalizer.activated", LogLevel.INFO,
                                environment.identity(taskId, null), Optional.empty(),
                                "task", outcome.status().name(), 0,
                                Map.of("finalizer.task", finalizer.id(),
                                        "finalizer.owner", taskId),
                                Optional.empty());
                    }
                    // A FAILED outcome must carry a failure; orElseThrow enforces this. The
                    // failure becomes primary only if it is the first failure and the run was not
                    // cancelled.
                    if (outcome.status() == TaskStatus.FAILED) {
                        if (!cancelled && !failed) {
                            failed = true;
                            primary = outcome.failure().orElseThrow();
                        } else {
                            secondary.add(outcome.failure().orElseThrow());
                        }
                    } else if (outcome.status() == TaskStatus.CANCELLED) {
                        // A cancelled task cancels the run; no further normal
                        // work starts, but cleanups still run.
                        cancelled = true;
                    }
                    // Secondary failures are collected from every executed outcome, including
                    // succeeded and skipped ones.
                    secondary.addAll(outcome.secondaryFailures());
                }
            } catch (RuntimeException | Error escaped) {
                // An exception leaving the loop still closes the environment and applies the
                // retention of a failed run; a retention failure is attached to it.
                environment.close();
                try {
                    workspaceManager.applyRetention(workspace, RunStatus.FAILED, input.keepWork());
                } catch (IOException | RuntimeException retentionFailure) {
                    escaped.addSuppressed(retentionFailure);
                }
                throw escaped;
            } finally {
                // The finally block also runs on the normal return, so an interrupt consumed
                // during the run, or one still held by the control, is set on the thread again.
                if (preserveInterrupt || environment.control().interrupted()) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Executes one selected task: condition, body and result type check,
     * followed by {@link #completeTask}.  Dependency and demand decisions have
     * already been made by {@link TaskSchedule}.
     */
    private TaskOutcome executeTask(
            TaskDefinition<?> task,
            RunEnvironment environment,
            WorkspaceManager.Workspace workspace,
            ResultStore store,
            OperationInvoker invoker,
            FailureArbiter failureArbiter,
            TaskExecutionControl taskControl,
            Map<String, String> extraStartAttributes,
            Runnable workStarted) {
        // Events emitted while this task runs are scoped to the task's identity.
        try (RunEventSink.Scope ignored = environment.openScope(environment.identity(task.id(), null), Optional.empty())) {
            Instant taskStarted = environment.now();
            long startedTicks = environment.monotonicClock().ticks();
            // Cancellation can arrive after the scheduler chose this task;
            // check it before the task is started.
            taskControl.checkBeforeWork();
            // Order matters: the store records the start, then the schedule and role map are told,
            // and only then is the started event emitted.
            store.start(task.ref(), taskStarted, startedTicks);
            workStarted.run();
            environment.emit("gretl.task.started", LogLevel.INFO,
                    environment.identity(task.id(), null),
                    Optional.ofNullable(task.operation() == null ? null : task.operation().id()),
                    "task", null, 0, taskAttributes(task, extraStartAttributes), Optional.empty());

            // If the task directory cannot be created, neither condition nor
            // body runs.
            Path taskDirectory;
            try {
                // The task directory is derived from the registration index. On failure, the
                // started task is completed as FAILED in phase task-setup, and no context or
                // resources exist yet that need closing.
                taskDirectory = workspace.taskDirectory(task.registrationIndex());
            } catch (IOException | SecurityException failure) {
                store.complete(task.ref(), new TaskCompletion(TaskStatus.FAILED,
                        ResultSlot.NoValue.INSTANCE, null, FailureInfo.from(failure), List.of(),
                        Optional.empty(), "task-setup"), environment.now(),
                        environment.monotonicClock().ticks());
                TaskOutcome outcome = store.outcome(task.ref());
                emitTaskTerminal(environment, task, outcome);
                return outcome;
            }
            TaskFrame frame = new TaskFrame(task, task.registrationIndex(), taskDirectory, taskControl);
            TaskContextImpl context = new TaskContextImpl(environment, task.ref(), frame,
                    taskDirectory, frame.closeStack(), taskControl.budget(), store, invoker);
            // The frame gets a back-reference to the context it holds, and both share the task
            // control and close stack.
            frame.context(context);

            // The condition receives the same task context as the body; an
            // exception it throws becomes the task failure.
            FailureArbiter.WorkCompletion work;
            try {
                // Checks before and after the condition make a cancellation that arrives around
                // the predicate stop the task before the body runs.
                context.checkExecution();
                // A null condition means the task always runs.
                boolean conditionMet = task.condition() == null
                        || task.condition().test(context);
                context.checkExecution();
                if (!conditionMet) {
                    // Skipping still goes through completeTask, so resources the condition opened
                    // are closed and a SKIPPED outcome is stored.
                    return completeTask(environment, task, frame, context,
                            new FailureArbiter.WorkCompletion.Skipped("PREDICATE_FALSE"),
                            store, failureArbiter);
                }
                Object result = task.body().execute(context);
                // Cancellation during the body must not turn into a
                // successful result.
                context.checkExecution();
                // A null result is accepted only when the task has no operation or declares Void;
                // for example, an operation task typed Integer that returns null fails with
                // NULL_TASK_RESULT.
                if (result == null && task.operation() != null
                        && task.resultType() != Void.class) {
                    work = new FailureArbiter.WorkCompletion.Failure(
                            new ProviderContractException("NULL_TASK_RESULT",
                                    Messages.format(environment.locale(),
                                            "runner.nullTaskResult", task.id(),
                                            task.resultType().getName())));
                } else if (result != null
                        && !task.resultType().isInstance(result)) {
                    work = new FailureArbiter.WorkCompletion.Failure(
                            new ProviderContractException("TASK_RESULT_TYPE_MISMATCH",
                                    Messages.format(environment.locale(),
                                            "runner.taskResultMismatch", task.id(),
                                            result.getClass().getName(),
                                            task.resultType().getName())));
                } else {
                    work = new FailureArbiter.WorkCompletion.Value(result);
                }
            } catch (FinishSignal signal) {
                // Finishing the job is control flow, not a failure.
                work = new FailureArbiter.WorkCompletion.Finished(signal.reason());
            } catch (TaskCancelledException cancellation) {
                taskControl.observeCancel(cancellation.reason());
                // A bare cancellation with no cause and no suppressed exceptions is recorded
                // without an exception; otherwise the exception is kept for its details.
                work = new FailureArbiter.WorkCompletion.Cancelled(
                        cancellation.getCause() == null && cancellation.getSuppressed().length == 0
                                ? null : cancellation);
            } catch (InterruptedException interrupted) {
                // The interrupt flag is set again so the task control can observe it; completeTask
                // clears it afterwards.
                Thread.currentThread().interrupt();
                taskControl.observeCancel(CancelReason.INTERRUPTED);
                work = new FailureArbiter.WorkCompletion.Cancelled(interrupted);
            } catch (Throwable throwable) {
                // Fatal JVM errors are rethrown rather than recorded as task
                // failures.
                FailureArbiter.rethrowFatal(throwable);
                // A failure thrown after a cancellation was observed counts as cancellation unless
                // the frame knows that the failure arose before the cancellation.
                work = taskControl.cancellationObserved() && !frame.failureBeforeCancellation(throwable)
                        ? new FailureArbiter.WorkCompletion.Cancelled(throwable)
                        : new FailureArbiter.WorkCompletion.Failure(throwable);
            }
            return completeTask(environment, task, frame, context, work, store, failureArbiter);
        }
    }

    /**
     * Closes the live task context, invokes the shared arbiter, makes control
     * contexts unusable, and persists one task outcome.  An interrupt raised
     * for the task is cleared so that later tasks and cleanups are not
     * affected by it.
     */
    private TaskOutcome completeTask(
            RunEnvironment environment,
            TaskDefinition<?> task,
            TaskFrame frame,
            TaskContextImpl context,
            FailureArbiter.WorkCompletion work,
            ResultStore store,
            FailureArbiter failureArbiter) {
        // Resources are closed before resolution, so close failures take part in deciding the
        // completion.
        List<Throwable> cleanup = context.closeResources();
        TaskCompletion completion = failureArbiter.resolve(
                work, frame.control().snapshot(), cleanup);
        // The context becomes unusable only after resolution, and it uses the completion's cancel
        // reason.
        context.markClosed(completion.cancelReason());
        // Clearing the flag keeps a task's interrupt from reaching later tasks and cleanups; the
        // run loop has already recorded it through the control.
        if (frame.control().interrupted()) {
            Thread.interrupted();
        }
        // Invocations are copied into the store before complete, so the stored outcome includes
        // them.
        for (InvocationOutcome invocation : frame.invocations()) {
            store.addInvocation(task.ref(), invocation);
        }
        store.complete(task.ref(), completion, environment.now(),
                environment.monotonicClock().ticks());
        TaskOutcome outcome = store.outcome(task.ref());
        emitTaskTerminal(environment, task, outcome);
        return outcome;
    }

    private static Map<String, String> taskAttributes(
            TaskDefinition<?> task, Map<String, String> extra) {
        // LinkedHashMap keeps the event-attribute order stable.
        LinkedHashMap<String, String> values = new LinkedHashMap<>(extra);
        values.put("task.description", task.description());
        return values;
    }

    private static void emitTaskTerminal(
            RunEnvironment environment, TaskDefinition<?> task, TaskOutcome outcome) {
        // Event name per task status; the switch is exhaustive over the
        // task statuses.
        String type = switch (outcome.status()) {
            case SUCCEEDED -> "gretl.task.finished";
            case SKIPPED -> "gretl.task.skipped";
            case FAILED -> "gretl.task.failed";
            case CANCELLED -> "gretl.task.cancelled";
            case NOT_RUN -> "gretl.task.not_run";
            // PENDING and RUNNING map to an unknown event so that the switch covers every status.
            case PENDING, RUNNING -> "gretl.task.unknown";
        };
        LogLevel level = switch (outcome.status()) {
            case FAILED -> LogLevel.ERROR;
            case CANCELLED -> LogLevel.WARN;
            default -> LogLevel.INFO;
        };
        // The reason attribute is only added when present.
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put("task.description", task.description());
        if (outcome.reason() != null) {
            attributes.put("reason", outcome.reason());
        }
        // The phase defaults to task unless the outcome names a failure phase such as task-setup,
        // and the outcome's cancel reason is added through terminalAttributes.
        environment.emit(type, level, environment.identity(task.id(), null),
                Optional.ofNullable(task.operation() == null ? null : task.operation().id()),
                outcome.failurePhase() == null ? "task" : outcome.failurePhase(),
                outcome.status().name(), outcome.durationMillis(),
                terminalAttributes(outcome.cancelReason(), attributes), outcome.failure());
    }

    /**
     * Result of cleanup body failures and close failures.
     *
     * @param failures cleanup failures in reporting order
     * @param cancellationFirst whether the first failing cleanup failed with a
     *            {@link TaskCancelledException} in completion mode
     */
    private record CleanupResult(
            List<FailureInfo> failures,
            boolean cancellationFirst) {}

    /**
     * Runs every cleanup, even after earlier ones fail, and collects failures in the order they
     * occur. All cleanups share the run's completion budget.
     */
    private CleanupResult runCleanups(RunEnvironment environment,
            WorkspaceManager.Workspace workspace,
            JobDefinition definition,
            boolean completionMode) {
        boolean cancellationFirst = false;
        List<FailureInfo> failures = new ArrayList<>();
        TimeBudget completionBudget = environment.control().completionBudget();

        List<CleanupDefinition> cleanups = definition.cleanups();
        // Cleanups run in reverse registration order, so the last one registered runs first.
        for (int index = cleanups.size() - 1; index >= 0; index--) {
            CleanupDefinition cleanup = cleanups.get(index);
            // The directory name pads the index to at least three digits: index 7 gives
            // cleanup-007 and 1234 gives cleanup-1234. The context also gets a supplier that asks
            // the workspace for the cleanup directory.
            Path cleanupDirectory = environment.input().workRoot()
                    .resolve(environment.runId().toString())
                    .resolve("cleanup-%03d".formatted(cleanup.registrationIndex()));
            CloseStack closes = new CloseStack();
            CleanupContextImpl cleanupContext = new CleanupContextImpl(environment, cleanupDirectory,
                    closes, completionBudget, cleanup.name(), () -> workspace.cleanupDirectory(cleanup.registrationIndex()));
            ExecutionIdentity identity = environment.identity(null, null);
            environment.emit("gretl.cleanup.started", LogLevel.INFO, identity, Optional.empty(),
                    "cleanup", null, 0, Map.of("cleanup.name", cleanup.name()), Optional.empty());
            Throwable primaryCleanupFailure = null;
            try {
                cleanupContext.checkExecution();
                cleanup.body().execute(cleanupContext);
                cleanupContext.checkExecution();
            } catch (Throwable throwable) {
                FailureArbiter.rethrowFatal(throwable);
                primaryCleanupFailure = throwable;
            }
            // Resources are closed even when the body failed, and the context is then marked
            // closed with no cancel reason.
            List<Throwable> closeFailures = cleanupContext.closeResources();
            cleanupContext.markClosed(Optional.empty());
            if (primaryCleanupFailure != null) {
                for (Throwable closeFailure : closeFailures) {
                    // The identity check matters because addSuppressed rejects self-suppression
                    // with an IllegalArgumentException.
                    if (closeFailure != primaryCleanupFailure) {
                        primaryCleanupFailure.addSuppressed(closeFailure);
                    }
                }
            } else if (!closeFailures.isEmpty()) {
                // With no body failure, the first close failure becomes primary; for example,
                // close failures X and Y give X with Y suppressed.
                primaryCleanupFailure = closeFailures.get(0);
                for (int closeIndex = 1; closeIndex < closeFailures.size(); closeIndex++) {
                    if (closeFailures.get(closeIndex) != primaryCleanupFailure) {
                        primaryCleanupFailure.addSuppressed(closeFailures.get(closeIndex));
                    }
                }
            }
            if (primaryCleanupFailure == null) {
                environment.emit("gretl.cleanup.finished", LogLevel.INFO, identity,
                        Optional.empty(), "cleanup", RunStatus.SUCCEEDED.name(), 0,
                        Map.of("cleanup.name", cleanup.name()), Optional.empty());
            } else {
                if (completionMode
                        && primaryCleanupFailure instanceof TaskCancelledException cancellation) {
                    environment.control().observeCancel(cancellation.reason());
                    // cancellationFirst is set only if no earlier cleanup failed. Because cleanups
                    // run in reverse order, first means first in execution order.
                    if (failures.isEmpty()) {
                        cancellationFirst = true;
                    }
                }
                FailureInfo primary = FailureInfo.from(primaryCleanupFailure);
                failures.add(primary);
                // Close failures are listed on their own as well as suppressed on the primary; a
                // body failure E with close failure X gives the list E, X.
                for (Throwable closeFailure : closeFailures) {
                    if (closeFailure != primaryCleanupFailure) {
                        failures.add(FailureInfo.from(closeFailure));
                    }
                }
                environment.emit("gretl.cleanup.failed", LogLevel.ERROR, identity,
                        Optional.empty(), "cleanup", RunStatus.FAILED.name(), 0,
                        Map.of("cleanup.name", cleanup.name()), Optional.of(primary));
            }
        }
        // The result list is an unmodifiable copy.
        return new CleanupResult(List.copyOf(failures), cancellationFirst);
    }

    static Map<String, String> terminalAttributes(
            Optional<CancelReason> reason, Map<String, String> attributes) {
        // Copying keeps the caller's map, which may be immutable, unchanged; cancel_reason uses
        // the enum name and replaces any existing key.
        Map<String, String> result = new LinkedHashMap<>(attributes);
        reason.ifPresent(value -> result.put("cancel_reason", value.name()));
        return result;
    }

    private static LogLevel runLevel(RunStatus status) {
        // The switch covers every RunStatus; NO_DATA logs at INFO like success.
        return switch (status) {
            case SUCCEEDED, NO_DATA -> LogLevel.INFO;
            case CANCELLED -> LogLevel.WARN;
            case FAILED -> LogLevel.ERROR;
        };
    }
}
