/*
 * Lists the columns of the event_conf table, ending with triggered, which the version-19 migration
 * step adds with a default of 0.
 */
package app.campaign.storage;

import android.provider.BaseColumns;

public abstract class TriggerConfColumns implements BaseColumns {

    public static final String[] columns = new String[] {
            "_id",
            "trigger_identifier",
            "campaign_identifier",
            "identifier",
            "threshold",
            "count",
            "operator",
            "triggered"
    };

}
