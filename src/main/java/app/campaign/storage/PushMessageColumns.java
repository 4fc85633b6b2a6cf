/*
 * Lists the five column names of the fa_push_message table, whose primary key is the text id.
 */
package app.campaign.storage;

import android.provider.BaseColumns;

public abstract class PushMessageColumns implements BaseColumns {

    public static final String[] columns = new String[] {
            "id",
            "type",
            "data",
            "added_time",
            "state"
    };
}
