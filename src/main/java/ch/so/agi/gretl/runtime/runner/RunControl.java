package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.CancelReason;
import ch.so.agi.gretl.runtime.api.TaskCancelledException;
import ch.so.agi.gretl.runtime.api.TimeBudget;

import java.time.Duration;
import java.util.Optional;

/**
 * Cancellation, finish requests and time of a run, or of one completion task. It is itself the
 * budget that its timeout sets, counted from its creation.
 */
final class RunControl implements TimeBudget {
    private final MonotonicClock clock;
    private final TimeBudget budget;
    private final Optional<Duration> completionTimeout;
    private TimeBudget completionBudget;
    private CancelReason reason;
    private boolean interrupted;
    private String finishReason;

    RunControl(MonotonicClock clock, Optional<Duration> timeout) {
        this(clock, timeout, Optional.empty());
    }

    RunControl(MonotonicClock clock, Optional<Duration> timeout, Optional<Duration> completionTimeout) {
        this.clock = clock;
        this.budget = new Deadline(clock, clock.ticks(), timeout);
        this.completionTimeout = completionTimeout;
    }

    @Override
    public Optional<Duration> remaining() {
        return budget.remaining();
    }

    @Override
    public boolean expired() {
        return budget.expired();
    }

    /**
     * A budget of the given length that starts now.
     */
    TimeBudget childBudget(Duration limit) {
        return new Deadline(clock, clock.ticks(), Optional.of(limit));
    }

    /**
     * The finalization budget. It starts on the first call, and every later call gives the same
     * budget.
     */
    TimeBudget completionBudget() {
        if (completionBudget == null) completionBudget = new Deadline(clock, clock.ticks(), completionTimeout);
        return completionBudget;
    }

    /**
     * The first reason stays. An interrupt is remembered so that it can be restored.
     */
    void observeCancel(CancelReason reason) {
        if (this.reason == null) this.reason = reason;
        if (reason == CancelReason.INTERRUPTED) interrupted = true;
    }

    boolean cancellationObserved() {
        return reason != null;
    }

    Optional<CancelReason> reason() {
        return Optional.ofNullable(reason);
    }

    boolean interrupted() {
        return interrupted;
    }

    /**
     * Throws for an observed cancel, a pending thread interrupt (consumed and observed) or an
     * expired budget.
     */
    void checkCancellation(TimeBudget budget) {
        if (reason != null) throw new TaskCancelledException(reason);
        if (Thread.interrupted()) {
            observeCancel(CancelReason.INTERRUPTED);
            throw new TaskCancelledException(CancelReason.INTERRUPTED);
        }
        if (budget.expired()) throw new TaskCancelledException(CancelReason.TIMEOUT);
    }

    /**
     * A requested finish stops new work before any cancellation is checked.
     */
    void checkBeforeWork(TimeBudget budget) {
        if (finishReason != null) throw new FinishSignal(finishReason);
        checkCancellation(budget);
    }

    /**
     * Checks against this control's own budget and observes what it finds.
     */
    void throwIfCancellationRequested() {
        try {
            checkCancellation(this);
        } catch (TaskCancelledException cancel) {
            observeCancel(cancel.reason());
            throw cancel;
        }
    }

    /**
     * The first reason stays.
     */
    void requestFinish(String reason) {
        if (finishReason == null) finishReason = reason;
    }

    boolean isFinishRequested() {
        return finishReason != null;
    }

    Optional<String> finishReason() {
        return Optional.ofNullable(finishReason);
    }

    ControlSnapshot snapshot() {
        return new ControlSnapshot(reason(), isFinishRequested(), finishReason(), expired());
    }

    /**
     * A limit counted from a start tick; no limit never expires.
     */
    private record Deadline(MonotonicClock clock, long startTicks, Optional<Duration> limit) implements TimeBudget {
        @Override
        public Optional<Duration> remaining() {
            return limit.map(value -> {
                Duration left = value.minusNanos(clock.ticks() - startTicks);
                return left.isNegative() ? Duration.ZERO : left;
            });
        }

        @Override
        public boolean expired() {
            return remaining().map(Duration::isZero).orElse(false);
        }
    }
}
