/*
 * Immutable description of one bottom-bar tab: its icon, active icon, title and cart counter mode,
 * with value equality so two items with the same four fields compare and hash alike.
 * TabBarPresenter.setItems copies these into its list and reads text for the title and
 * cartCounterType for the badge.
 */
package app.tabbar;

import app.di.factory.ConfigResult;

import kotlin.jvm.internal.Intrinsics;

public final class TabBarItem {

    public final ConfigResult icon;
    public final ConfigResult activeIcon;
    public final String text;
    public final CartCounterType cartCounterType;

    /**
     * icon and cartCounterType must be non-null or the check throws; activeIcon and text may be
     * null.
     */
    public TabBarItem(ConfigResult icon, ConfigResult activeIcon, String text, CartCounterType cartCounterType) {
        Intrinsics.checkNotNullParameter(icon, "icon");
        Intrinsics.checkNotNullParameter(cartCounterType, "cartCounterType");
        this.icon = icon;
        this.activeIcon = activeIcon;
        this.text = text;
        this.cartCounterType = cartCounterType;
    }

    @Override public final boolean equals(Object other) {
        if (this != other) {
            return other instanceof TabBarItem && Intrinsics.areEqual(this.icon, ((TabBarItem) other).icon) && Intrinsics.areEqual(this.activeIcon, ((TabBarItem) other).activeIcon) && Intrinsics.areEqual(this.text, ((TabBarItem) other).text) && Intrinsics.areEqual(this.cartCounterType, ((TabBarItem) other).cartCounterType);
        } else {
            return true;
        }
    }

    /**
     * Folds the four field hashes with multiplier 31, nulls counting as 0: for hashes a, b, c, d
     * the result is ((a*31+b)*31+c)*31+d.
     */
    @Override public final int hashCode() {
        ConfigResult iconValue = this.icon;
        int result = (iconValue != null ? iconValue.hashCode() : 0) * 31;
        iconValue = this.activeIcon;
        result = (result + (iconValue != null ? iconValue.hashCode() : 0)) * 31;
        String textValue = this.text;
        result = (result + (textValue != null ? textValue.hashCode() : 0)) * 31;
        CartCounterType counterType = this.cartCounterType;
        return result + (counterType != null ? counterType.hashCode() : 0);
    }

    @Override public final String toString() {
        return new StringBuilder("TabBarItem(icon=").append(this.icon).append(", activeIcon=").append(this.activeIcon).append(", text=").append(this.text).append(", cartCounterType=").append(this.cartCounterType).append(")").toString();
    }
}
