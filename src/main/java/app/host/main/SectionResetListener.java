/*
 * Reacts to cart value changes by walking the presenter's sections with a running zero-based
 * index. It resets each section's screen data unless that index equals `presenter.currentTab`. The
 * first cart value is ignored.
 */
package app.host.main;

import app.login.view2.IconScreen;
import app.screen.ScanScreen;
import app.webview.state.CartListener;

import com.mivario.mobile.framework.MainScreenPresenter;

import java.util.Iterator;

import kotlin.collections.CollectionsKt;

// Resets every section except the one on the current tab.
public final class SectionResetListener implements CartListener {
    public final MainScreenPresenter presenter;

    public SectionResetListener(MainScreenPresenter mainScreenPresenter) {
        this.presenter = mainScreenPresenter;
    }

    @Override
    public void onFirstCartValue(int i) {
    }

    @Override
    public void onCartValueChanged(int value) {
        // For example, with three sections and `currentTab` 1, sections 0 and 2 are reset and
        // section 1 keeps its data.
        int count = 0;
        Iterator<? extends IconScreen> iterator = this.presenter.sections.iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            int index = count + 1;
            // `count` goes negative only if the index wraps past `Integer.MAX_VALUE`, which raises
            // an index overflow error.
            if (count < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            ScanScreen screen = (IconScreen) next;
            if (count != this.presenter.currentTab) {
                screen.getScreenData().reset();
            }
            count = index;
        }
    }
}
