package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.CancelReason;

import java.util.Optional;

/**
 * The state of a control at one moment.
 */
record ControlSnapshot(
        Optional<CancelReason> cancellationReason,
        boolean finishRequested,
        Optional<String> finishReason,
        boolean expired
) {
}
