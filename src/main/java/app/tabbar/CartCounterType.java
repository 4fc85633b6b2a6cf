/*
 * Tab cart badge mode; TabBarPresenter switches on ordinals, so keep this order.
 */
package app.tabbar;

public enum CartCounterType {
    NO,
    NON_ZERO_ONLY,
    SHOW_ZERO;
}
