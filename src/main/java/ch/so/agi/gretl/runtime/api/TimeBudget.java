package ch.so.agi.gretl.runtime.api;

import java.time.Duration;
import java.util.Optional;

/**
 * Time left for some work. An empty remainder means the budget is unlimited.
 */
public interface TimeBudget {
    Optional<Duration> remaining();

    boolean expired();
}
