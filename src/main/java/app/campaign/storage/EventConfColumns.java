/*
 * Lists the columns of the events table, not event_conf, including detail_key and detail_values,
 * which the version-17 migration step adds.
 */
package app.campaign.storage;

import android.provider.BaseColumns;

public abstract class EventConfColumns implements BaseColumns {

    public static final String[] columns = new String[] {
            "_id",
            "event_conf_identifier",
            "campaign_identifier",
            "name",
            "is_unless_event",
            "type",
            "detail_string",
            "detail_key",
            "detail_values",
            "unless_event_triggered"
    };

}
