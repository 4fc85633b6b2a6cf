/*
 * Lets JavaScript set, extend and clear user attributes. Named setters such as setCity write a
 * fixed key through userAttributes.setString, and setString takes the key from the caller.
 * Numbers, gender and the user id go to AnalyticsBridge or FollowAnalytics without an
 * initialization check here. Every other method acts only after FollowAnalytics.isInitialized
 * succeeds. Dates arrive as epoch milliseconds and are stored either with setDate or as formatted
 * text. Set changes first delete the opposite pending row for the same value, and the clear
 * methods delete rows from the "user_attribute" table before recording an empty or NONE action.
 */
package app.jsbridge;

import android.webkit.JavascriptInterface;

import app.analytics.FollowAnalytics;
import app.analytics.attributes.ActionType;
import app.analytics.attributes.AttributeType;
import app.analytics.attributes.UserAttributes;
import app.campaign.storage.CampaignDataStore;
import app.host.main.AnalyticsBridge;
import app.network.DeviceUtils;

import java.util.Date;

public class UserAttributeBridge {
    @JavascriptInterface
    public void setCity(String value) {
        if (FollowAnalytics.isInitialized(FollowAnalytics.config)) {
            // Each named setter differs only in its fixed key. Nothing happens before
            // initialization.
            FollowAnalytics.config.userAttributes.setString("city", value);
        }
    }

    @JavascriptInterface
    public void setCountry(String value) {
        if (FollowAnalytics.isInitialized(FollowAnalytics.config)) {
            FollowAnalytics.config.userAttributes.setString("country", value);
        }
    }

    @JavascriptInterface
    public void setEmail(String value) {
        if (FollowAnalytics.isInitialized(FollowAnalytics.config)) {
            FollowAnalytics.config.userAttributes.setString("email", value);
        }
    }

    @JavascriptInterface
    public void setFirstName(String value) {
        if (FollowAnalytics.isInitialized(FollowAnalytics.config)) {
            FollowAnalytics.config.userAttributes.setString("first_name", value);
        }
    }

    @JavascriptInterface
    public void setLastName(String value) {
        if (FollowAnalytics.isInitialized(FollowAnalytics.config)) {
            FollowAnalytics.config.userAttributes.setString("last_name", value);
        }
    }

    @JavascriptInterface
    public void setProfilePictureUrl(String value) {
        if (FollowAnalytics.isInitialized(FollowAnalytics.config)) {
            FollowAnalytics.config.userAttributes.setString("profile_picture_url", value);
        }
    }

    @JavascriptInterface
    public void setRegion(String value) {
        if (FollowAnalytics.isInitialized(FollowAnalytics.config)) {
            FollowAnalytics.config.userAttributes.setString("region", value);
        }
    }

    @JavascriptInterface
    public void setString(String key, String value) {
        if (FollowAnalytics.isInitialized(FollowAnalytics.config)) {
            FollowAnalytics.config.userAttributes.setString(key, value);
        }
    }

    @JavascriptInterface
    public void __setNumber(String key, int value) {
        // Each primitive/boxed pair (int and Integer, double and Double, long and Long) reaches
        // the same AnalyticsBridge setter.
        AnalyticsBridge.setIntegerAttribute(key, value);
    }
    @JavascriptInterface
    public void __setNumber(String key, double value) {
        AnalyticsBridge.setDoubleAttribute(key, value);
    }
    @JavascriptInterface
    public void __setNumber(String key, long value) {
        AnalyticsBridge.setLongAttribute(key, value);
    }
    @JavascriptInterface
    public void __setNumber(String key, Integer value) {
        AnalyticsBridge.setIntegerAttribute(key, value);
    }
    @JavascriptInterface
    public void __setNumber(String key, Double value) {
        AnalyticsBridge.setDoubleAttribute(key, value);
    }
    @JavascriptInterface
    public void __setNumber(String key, Long value) {
        AnalyticsBridge.setLongAttribute(key, value);
    }

    @JavascriptInterface
    public void setGender(int value) {
        // Zero means "unset" and becomes null. For example, 0 passes null and 2 passes 2.
        Integer gender = value == 0 ? null : Integer.valueOf(value);
        AnalyticsBridge.setGender(gender);
    }

    @JavascriptInterface
    public void setGender(Integer value) {
        // The null test comes first, so value == 0 never unboxes a null Integer.
        Integer gender = value == null || value == 0 ? null : value;
        AnalyticsBridge.setGender(gender);
    }

    @JavascriptInterface
    public void __setDate(String key, long value) {
        // The value is milliseconds since the epoch, and the Date is built before the
        // initialization check.
        java.util.Date date = new Date(value);
        if (FollowAnalytics.isInitialized(FollowAnalytics.config)) {
            FollowAnalytics.config.userAttributes.setDate(key, date);
        }
    }
    @JavascriptInterface
    public void __setDateTime(String key, long value) {
        java.util.Date date = new Date(value);
        if (FollowAnalytics.isInitialized(FollowAnalytics.config)) {
            UserAttributes attributes = FollowAnalytics.config.userAttributes;
            String formatted = DeviceUtils.formatDate(date);
            // Unlike __setDate, this stores the DeviceUtils.formatDate text as a STRING attribute
            // with ActionType.NONE.
            attributes.setValue(key, formatted, ActionType.NONE, AttributeType.STRING);
        }
    }

