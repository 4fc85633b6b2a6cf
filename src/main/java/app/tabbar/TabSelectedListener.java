/*
 * Routes bottom-bar taps. A tap on a new tab asks the host presenter to select it. A tap on the
 * already selected tab scrolls that section to the top and reports the start of the scroll.
 * Nothing happens until the TabBarPresenter has a listener, which is cast to PresenterRef.
 */
package app.tabbar;

import app.host.main.PresenterRef;
import app.webview.listener.ScrollListener;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

public final class TabSelectedListener implements AHBottomNavigation.OnTabSelectedListener {

    public final TabBarPresenter.NavigationInit navigationHolder;

    @Override
    public final boolean onTabSelected(int position, boolean wasSelected) {
        if (!wasSelected) {
            // The cast assumes any listener set on the presenter is a PresenterRef; another type
            // throws ClassCastException.
            TabBarView.Listener listener = this.navigationHolder.getPresenter().listener;
            if (listener != null) {
                ((PresenterRef) listener).presenter.selectTab(position);
            }
        } else {
            TabBarView.Listener listener = this.navigationHolder.getPresenter().listener;
            if (listener != null) {
                PresenterRef presenterRef = (PresenterRef) listener;
                // position must be a valid index into the presenter's sections; its page scrolls to
                // the top.
                presenterRef.presenter.sections.get(position).getScreenData().scrollToTop(true);
                // The scroll callback is optional; when it is absent, only the scroll itself
                // happens.
                ScrollListener scrollListener = presenterRef.presenter.tabNavigator.callback;
                if (scrollListener != null) {
                    scrollListener.onScrollStart(position);
                }
            }
        }
        // Returns true in both branches, so the bar accepts every selection.
        return true;
    }

    public TabSelectedListener(TabBarPresenter.NavigationInit navigationHolder) {
        super();
        this.navigationHolder = navigationHolder;
    }
}
