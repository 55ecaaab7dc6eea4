// Stand-in for an engine helper the reminder receiver calls before it builds its channel; the
// engine is not rebuilt here and there is nothing to prepare.
package io.flutter.plugin.editing;

public final class k_2 {
    private k_2() {
    }

    public static void l() {
    }
}
