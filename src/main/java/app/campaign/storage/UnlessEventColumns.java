/*
 * Lists the four column names of the unless_event table, in the order DatabaseHelper.create
 * declares them.
 */
package app.campaign.storage;

import android.provider.BaseColumns;

public abstract class UnlessEventColumns implements BaseColumns {

    public static final String[] columns = new String[] {
            "_id",
            "trigger_conf_identifier",
            "campaign_identifier",
            "boolean_logic"
    };

}
