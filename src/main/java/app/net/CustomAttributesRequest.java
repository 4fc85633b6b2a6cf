/*
 * Packs a list of custom attributes into one JSON upload request of type 2. buildBody turns each
 * attribute into a JSON object through attributeToJson, collects them in an array, and wraps that
 * array with the sor value, SDK version, api key, package name and device id. attributeToJson is
 * public, so it can also convert a single attribute on its own.
 */
package app.net;

import java.math.BigDecimal;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.FollowAnalytics;
import app.analytics.attributes.ActionType;
import app.analytics.attributes.AttributeType;
import app.analytics.attributes.CustomAttribute;
import app.analytics.util.Logger;
import app.analytics2.SdkState;
import app.network.DeviceUtils;

/**
 * A {@link CustomAttributesRequest} packs the List of {@link CustomAttribute}s into a common request.
 */
public class CustomAttributesRequest extends BaseRequest {

    public static final Logger logger = new Logger(CustomAttributesRequest.class);

    public CustomAttributesRequest(FollowAnalytics.Environment2 environment, List<CustomAttribute> customAttributes, URL url, String sor) {
        super(2, url, new RequestHeaders(environment), new RequestBody(buildBody(sor, customAttributes)));
    }

    private static JSONObject buildBody(String sor, List<CustomAttribute> attributes) {
        JSONObject config = new JSONObject();
        JSONArray jsonAttributes = new JSONArray();
        // Each attribute is converted separately: one that throws JSONException or
        // NumberFormatException is printed and skipped, so the array can be shorter than the list.
        // An empty list gives an empty array, and a null list throws NullPointerException here.
        for (CustomAttribute attribute : attributes) {
            try {
                jsonAttributes.put(CustomAttributesRequest.attributeToJson(attribute));
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        try {
            config.put("sor", sor);
            config.put("sdk_version", "7.3.0");
            // api_key carries the same SdkState value that the other requests send under FAID.
            config.put("api_key", SdkState.getDorbeVexId());
            config.put("package_name", SdkState.getPackageName());
            config.put("sdk", "Android");
            config.put("device_id", SdkState.getDeviceId());
            config.put("customer_attribute_values", jsonAttributes);

            // The whole body, including customer ids and attribute values, is logged at debug
            // level.
            logger.debug("User attributes to upload "
                    + config.toString());
        } catch (JSONException e) {
            logger.error("Cannot of JSON Object for attributes request", e);
        }
        return config;
    }

    public static JSONObject attributeToJson(CustomAttribute attribute) throws JSONException {
        JSONObject objectValue = new JSONObject();
        objectValue.put("customer_id", attribute.customerId);
        objectValue.put("customer_id_type", attribute.customerIdType);
        objectValue.put("attribute_key", attribute.key);
        // A null value is written as JSONObject.NULL, so the key is still present and the type
        // conversion below is skipped.
        Object value = attribute.value == null ?  JSONObject.NULL : attribute.value;
        // The value is converted through its text, so a value of any type is reparsed into the
        // declared type. Boolean.valueOf never throws and gives false for any text but "true",
        // ignoring case. The numeric parses throw NumberFormatException, for example "3.5" under
        // INTEGER, and buildBody leaves that attribute out.
        if (attribute.value != null &&  attribute.attributeType != null) {
            if (attribute.attributeType == AttributeType.DOUBLE) {
                value = Double.valueOf(String.valueOf(value));
            } else if (attribute.attributeType == AttributeType.LONG) {
                value = Long.valueOf(String.valueOf(value));
            } else if (attribute.attributeType == AttributeType.INTEGER) {
                value = Integer.valueOf(String.valueOf(value));
            } else if (attribute.attributeType == AttributeType.BOOLEAN) {
                value = Boolean.valueOf(String.valueOf(value));
            } else if (attribute.attributeType == AttributeType.FLOAT) {
                value = Float.valueOf(String.valueOf(value));
            } else if (attribute.attributeType == AttributeType.BIG_DECIMAL) {
                value = new BigDecimal(String.valueOf(attribute.value));
            }
        }
        objectValue.put("attribute_value", value);
        // action_type is written only when an action type is set and it is not NONE; otherwise the
        // key is absent.
        boolean shouldPutActionType = attribute.actionType != null && attribute.actionType != ActionType.NONE;
        if (shouldPutActionType) {
            objectValue.put("action_type", attribute.getActionTypeValue());
        }
        // An addedTime of 0 counts as unset and passes null to formatDate; any other value is read
        // as milliseconds since the epoch.
        objectValue.put("attribute_date", DeviceUtils.formatDate(attribute.addedTime == 0 ? null : new Date(attribute.addedTime)));
        return objectValue;
    }
}
