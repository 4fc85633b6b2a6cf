/*
 * Adapts a presenter to `ViewProvider`, fetching the view on demand instead of caching it.
 */
package app.host.main;

import android.view.View;

import app.screen.ViewProvider;

import com.mivario.mobile.framework.MainScreenPresenter;

// Provides the presenter's section progress indicator.
public final class SectionProgressProvider implements ViewProvider {
    public final MainScreenPresenter presenter;

    public SectionProgressProvider(MainScreenPresenter mainScreenPresenter) {
        this.presenter = mainScreenPresenter;
    }

    @Override
    public View getView() {
        // Reads `presenter.view` anew on every call, so the result follows whichever view the
        // presenter holds then.
        return presenter.view.getSectionProgress();
    }
}
