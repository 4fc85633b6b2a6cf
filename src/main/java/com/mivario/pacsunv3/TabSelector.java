/*
 * Reload action bound to one section in onSectionsLoaded. invoke reloads the starting URL of the
 * section at the captured index, looked up from getSections on every call.
 */
package com.mivario.pacsunv3;

import app.login.view.LoginView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.List;

public final class TabSelector extends Lambda implements Function0 {
    public final int index;
    public final MainActivity activity;

    public TabSelector(int index, MainActivity activity) {
        super(0);
        this.index = index;
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        List<LoginView> sections = activity.getSections();
        sections.get(index).reloadStartingUrl(true);

        return Unit.INSTANCE;
    }
}
