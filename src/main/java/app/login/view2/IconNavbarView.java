package app.login.view2;

import app.navbar.NavBarContract;
import app.screen.counter.CounterItemProvider;
import app.tabbar.TabBarItem;
import app.web.section.WebPageConfig;
import app.web.section.WebSectionView;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Sezione web che fornisce un'icona.
 */
public class IconNavbarView extends WebSectionView implements IconScreen {
    /**
     * Assigned only after the super constructor returns, so getTabBarItem must not be reached from
     * that constructor or it dereferences a null provider.
     */
    public CounterItemProvider icon;

    public IconNavbarView(AppCompatActivity context, int windowId, NavBarContract navbar,
                          WebPageConfig config, CounterItemProvider icon,
                          String initialUrl) {
        super(context, windowId, navbar, config, initialUrl);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(navbar, "navbar");
        Intrinsics.checkNotNullParameter(config, "config");
        Intrinsics.checkNotNullParameter(icon, "icon");
        Intrinsics.checkNotNullParameter(initialUrl, "initialUrl");
        this.icon = icon;
    }

    @Override
    public TabBarItem getTabBarItem() {
        return icon.createItem();
    }
}
