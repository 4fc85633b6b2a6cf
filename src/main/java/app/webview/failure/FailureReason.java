/*
 * Two kinds of load failure; code keyed on ordinals breaks if they are reordered.
 */
package app.webview.failure;

/**
 * Why a page failed to load. ErrorListener reacts to ordinal 0, so NO_NETWORK stays first.
 */
public enum FailureReason {
    NO_NETWORK,
    OTHER
}
