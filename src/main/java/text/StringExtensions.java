/*
 * Null-safe blank test: true for null, empty or whitespace-only text, for example " ".
 */
package text;

import kotlin.text.StringsKt;

/** Kotlin's isNullOrBlank, which Kotlin only inlines. */
public final class StringExtensions {
    private StringExtensions() {
    }

    public static boolean isNullOrBlank(String text) {
        return text == null || StringsKt.isBlank(text);
    }
}
