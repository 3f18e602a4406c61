/*
 * Joins the run-wide control with the budget that one task runs under. create picks two controls:
 * a normal task checks the run's own control and budget. A completion task checks a fresh
 * RunControl and draws on the run's completion budget. The check methods delegate to the effective
 * control. On cancellation they record the reason, also on the run control when the two differ,
 * and then rethrow.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.CancelReason;
import ch.so.agi.gretl.runtime.api.TaskCancelledException;
import ch.so.agi.gretl.runtime.api.TimeBudget;

import java.time.Duration;
import java.util.Optional;

final class TaskExecutionControl {
    private final RunControl run;
    private final RunControl effective;
    private final TimeBudget budget;
    private final boolean finalizersPresent;

    static TaskExecutionControl create(RunEnvironment environment, TaskDefinition<?> task, boolean completion) {
        RunControl run = environment.control();
        // For completion the effective control is a new RunControl on the same monotonic clock, so
        // its cancellation state is separate from the run's.
        RunControl effective = completion ? new RunControl(environment.monotonicClock(), Optional.empty()) : run;
        TimeBudget parent = completion ? run.completionBudget() : run;
        TimeBudget budget = parent;
        // Without a task timeout the task simply uses the parent budget.
        if (task.timeout() != null) {
            TimeBudget local = effective.childBudget(task.timeout());
            // Bounded by both the parent budget and the task's own timeout, whichever is tighter.
            budget = new TimeBudget() {
                @Override public Optional<Duration> remaining() {
                    Optional<Duration> parentRemaining = parent.remaining();
                    Optional<Duration> localRemaining = local.remaining();
                    if (parentRemaining.isEmpty()) return localRemaining;
                    if (localRemaining.isEmpty()) return parentRemaining;
                    // Example: parent has 5 s left and local 2 s, so 2 s is returned. On a tie the
                    // parent's value is returned. If one side is empty, the other side's value is
                    // returned as it is.
                    return Optional.of(parentRemaining.get().compareTo(localRemaining.get()) <= 0
                            ? parentRemaining.get() : localRemaining.get());
                }
                @Override public boolean expired() { return parent.expired() || local.expired(); }
            };
        }
        return new TaskExecutionControl(run, effective, budget,
                environment.plan().edges().stream().anyMatch(e -> e.type() == PlanEdge.EdgeType.FINALIZED_BY));
    }

    static TaskExecutionControl normal(RunControl run, TimeBudget budget) {
        // Here run and effective are the same object, and the finalizer flag is always false.
        return new TaskExecutionControl(run, run, budget, false);
    }

    private TaskExecutionControl(RunControl run, RunControl effective, TimeBudget budget, boolean finalizersPresent) {
        this.run = run;
        this.effective = effective;
        this.budget = budget;
        this.finalizersPresent = finalizersPresent;
    }

    TimeBudget budget() { return budget; }

    void checkBeforeWork() {
        try {
            effective.checkBeforeWork(budget);
        } catch (TaskCancelledException cancel) {
            // The cancel is recorded before it is rethrown, so the run control knows of it
            // whatever the caller does with the exception.
            observeCancel(cancel.reason());
            throw cancel;
        }
    }

    void checkCancellation() {
        try {
            effective.checkCancellation(budget);
        } catch (TaskCancelledException cancel) {
            observeCancel(cancel.reason());
            throw cancel;
        }
    }

    void observeCancel(CancelReason reason) {
        effective.observeCancel(reason);
        // With a separate completion control the run control is told as well, so the cancel is not
        // seen only inside the task's own control.
        if (effective != run) {
            run.observeCancel(reason);
        }
        // The returned budget is discarded; the call is made only for its effect on the run
        // control, and only when the plan has finalizers.
        if (finalizersPresent) run.completionBudget();
    }

    void requestFinish(String reason) {
        run.requestFinish(reason);
        // For a normal task run and effective are the same object, so the finish is requested on
        // it twice.
        effective.requestFinish(reason);
        if (finalizersPresent) run.completionBudget();
    }
    boolean interrupted() { return effective.interrupted(); }
    boolean cancellationObserved() { return effective.cancellationObserved(); }
    Optional<CancelReason> reason() {
        Optional<CancelReason> reason = effective.reason();
        // A reason held by the effective control wins. Otherwise an expired task budget is
        // reported as TIMEOUT, and only when neither holds is the result empty.
        return reason.isPresent() ? reason : budget.expired() ? Optional.of(CancelReason.TIMEOUT) : Optional.empty();
    }
    ControlSnapshot snapshot() {
        ControlSnapshot snapshot = effective.snapshot();
        // The snapshot's last field is replaced with this task's budget expiry, which also covers
        // a task timeout.
        return new ControlSnapshot(snapshot.cancellationReason(), snapshot.finishRequested(),
                snapshot.finishReason(), budget.expired());
    }
}
