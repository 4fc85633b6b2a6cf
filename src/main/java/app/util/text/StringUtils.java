/*
 * Static helpers that build strings by StringBuilder or concatenation, write them to the Android
 * log, run four SQL statements in order and compute a linear mapping. The helpers share no state.
 * Each works from its arguments alone, except appendPair, appendTriple and logFragment, which add
 * to the caller's builder.
 */
package app.util.text;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.fragment.app.Fragment;

public class StringUtils {

    /**
     * Computes (progress - start) * startLerp + rangeLerp, so startLerp is the slope and rangeLerp
     * the offset. For example, 0.75, 0.5, 2 and 10 give 10.5.
     */
    public static float lerp(float progress, float start, float startLerp, float rangeLerp) {
        return (progress - start) * startLerp + rangeLerp;
    }

    public static int lengthOffset(String value, int offset) {
        // String.valueOf turns null into the text "null", which counts as length 4. For example,
        // "abc" with offset 2 gives 5.
        return String.valueOf(value).length() + offset;
    }

    public static StringBuilder startBuilder(String text) {
        return new StringBuilder().append(text);
    }

    public static StringBuilder concatBuilder(String first, String second) {
        return new StringBuilder().append(first).append(second);
    }

    /**
     * size only sets the builder's initial capacity, and the text may grow past it.
     */
    public static String buildString(int size, String prefix, int value) {
        return new StringBuilder(size).append(prefix).append(value).toString();
    }

    public static void logWarning(int size, String first, String second, String tag) {
        Log.w(tag, new StringBuilder(size).append(first).append(second).toString());
    }

    public static void logWarningParts(int size, String first, String second, String third, String tag) {
        Log.w(tag, new StringBuilder(size).append(first).append(second).append(third).toString());
    }

    public static void execAll(SQLiteDatabase database, String first, String second, String third, String fourth) {
        // Statements run in argument order. If execSQL throws, later ones are skipped, while
        // earlier ones stay applied unless an enclosing transaction is rolled back.
        database.execSQL(first);
        database.execSQL(second);
        database.execSQL(third);
        database.execSQL(fourth);
    }

    public static void logFragment(StringBuilder messageBuilder, Fragment fragment, String tag) {
        // The fragment's toString stays in the caller's builder after the log call.
        messageBuilder.append(fragment);
        Log.d(tag, messageBuilder.toString());
    }

    public static String concatInt(String text, int number) {
        return text + number;
    }

    public static String concatFragment(String prefix, Fragment fragment, String suffix) {
        return prefix + fragment + suffix;
    }

    public static String concatPair(String first, String second) {
        return first + second;
    }

    public static String concatTriple(String first, String second, String third) {
        return first + second + third;
    }

    /**
     * The caller's builder is changed, and the returned string holds its earlier content followed
     * by first and second.
     */
    public static String appendPair(StringBuilder messageBuilder, String first, String second) {
        messageBuilder.append(first);
        messageBuilder.append(second);
        return messageBuilder.toString();
    }

    public static String appendTriple(StringBuilder messageBuilder, String first, String second, String third) {
        messageBuilder.append(first);
        messageBuilder.append(second);
        messageBuilder.append(third);
        return messageBuilder.toString();
    }
}
