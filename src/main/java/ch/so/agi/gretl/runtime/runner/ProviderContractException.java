package ch.so.agi.gretl.runtime.runner;

/**
 * A task or operation broke the runner's contract; the code names the rule.
 */
public final class ProviderContractException extends RuntimeException {
    private final String code;

    public ProviderContractException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
