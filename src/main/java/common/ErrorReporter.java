/*
 * Turns a message into a thrown IllegalStateException; report never returns normally.
 */
package common;

public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static void report(String message) {
        throw new IllegalStateException(message);
    }
}
