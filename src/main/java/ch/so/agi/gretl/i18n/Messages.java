package ch.so.agi.gretl.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Texts of the runtime, from the bundle {@code ch.so.agi.gretl.i18n.messages}.
 */
public final class Messages {
    private static final String BUNDLE = "ch.so.agi.gretl.i18n.messages";

    private Messages() {
    }

    /**
     * The key's pattern in the locale's bundle, with the arguments filled in.
     */
    public static String format(Locale locale, String key, Object... args) {
        String pattern = ResourceBundle.getBundle(BUNDLE, locale).getString(key);
        return new MessageFormat(pattern, locale).format(args);
    }
}
