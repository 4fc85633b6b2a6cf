package app.attribution;

import java.util.HashMap;
import java.util.Map;

/**
 * List of the significant errors that can occur when using both FollowAnalytics SDK and Tune SDK.
 */
public enum SdkError
{
    /** Error when FA device id does not exist */
    MISSING_FA_DEVICE_ID("FollowAnalytics SDK device identifier is null", IdTag.DEVICE_ID_TAG, SdkName.FOLLOW_ANALYTICS),
    /** Error when FA user id does not exist */
    MISSING_FA_USER_ID("FollowAnalytics SDK user identifier is null", IdTag.USER_ID_TAG, SdkName.FOLLOW_ANALYTICS),
    /** Error when Tune device id does not exist */
    MISSING_TUNE_DEVICE_ID("Tune SDK device identifier is null", IdTag.DEVICE_ID_TAG, SdkName.TUNE),
    /** Error when Tune user id does not exist */
    MISSING_TUNE_USER_ID("Tune SDK user identifier is null", IdTag.USER_ID_TAG, SdkName.TUNE),
    /** Error when FA and Tune SDKs device ids do not match */
    MISS_MATCHING_DEVICE_ID("FollowAnalytics SDK and Tune SDK device identifiers does not match", IdTag.DEVICE_ID_TAG, null),
    /** Error when FA and Tune SDKs user ids do not match */
    MISS_MATCHING_USER_ID("FollowAnalytics SDK and Tune SDK user identifiers does not match", IdTag.USER_ID_TAG, null),
    /** Default error message when Tune is not correctly set up */
    DEFAULT_TUNE_ERROR_MESSAGE("Tune SDK is not correctly set up", null, null);

    /** Error message */
    public String errorMessage;
    /** Identifier type (device or user) related to this SDK error */
    public IdTag idTag;
    /** Name of the SDK related to this error (FollowAnalytics or Tune) */
    public SdkName sdkName;

    /** Map of SDK errors according to identifiers */
    public static final Map<Map<IdTag, SdkName>, SdkError> errorsByKeys = new HashMap<>();
    /**
     * Each key is a one-entry map from idTag to sdkName. HashMap accepts nulls, so the default
     * error is keyed by a map holding null to null.
     */
    static
    {
        for (SdkError sdkError : SdkError.values())
        {
            Map<IdTag, SdkName> key = new HashMap<>();
            key.put(sdkError.idTag, sdkError.sdkName);
            // A constant sharing an idTag and sdkName pair with an earlier one would replace it
            // here. The current pairs are all distinct.
            errorsByKeys.put(key, sdkError);
        }
    }

    /**
     * Find SdkError according to identifiers (identifier type (deviceId or userId) and SDK name)
     * @param keys : key with the identifier type and the SDK name (both can be null)
     * @return SdkError
     */
    public static SdkError findByKeys(Map<IdTag, SdkName> keys)
    {
        // Map equality compares entries, so only a one-entry map with an equal pair matches.
        // Anything else, such as an empty map, returns null.
        return SdkError.errorsByKeys.get(keys);
    }

    /**
     * Constructor
     * @param errorMessage : error message corresponding to key
     * @param idTag : IdTag
     * @param sdkName : SdkName
     */
    SdkError(String errorMessage, IdTag idTag, SdkName sdkName)
    {
        this.errorMessage = errorMessage;
        this.idTag = idTag;
        this.sdkName = sdkName;
    }
}
