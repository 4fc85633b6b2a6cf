/*
 * Lists the twelve column names of the campaigns table, in the order DatabaseHelper.create
 * declares them; none of the later migration steps alters that table.
 */
package app.campaign.storage;

import android.provider.BaseColumns;

public abstract class CampaignColumns implements BaseColumns {

    public static final String[] columns = new String[] {
            "_id",
            "identifier",
            "has_trigger",
            "name",
            "start_date",
            "end_date",
            "type",
            "content",
            "viewed",
            "triggered",
            "canceled",
            "in_app_delay"
    };

}
