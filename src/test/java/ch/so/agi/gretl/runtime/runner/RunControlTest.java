/*
 * Drives RunControl with a tick counter as its clock, so time moves only when the test sets it. It
 * checks that the first cancel reason and the first finish request win, and that the completion
 * budget starts when it is first asked for. It also checks that FailureArbiter keeps a close
 * failure beside the body failure.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.CancelReason;
import ch.so.agi.gretl.runtime.api.TaskCancelledException;
import ch.so.agi.gretl.runtime.api.TimeBudget;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RunControlTest {
    /**
     * Nanosecond ticks read by the control under test, starting at zero.
     */
    private final AtomicLong ticks = new AtomicLong();

    @Test
    void keepsFirstReasonsAndRemembersInterrupt() {
        RunControl control = new RunControl(ticks::get, Optional.empty());
        control.observeCancel(CancelReason.TIMEOUT);
        control.observeCancel(CancelReason.INTERRUPTED);
        control.requestFinish("first");
        control.requestFinish("second");
        // TIMEOUT was seen first, so it stays the reason, yet the later INTERRUPTED still sets the
        // interrupted flag; of the two finish requests only the first is kept.
        assertEquals(new ControlSnapshot(Optional.of(CancelReason.TIMEOUT), true, Optional.of("first"), false),
                control.snapshot());
        assertTrue(control.interrupted());
        // A pending finish request makes the check before work throw FinishSignal.
        assertThrows(FinishSignal.class, () -> control.checkBeforeWork(control));
    }

    @Test
    void startsCompletionBudgetOnFirstUse() {
        RunControl control = new RunControl(ticks::get, Optional.of(Duration.ofSeconds(1)), Optional.of(Duration.ofSeconds(1)));
        ticks.set(Duration.ofMillis(900).toNanos());
        TimeBudget completion = control.completionBudget();
        ticks.set(Duration.ofMillis(1500).toNanos());
        // Both limits are one second. At 1500 ms the run, counted from tick 0, is past its limit,
        // while the completion budget that started at 900 ms has used only 600 ms.
        assertTrue(control.expired());
        assertFalse(completion.expired());
        assertSame(completion, control.completionBudget());
        // The expired run surfaces here as a TIMEOUT cancellation, and reason reports TIMEOUT
        // afterwards.
        TaskCancelledException timeout = assertThrows(TaskCancelledException.class, control::throwIfCancellationRequested);
        assertEquals(CancelReason.TIMEOUT, timeout.reason());
        assertEquals(Optional.of(CancelReason.TIMEOUT), control.reason());
    }

    @Test
    void keepsCloseFailuresBesideTheTaskFailure() {
        ControlSnapshot snapshot = new ControlSnapshot(Optional.empty(), false, Optional.empty(), false);
        // The body exception becomes the primary failure, and the exception from closing is kept
        // as a secondary failure instead of replacing it.
        TaskCompletion failed = new FailureArbiter().resolve(new FailureArbiter.WorkCompletion.Failure(
                new IllegalStateException("body")), snapshot, List.of(new IllegalStateException("close")));
        assertEquals(TaskStatus.FAILED, failed.status());
        assertEquals("body", failed.failure().message());
        assertEquals("close", failed.secondaryFailures().get(0).message());
    }
}
