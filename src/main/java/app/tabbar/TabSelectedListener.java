package app.tabbar;

import app.host.main.PresenterRef;
import app.webview.listener.ScrollListener;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

/**
 * Selecting a new tab switches to it. Tapping the current tab again notifies its page and any
 * scroll listener.
 */
public final class TabSelectedListener implements AHBottomNavigation.e_2 {

    public final TabBarPresenter.NavigationInit navigationHolder;

    @Override
    public final boolean a(int position, boolean wasSelected) {
        if (!wasSelected) {
            TabBarView.Listener listener = this.navigationHolder.getPresenter().listener;
            if (listener != null) {
                ((PresenterRef) listener).presenter.selectTab(position);
            }
        } else {
            TabBarView.Listener listener = this.navigationHolder.getPresenter().listener;
            if (listener != null) {
                PresenterRef presenterRef = (PresenterRef) listener;
                // position must be a valid index into the presenter's tabs.
                presenterRef.presenter.tabs.get(position).getPage().onReselected();
                ScrollListener scrollListener = presenterRef.presenter.scrollHolder.listener;
                if (scrollListener != null) {
                    scrollListener.onTabReselected(position);
                }
            }
        }
        // The selection is always accepted.
        return true;
    }

    public TabSelectedListener(TabBarPresenter.NavigationInit navigationHolder) {
        super();
        this.navigationHolder = navigationHolder;
    }
}
