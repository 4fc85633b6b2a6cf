package app.browser.links;

import app.login.view2.ViewProvider;
import app.screen.ScanScreen;

import com.mivario.mobile.framework.MainScreenPresenter;

import i.r.b.l_2;

/**
 * Attaches a new ErrorListener to each section it is applied to. Applying it twice to one section
 * registers two listeners and so two reloads.
 */
public final class SectionInitializer extends i.r.c.i_2 implements l_2 {
    public final MainScreenPresenter presenter;

    public SectionInitializer(MainScreenPresenter mainScreenPresenter) {
        super(1);
        this.presenter = mainScreenPresenter;
    }

    @Override // i.r.b.l_2
    public Object j(Object obj) {
        ScanScreen section = (ViewProvider) obj;
        i.r.c.h_2.e(section, "section");
        section.getScreenData().addUrlEventHandler(new ErrorListener(this));
        return i.m_2.a;
    }
}
