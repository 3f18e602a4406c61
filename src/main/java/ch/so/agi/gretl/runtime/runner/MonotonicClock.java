package ch.so.agi.gretl.runtime.runner;

/**
 * Ticks in nanoseconds that only move forward.
 */
@FunctionalInterface
public interface MonotonicClock {
    MonotonicClock SYSTEM = System::nanoTime;

    long ticks();
}
