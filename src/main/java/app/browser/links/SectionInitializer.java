/*
 * Used as a per-section function: each section passed in gets a new ErrorListener on its screen
 * data, which stops the presenter's connectivity monitor when that section reports a failure with
 * ordinal 0.
 */
package app.browser.links;

import app.login.view2.IconScreen;
import app.screen.ScanScreen;

import com.mivario.mobile.framework.MainScreenPresenter;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

public final class SectionInitializer extends Lambda implements Function1 {
    public final MainScreenPresenter presenter;

    public SectionInitializer(MainScreenPresenter mainScreenPresenter) {
        super(1);
        this.presenter = mainScreenPresenter;
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        // An argument that is not an IconScreen throws ClassCastException before the null check.
        ScanScreen section = (IconScreen) obj;
        Intrinsics.checkNotNullParameter(section, "section");
        section.getScreenData().addUrlListener(new ErrorListener(this));
        return Unit.INSTANCE;
    }
}
