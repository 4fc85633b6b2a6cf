package app.screen.counter;

import app.di.factory.ConfigResult;

import app.tabbar.CartCounterType;

import app.tabbar.TabBarItem;

import kotlin.jvm.internal.Intrinsics;

/**
 * Builds a counter TabBarItem from a title, a primary image, an optional secondary image and a
 * cart counter type, all fixed when the provider is constructed.
 */
public final class TitledCounterItemProvider implements CounterItemProvider {
    public final String title;
    public final ConfigResult image;
    public final ConfigResult secondaryImage;
    public final CartCounterType counterType;

    public TitledCounterItemProvider(String title, ConfigResult image, ConfigResult secondaryImage,
                                     CartCounterType counterType) {
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(image, "image");
        // secondaryImage is not checked, so it may be null; the other three arguments must be
        // non-null.
        Intrinsics.checkNotNullParameter(counterType, "counterType");

        this.title = title;
        this.image = image;
        this.secondaryImage = secondaryImage;
        this.counterType = counterType;
    }

    @Override
    public TabBarItem createItem() {
        // Returns a new TabBarItem on every call, each built from the same four values.
        return new TabBarItem(this.image, this.secondaryImage, this.title, this.counterType);
    }
}
