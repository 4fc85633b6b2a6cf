/*
 * Lookup helpers over fixed name tables. A name maps to its 1-based position, matched without
 * regard to case, and a value maps back to its name. Several int codes are compared or switched on
 * directly.
 */
package app.util;

/**
 * The SDKs keep their enums as ints: value = ordinal + 1, and 0 stands for none.
 * These helpers compare such values and turn them back into ordinals and names.
 */
public final class FlagUtil {

    /** Boolean logic of trigger groups: 1 OR, 2 AND, 3 AND in order (stops at the first unmet). */
    private static final String[] BOOLEAN_LOGIC = {"OR", "AND", "SEQUENCE"};
    /** Trigger operators, in the order Campaign.evaluateTriggers tests their ordinals. */
    private static final String[] OPERATORS = {"<=", ">=", "<", ">", "=="};
    /** Campaign button actions as CampaignButton codes them: 2 default, 3 url, 5 parameters. */
    private static final String[] BUTTON_ACTIONS = {"NONE", "DEFAULT", "URL", "STORE", "PARAMETERS"};
    /**
     * Dialog views coded by position: 1 default, 2 positive, 3 negative.
     */
    private static final String[] DIALOG_VIEWS = {"DEFAULT", "POSITIVE", "NEGATIVE"};

    private FlagUtil() {
    }

    /** True when both values name the same constant. */
    public static boolean same(int value, int other) {
        return value == other;
    }

    public static boolean hasFlag(int value, int other) {
        // Plain equality, not a bit test: each value is one constant, not a mask.
        return value == other;
    }

    public static boolean isEqual(int value, int other) {
        return value == other;
    }

    public static boolean matches(int value, int other) {
        return value == other;
    }

    public static boolean matchesStatus(int value, int other) {
        return value == other;
    }

    /** The ordinal of a value (value - 1). */
    public static int ordinal(int value) {
        // Example: value 3 gives 2, and value 0 (none) gives -1.
        return value - 1;
    }

    /** Logger levels 1 debug, 2 info, 3 warn, 4 error, 5 verbose as an index from 0. */
    public static int levelIndex(int level) {
        // Example: warn (3) gives index 2.
        return level - 1;
    }

    /** The stored API key status: 1 granted, 2 invalid, 3 disallowed, kept as 0, 1, 2. */
    public static int encode(int status) {
        // Example: invalid (2) is stored as 1.
        return status - 1;
    }

    /** The API key statuses, indexed by their stored value. */
    public static int[] apiKeyStatusValues() {
        // Index 0 gives 1 (granted), which undoes encode.
        return new int[]{1, 2, 3};
    }

    /** GDPR request types: 1 access to the data, 2 erasure. */
    public static String toParcelValue(int type) {
        // Any type other than 1, including 0, gives ERASE_DATA.
        return type == 1 ? "ACCESS_DATA" : "ERASE_DATA";
    }

    /** HTTP methods of the SDK requests: 1 GET, 2 POST with JSON, 3 POST with a file. */
    public static String methodName(int type) {
        // Both POST forms give POST; any type but 1 does.
        return type == 1 ? "GET" : "POST";
    }

    /** Push token types: 1 Firebase, 2 Huawei. */
    public static String nameOf(int type) {
        // Only 2 gives HMS; 0 and 1 both give FCM.
        return type == 2 ? "HMS" : "FCM";
    }

    public static int parseBooleanLogic(String name) {
        // Example: "and" gives 2, and "xor" gives 0.
        return indexOf(BOOLEAN_LOGIC, name);
    }

    public static int booleanLogicFromString(String name) {
        return indexOf(BOOLEAN_LOGIC, name);
    }

    public static String booleanLogicToString(int value) {
        return nameAt(BOOLEAN_LOGIC, value);
    }

    /** AND (and its ordered form) starts true, OR starts false. */
    public static boolean initialValue(int logic) {
        // Example: SEQUENCE (3) starts true, like AND (2).
        return logic != 1;
    }

    public static boolean combine(int logic, boolean result, boolean value) {
        // Only 1 uses OR; every other value, even 0, uses AND. Example: AND with true and false
        // gives false.
        return logic == 1 ? result || value : result && value;
    }

    public static int parseOperator(String name) {
        // Example: ">=" gives 2, and "==" gives 5.
        return indexOf(OPERATORS, name);
    }

    public static int operatorFromString(String name) {
        return indexOf(OPERATORS, name);
    }

    public static String operatorToString(int value) {
        return nameAt(OPERATORS, value);
    }

    public static String actionName(int action) {
        // Example: 3 gives URL, while 0 or 6 gives null.
        return nameAt(BUTTON_ACTIONS, action);
    }

    public static int actionValueOf(String name) {
        return indexOf(BUTTON_ACTIONS, name);
    }

    /** The popup button switch: a url button (3) opens its url (2), a default one (2) the store (3). */
    public static int parseAction(int action) {
        // Swaps 2 and 3. Every other action, including 5, gives 0.
        return action == 3 ? 2 : action == 2 ? 3 : 0;
    }

    public static int dialogViewValueOf(String name) {
        return indexOf(DIALOG_VIEWS, name);
    }

    public static String dialogViewName(int value) {
        return nameAt(DIALOG_VIEWS, value);
    }

    /** The value of a name, ignoring case; 0 for null or an unknown name. */
    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            // equalsIgnoreCase is false for a null argument, so a null name falls through to 0.
            if (names[i].equalsIgnoreCase(name)) {
                return i + 1;
            }
        }
        return 0;
    }

    private static String nameAt(String[] names, int value) {
        // An out-of-range value, including 0 for none, gives null. Example: 5 in OPERATORS gives
        // "==".
        return value > 0 && value <= names.length ? names[value - 1] : null;
    }
}
