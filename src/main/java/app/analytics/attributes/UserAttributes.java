/*
 * Records user attributes as rows in the user_attribute table. The constructor fixes the user
 * identity once, from the SDK state's customer id or else the device id. Every setter funnels into
 * setValue, which checks the key and the opt-in flag, writes the row under the database lock, and
 * then asks the pending action handler to schedule an upload. The typed setters only validate or
 * format the value before handing it on.
 */
package app.analytics.attributes;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.analytics.util.Logger;
import app.analytics2.SdkState;
import app.campaign.storage.CampaignDataStore;
import app.config.OptOutPreferences;
import app.display.PendingActionHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The current user (the customer id, or the device id while none is set) and the attribute values
 * set for it. Each value becomes a user_attribute row that PendingActionHandler uploads.
 */
public class UserAttributes {

    public static final Logger logger = new Logger(UserAttributes.class);

    public final CampaignDataStore database;
    public final OptOutPreferences optOutPreferences;
    public PendingActionHandler pendingActionHandler;
    /** The customer id, or the device id when none is set. */
    public String id;
    /** "user_id" or "device_id". */
    public String idType;

    public UserAttributes(Context context, CampaignDataStore database, OptOutPreferences optOutPreferences) {
        this.database = database;
        this.optOutPreferences = optOutPreferences;
        String customerId = SdkState.getCustomerId();
        // A customer id of only spaces trims to length 0, so the device id is used; the choice is
        // not revisited if the customer id changes later.
        if (customerId != null && customerId.trim().length() > 0) {
            id = customerId;
            idType = "user_id";
        } else {
            id = SdkState.getDeviceId();
            idType = "device_id";
        }
    }

    /** Text values are limited to 256 characters. */
    public boolean isValueValid(String value) {
        // Expects a non-null string: 256 characters pass, 257 fail.
        return value.length() <= 256;
    }

    public boolean isValueValid(Double value) {
        // Null, NaN and both infinities are rejected; 1.5 passes.
        return value != null && !value.isNaN() && !value.isInfinite();
    }

    public boolean isValueValid(Long value) {
        return value != null;
    }

    public boolean setString(String key, String value) {
        // A null value skips the length check and is stored with a null attribute_value.
        if (value != null && !isValueValid(value)) {
            logger.debug("Cannot set " + key + " : the value is longer than 256 characters.");
            return false;
        }
        return setValue(key, value, ActionType.NONE, AttributeType.STRING);
    }

    public boolean setInteger(String key, Integer value) {
        return setValue(key, value, ActionType.NONE, AttributeType.INTEGER);
    }

    /** The date is sent as its day, e.g. 1990-05-17. */
    public boolean setDate(String key, Date date) {
        // A new formatter per call avoids sharing SimpleDateFormat between threads; Locale.US
        // keeps the digits ASCII, and the day is taken in the device's default time zone.
        String day = date == null ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
        return setValue(key, day, ActionType.NONE, AttributeType.DATE);
    }

    /**
     * Stores one attribute row for the current user and schedules its upload. Nothing is stored
     * while the user has opted out of analytics.
     */
    public boolean setValue(String key, Object value, ActionType actionType, AttributeType attributeType) {
        // A blank key such as " " is refused before the opt-in check.
        if (key == null || key.trim().length() == 0) {
            logger.log("Cannot set an attribute without a key.", 4);
            return false;
        }
        if (!optOutPreferences.optIn) {
            logger.debug("User opted out, attribute " + key + " is not stored.");
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("customer_id", id);
        values.put("customer_id_type", idType);
        values.put("attribute_key", key);
        // String.valueOf turns Integer 42 into "42"; a null value stays SQL NULL rather than the
        // text "null".
        values.put("attribute_value", value == null ? null : String.valueOf(value));
        values.put("attribute_type", attributeType == null ? null : attributeType.name());
        // actionType must not be null here; every setter shown passes NONE.
        values.put("action_type", actionType.value);
        values.put("attribute_added_time", System.currentTimeMillis());
        long row;
        // Locking the shared CampaignDataStore object serializes this write with other writers
        // that lock the same object, such as AppInfo.
        synchronized (database) {
            // With CONFLICT_REPLACE, a row that clashes with an existing one under the table's
            // constraints replaces it instead of failing.
            row = database.getDatabase().insertWithOnConflict("user_attribute", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        // insertWithOnConflict returns -1 when the insert fails, so nothing was stored and no
        // upload is scheduled.
        if (row == -1) {
            logger.log("Cannot store attribute " + key, 4);
            return false;
        }
        // Without a handler the row is still stored, but this call schedules no upload.
        if (pendingActionHandler != null) {
            pendingActionHandler.scheduleExecution();
        }
        return true;
    }
}
