/*
 * Lists the four column names of the triggers_confs table, in the order DatabaseHelper.create
 * declares them.
 */
package app.campaign.storage;

import android.provider.BaseColumns;

public abstract class CampaignTriggerColumns implements BaseColumns {

    public static final String[] columns = new String[] {
            "_id",
            "campaign_identifier",
            "every_time",
            "boolean_logic"
    };

}
