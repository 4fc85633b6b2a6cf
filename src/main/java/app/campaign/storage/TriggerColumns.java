/*
 * Lists the five column names of the triggers table, in declaration order.
 */
package app.campaign.storage;

import android.provider.BaseColumns;

public abstract class TriggerColumns implements BaseColumns {

    public static final String[] columns = new String[] {"_id", "trigger_conf_identifier", "campaign_identifier", "boolean_logic", "app_launch_count"};

}