    @JavascriptInterface
    public void __setDateOfBirth(long value) {
        java.util.Date date = new Date(value);
        if (FollowAnalytics.isInitialized(FollowAnalytics.config)) {
            // Same as __setDate with the fixed key "date_of_birth".
            FollowAnalytics.config.userAttributes.setDate("date_of_birth", date);
        }
    }

    @JavascriptInterface
    public void __setBoolean(String key, boolean value) {
        Boolean boxed = value;
        if (FollowAnalytics.isInitialized(FollowAnalytics.config)) {
            UserAttributes attributes = FollowAnalytics.config.userAttributes;
            // The boolean is boxed before being stored as a BOOLEAN attribute with
            // ActionType.NONE.
            attributes.setValue(key, boxed, ActionType.NONE, AttributeType.BOOLEAN);
        }
    }

    @JavascriptInterface
    public void addToSet(String setName, String value) {
        // Wrapping the single value in an array makes the loop run once.
        String[] values = {value};
        boolean success = FollowAnalytics.isInitialized(FollowAnalytics.config);
        if (success) {
            for (int i = 0; i < values.length; i++) {
                String item = values[i];
                UserAttributes attributes = FollowAnalytics.config.userAttributes;
                // Any stored SET_REMOVE row for this key, customer id and value is deleted first,
                // so the latest add of a value replaces an earlier removal of it. This delete runs
                // even when the value is then rejected.
                attributes.database.deleteUserAttributeWithValue(setName, attributes.id, ActionType.SET_REMOVE, item);
                boolean added;
                if (item == null) {
                    UserAttributes.logger.debug("Cannot add value null to set: " + setName);
                    added = false;
                } else if (attributes.isValueValid(item)) {
                    added = attributes.setValue(setName, item, ActionType.SET_ADD, AttributeType.STRING);
                } else {
                    UserAttributes.logger.debug("Cannot add value : " + item + " from this set : " + setName
                            + ". Due to limitation in length restrictions : 256.");
                    added = false;
                }
                success = success && added;
            }
        }
    }

    @JavascriptInterface
    public void removeFromSet(String setName, String value) {
        String[] values = {value};
        boolean success = FollowAnalytics.isInitialized(FollowAnalytics.config);
        if (success) {
            for (int i = 0; i < values.length; i++) {
                String item = values[i];
                UserAttributes attributes = FollowAnalytics.config.userAttributes;
                // Mirror of addToSet: a pending SET_ADD row for the same value is deleted before
                // the removal is recorded.
                attributes.database.deleteUserAttributeWithValue(setName, attributes.id, ActionType.SET_ADD, item);
                boolean removed;
                if (item == null) {
                    UserAttributes.logger.debug("Cannot remove value null from set: " + setName);
                    removed = false;
                } else if (attributes.isValueValid(item)) {
                    // The removal is stored as its own SET_REMOVE row rather than as a delete.
                    removed = attributes.setValue(setName, item, ActionType.SET_REMOVE, AttributeType.STRING);
                } else {
                    UserAttributes.logger.debug("Cannot remove value : " + item + " from this set : " + setName
                            + ". Due to limit length restrictions : 256.");
                    removed = false;
                }
                success = success && removed;
            }
        }
    }

    @JavascriptInterface
    public void clearSet(String setName) {
        if (FollowAnalytics.isInitialized(FollowAnalytics.config)) {
            UserAttributes attributes = FollowAnalytics.config.userAttributes;
            CampaignDataStore database = attributes.database;
            String customerId = attributes.id;
            // The raw delete locks the store object, so it cannot interleave with other code that
            // synchronizes on the same database.
            synchronized (database) {
                String[] args = {setName, customerId};
                // Every row for this key and customer is deleted, whatever its action type. A
                // single SET_EMPTY record with null value and type then follows.
                database.getDatabase().delete("user_attribute", "attribute_key = ? and  customer_id = ?   ", args);
            }
            attributes.setValue(setName, null, ActionType.SET_EMPTY, null);
        }
    }

    @JavascriptInterface
    public void clear(String key) {
        if (FollowAnalytics.isInitialized(FollowAnalytics.config)) {
            UserAttributes attributes = FollowAnalytics.config.userAttributes;
            CampaignDataStore database = attributes.database;
            String customerId = attributes.id;
            ActionType action = ActionType.NONE;
            synchronized (database) {
                String[] args = {key, customerId, "none"};
                // Only rows whose action_type is "none" are deleted, so set entries under the same
                // key remain. A NONE record with a null value is then stored.
                database.getDatabase().delete("user_attribute", "attribute_key = ? and  customer_id = ? and  action_type =  ?   ", args);
            }
            attributes.setValue(key, null, action, null);
        }
    }

    @JavascriptInterface
    public void setUserId(String userId) {
        // Same as SdkBridge.setUserId, with no initialization check here.
        FollowAnalytics.setUserId(userId);
    }
}
