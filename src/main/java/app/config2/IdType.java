/*
 * Names the kinds of account id that key AccountIds.accountIds; getAllIds writes each name through
 * SdkUtils.toLowerCaseRoot.
 */
package app.config2;

/**
 * Enum representing known account IDs
 */
public enum IdType {
    MERCHANT_ACCOUNT_ID,

    FACEBOOK_ID,

    GOOGLE_ID,

    TWITTER_ID,

    OTHER
}
