package app.login.view2;

import app.navbar.NavBarContract;
import app.screen.counter.CounterItemProvider;
import app.tabbar.TabBarItem;
import app.web.section.WebPageConfig;
import app.web.section.WebSectionView;

import f.b.c.e_2;

import i.r.c.h_2;

/**
 * Sezione web che fornisce un'icona.
 */
public class IconNavbarView extends WebSectionView implements IconScreen {
    /**
     * Assigned only after the super constructor returns, so getView2 must not be reached from that
     * constructor or it dereferences a null provider.
     */
    public CounterItemProvider icon;

    public IconNavbarView(e_2 context, int windowId, NavBarContract navbar,
                          WebPageConfig config, CounterItemProvider icon,
                          String initialUrl) {
        super(context, windowId, navbar, config, initialUrl);
        h_2.e(context, "context");
        h_2.e(navbar, "navbar");
        h_2.e(config, "config");
        h_2.e(icon, "icon");
        h_2.e(initialUrl, "initialUrl");
        this.icon = icon;
    }

    @Override
    public TabBarItem getView2() {
        return icon.createItem();
    }
}
