/*
 * Field-only holder for one attribute row; its fields line up with the user_attribute columns that
 * UserAttributes writes, with addedTime in epoch milliseconds.
 */
package app.analytics.attributes;

/**
 * One user_attribute row waiting to be uploaded.
 */
public class CustomAttribute {
    public String customerId;
    public String customerIdType;
    public String key;
    public String value;
    public ActionType actionType;
    public AttributeType attributeType;
    public long addedTime;

    /**
     * Gives null instead of throwing when actionType is unset.
     */
    public String getActionTypeValue() {
        return actionType != null ? actionType.value : null;
    }
}
