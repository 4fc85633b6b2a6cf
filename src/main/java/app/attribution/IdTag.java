package app.attribution;

/**
 * List that identifies what type of identifier (type of tag) is used
 * e.g.: deviceId, userId
 */
public enum IdTag
{
    /**
     * The string argument is not stored, so only the constant name identifies a tag.
     */
    DEVICE_ID_TAG("deviceId"),
    USER_ID_TAG("userId");

    /**
     * Constructor
     * @param stringValue : String value of identity tag (not stored)
     */
    IdTag(String stringValue)
    {
    }
}
