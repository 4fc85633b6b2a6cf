package app.util;

/**
 * The SDKs keep their enums as ints: value = ordinal + 1, and 0 stands for none.
 * These helpers compare such values and turn them back into ordinals and names.
 */
public final class FlagUtil {

    private FlagUtil() {
    }

    /** True when both values name the same constant. */
    public static boolean same(int value, int other) {
        return value == other;
    }

    /** The ordinal of a value (value - 1). */
    public static int ordinal(int value) {
        return value - 1;
    }
}
