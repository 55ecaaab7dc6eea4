package text;

import checks.NullSafeEquals;

/** Kotlin-style string helpers. */
public final class StringExtensions {
    private StringExtensions() {
    }

    /** The text without its leading and trailing white space. */
    public static CharSequence trim(String text) {
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(start, end);
    }

    public static boolean isBlank(String text) {
        return trim(text).length() == 0;
    }

    public static boolean isNullOrBlank(String text) {
        return text == null || isBlank(text);
    }

    public static boolean textEquals(String first, String second) {
        return NullSafeEquals.areEqual(first, second);
    }

    public static Long toLongOrNull(String text) {
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
