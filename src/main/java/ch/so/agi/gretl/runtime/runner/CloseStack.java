package ch.so.agi.gretl.runtime.runner;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Resources to close when work ends, the last pushed first.
 */
final class CloseStack {
    private final Deque<AutoCloseable> resources = new ArrayDeque<>();

    void push(AutoCloseable resource) {
        resources.push(resource);
    }

    /**
     * Closes and forgets every resource, and returns the failures in closing order.
     */
    List<Throwable> closeAll() {
        List<Throwable> failures = new ArrayList<>();
        while (!resources.isEmpty()) {
            try {
                resources.pop().close();
            } catch (Exception failure) {
                failures.add(failure);
            }
        }
        return failures;
    }
}
