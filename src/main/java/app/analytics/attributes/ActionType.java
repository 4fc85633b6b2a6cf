/*
 * Action kinds for attribute rows; UserAttributes writes the constant's value string into the
 * action_type column, so changing a string changes what is stored.
 */
package app.analytics.attributes;

/**
 * What an attribute row does to the attribute: set it, or add to, remove from or empty a set.
 * The value is what the user_attribute table and the attributes request carry.
 */
public enum ActionType {
    NONE("none"),
    SET_ADD("add"),
    SET_REMOVE("remove"),
    SET_EMPTY("empty");

    public final String value;

    ActionType(String value) {
        this.value = value;
    }
}
