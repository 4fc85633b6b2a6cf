/*
 * Lists the seven column names of the user_attribute table, which is keyed by customer id,
 * attribute key, attribute value and action type.
 */
package app.campaign.storage;

import android.provider.BaseColumns;

public abstract class CustomerAttributeColumns implements BaseColumns {

    public static final String[] columns = new String[] {
            "customer_id",
            "customer_id_type",
            "attribute_key",
            "attribute_value",
            "attribute_type",
            "action_type",
            "attribute_added_time"
    };
}
