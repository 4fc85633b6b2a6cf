/*
 * Persists inbox messages in the fa_push_message table of the campaign database and reads them
 * back. Saving is gated by two archive flags, one for pushes and one for in-app messages. Read
 * state is stored as 0 and unread as -1. deleteMessages, saveMessage and findMessage synchronize
 * on the database object, so callers sharing that object do not interleave their work on the
 * table.
 */
package push.message;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.campaign.storage.CampaignDataStore;
import app.campaign.storage.PushMessageColumns;
import app.net.InboxMessageJson;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageStore {

    public final CampaignDataStore database;
    /** Whether received pushes, and shown in-app messages, are kept for the inbox. */
    public final boolean archivePushMessages;
    public final boolean archiveInAppMessages;

    public PushMessageStore(CampaignDataStore database, boolean archivePushMessages, boolean archiveInAppMessages) {
        this.database = database;
        this.archivePushMessages = archivePushMessages;
        this.archiveInAppMessages = archiveInAppMessages;
    }

    public void markAsRead(String... messageIds) {
        // A null or empty list returns before the database is touched. State 0 matches the value
        // saveMessage writes for a read message.
        if (messageIds == null || messageIds.length == 0) {
            return;
        }
        database.updatePushMessageState(0, messageIds);
    }

    public void deleteMessages(String... messageIds) {
        if (messageIds == null || messageIds.length == 0) {
            return;
        }
        CampaignDataStore database = this.database;
        synchronized (database) {
            // Ids are deleted one statement at a time under a single lock. An id with no row
            // deletes nothing, and a null id becomes the text "null" through String.valueOf.
            for (int i = 0, messageIdsLength = messageIds.length; i < messageIdsLength; i++) {
                String messageId = messageIds[i];
                String[] selectionArgs = {String.valueOf(messageId)};
                database.getDatabase().delete("fa_push_message", "id = ? ", selectionArgs);
            }
        }
    }

    /**
     * Keeps the message for the inbox when its kind is archived: a push under
     * "filter_notification", an in-app message under "filter_in_app", as the inbox JSON that
     * CursorMapper reads back. A message kept again replaces its row, with its read state.
     */
    public void saveMessage(PushMessage message) {
        // For example, a push message while archivePushMessages is false returns here, as does any
        // message with a null id, before any JSON is built.
        if (message.messageId == null || !(message.isPush ? archivePushMessages : archiveInAppMessages)) {
            return;
        }
        ContentValues values = new ContentValues();
        try {
            // JSONObject.put removes a key whose value is null, so missing text fields are simply
            // absent from the stored JSON.
            values.put("data", new JSONObject().put("inbox_id", message.messageId)
                    .put("inbox_notification_id", message.notificationId).put("is_dismissed", message.isNotificationDismissed)
                    .put("inbox_type", message.type).put("inbox_title", message.title)
                    .put("inbox_body", message.body).put("is_push", message.isPush)
                    .put("inbox_category", message.category).put("is_silent_push", message.isSilent)
                    .put("is_inapp", message.isInApp).put("inbox_rawdata", String.valueOf(message.payload))
                    .put("inbox_deepLinkUrl", message.openingUrl).put("inbox_url", message.contentUrl)
                    .put("inbox_layout", message.layout).put("inbox_params", new JSONObject(message.extras))
                    .toString());
        } catch (JSONException e) {
            // When serialization fails, nothing is written and the failure is only logged.
            InboxMessageJson.LOG.error("Could not keep message " + message.messageId, e);
            return;
        }
        values.put("id", message.messageId);
        values.put("type", message.isPush ? "filter_notification" : "filter_in_app");
        // Read messages get state 0 and unread ones -1, the same 0 that markAsRead sets.
        values.put("state", message.isRead ? 0 : -1);
        // sentDate must be non-null here, otherwise the call fails before the row is written.
        values.put("added_time", message.sentDate.getTime());
        synchronized (database) {
            database.getDatabase().insertWithOnConflict("fa_push_message", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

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
                // Only the first matching row is mapped. With no match, or with a null cursor, the
                // method returns null.
                if (cursor != null && cursor.moveToNext()) {
                    result = database.cursorMapper.toMessage(cursor);
                }
            } finally {
                // The cursor is closed even when mapping throws, and while the lock is still held.
                if (cursor != null) {
                    cursor.close();
                }
            }
            message = result;
        }
        return message;
    }
}
