package app.attribution;

/**
 * List that identifies what platform (Tune, FollowAnalytics, ...) the error comes from
 */
public enum SdkName
{
    /**
     * The constructor discards its argument, so the enum keeps no display name.
     */
    FOLLOW_ANALYTICS("FollowAnalytics"),
    TUNE("Tune SDK");

    /**
     * Constructor
     * @param sdkName : String value of the SDK name (not stored)
     */
    SdkName(String sdkName)
    {
    }
}
