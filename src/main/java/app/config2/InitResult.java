package app.config2;

/**
 * Enum representing a given initialization result
 */
public enum InitResult {
    //successfully initialized
    INIT_SUCCESS,

    //initialization failure
    INIT_FAILURE,

    //an event was queued
    EVENT_QUEUED
}
