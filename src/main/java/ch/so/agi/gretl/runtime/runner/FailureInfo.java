package ch.so.agi.gretl.runtime.runner;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * A failure as reported: type, message, the code of a contract failure, cause and suppressed
 * failures, and where in the job's source files it was raised.
 */
public record FailureInfo(
        String type,
        String message,
        Optional<String> code,
        Optional<FailureInfo> cause,
        List<FailureInfo> suppressed,
        SourceLocation source
) {
    private static final ThreadLocal<List<Path>> SOURCE_FILES = ThreadLocal.withInitial(List::of);

    public static FailureInfo from(Throwable failure) {
        return new FailureInfo(failure.getClass().getName(), Objects.toString(failure.getMessage(), ""),
                failure instanceof ProviderContractException contract ? Optional.of(contract.code()) : Optional.empty(),
                Optional.ofNullable(failure.getCause()).map(FailureInfo::from),
                Arrays.stream(failure.getSuppressed()).map(FailureInfo::from).toList(),
                locate(failure));
    }

    /**
     * The first stack frame that lies in one of the job's source files.
     */
    private static SourceLocation locate(Throwable failure) {
        for (StackTraceElement frame : failure.getStackTrace()) {
            for (Path file : SOURCE_FILES.get()) {
                if (file.getFileName().toString().equals(frame.getFileName())) {
                    return new SourceLocation(file.toString(), frame.getLineNumber());
                }
            }
        }
        return SourceLocation.unknown();
    }

    /**
     * Failures made while the supplier runs are located in the given files.
     */
    static <T> T withSourceFiles(List<Path> files, Supplier<T> supplier) {
        List<Path> previous = SOURCE_FILES.get();
        SOURCE_FILES.set(files);
        try {
            return supplier.get();
        } finally {
            SOURCE_FILES.set(previous);
        }
    }
}
