package ch.so.agi.gretl.runtime.runner;

/**
 * A line in a source file.
 */
public record SourceLocation(String file, int line) {
    private static final SourceLocation UNKNOWN = new SourceLocation("unknown", 0);

    public static SourceLocation unknown() {
        return UNKNOWN;
    }
}
