/*
 * Holds a fixed public array of nine integer attribute ids.
 */
package app.bottomnav;

public final class AttributeIds {
    public static final int[] attributeIds = {2130968576, 2130968729, 2130968730, 2130968731, 2130968764, 2130968856,
            2130969015, 2130969067, 2130969140};
}
