package push.message;

import android.database.Cursor;

import app.campaign.storage.CampaignDataStore;
import app.campaign.storage.PushMessageColumns;

public class PushMessageStore {

    public final CampaignDataStore database;

    public PushMessageStore(CampaignDataStore database, boolean silent, boolean defaultValue) {
        this.database = database;
    }

    /**
     * Null or empty ids are ignored. Otherwise all ids go to a single state update with value 0.
     */
    public void removeMessages(String... messageIds) {
        if (messageIds == null || messageIds.length == 0) {
            return;
        }
        database.updatePushMessageState(0, messageIds);
    }

    /**
     * Deletes run under the store's lock, one statement per id. No transaction wraps them, so a
     * failure partway keeps the earlier deletions.
     */
    public void deleteMessages(String... messageIds) {
        if (messageIds == null || messageIds.length == 0) {
            return;
        }
        CampaignDataStore database = this.database;
        synchronized (database) {
            for (int i = 0, messageIdsLength = messageIds.length; i < messageIdsLength; i++) {
                String messageId = messageIds[i];
                // String.valueOf turns a null id into the text "null" rather than a null argument.
                String[] selectionArgs = {String.valueOf(messageId)};
                database.getDatabase().delete("fa_push_message", "id = ? ", selectionArgs);
            }
        }
    }

    /**
     * No-op, so message updates are not persisted here.
     */
    public void onMessageUpdated(PushMessage message) {

    }

    /**
     * Returns the first matching row as a message, or null when none matches. The cursor is closed
     * even if mapping throws.
     */
    public PushMessage findMessage(String messageId) {
        CampaignDataStore database = this.database;
        PushMessage message = null;
        synchronized (database) {
            Cursor cursor = null;
            PushMessage result = null;
            try {
                cursor = database.getDatabase().query(
                        "fa_push_message",
                        PushMessageColumns.columns,
                        "id = ? ",
                        new String[]{String.valueOf(messageId)},
                        null, null, null);
                if (cursor != null && cursor.moveToNext()) {
                    result = database.cursorMapper.toMessage(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            message = result;
        }
        return message;
    }
}
