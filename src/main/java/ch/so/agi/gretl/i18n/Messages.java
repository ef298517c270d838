package ch.so.agi.gretl.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/** Resolves message keys from the bundle ch.so.agi.gretl.i18n.messages. */
public final class Messages {
    private Messages() { }

    /** The text of the key in the locale, formatted with the arguments. */
    public static String format(Locale locale, String key, Object... args) {
        String pattern = ResourceBundle.getBundle("ch.so.agi.gretl.i18n.messages", locale).getString(key);
        return new MessageFormat(pattern, locale).format(args);
    }
}
