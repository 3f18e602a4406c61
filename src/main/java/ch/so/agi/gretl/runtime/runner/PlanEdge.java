package ch.so.agi.gretl.runtime.runner;

/**
 * A link between two selected tasks. A FINALIZED_BY edge goes from the owner to the finalizer, the
 * others from the declaring task.
 */
public record PlanEdge(String fromId, String toId, EdgeType type) {
    public enum EdgeType {
        DEPENDS_ON,
        AFTER,
        FINALIZED_BY
    }
}
