/*
 * Handles a click on one section's header title. It logs a header navigation click with the tab's
 * name and the logo string, resets the first section to the top of its starting URL, and switches
 * the tab navigator to tab 0.
 */
package com.mivario.pacsunv3;

import android.content.Context;
import android.os.Bundle;

import app.login.view.LoginView;
import app.webview.events.ActionCallback;

import com.july.pacsun.R;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class TabChangeListener implements ActionCallback {
    public final int tabIndex;
    public final MainActivity activity;

    public TabChangeListener(int tabIndex, MainActivity activity) {
        this.tabIndex = tabIndex;
        this.activity = activity;
    }

    @Override
    public void onTrigger() {
        MainActivity mainActivity = activity;
        Context context = mainActivity.appContext;
        String pageTitle = mainActivity.getResources().getStringArray(R.array.tab_names)[tabIndex];
        String logo = activity.getString(R.string.logo);
        Bundle bundle = new Bundle();
        Intrinsics.checkNotNull(context);
        bundle.putString(context.getString(R.string.screen_name), pageTitle);
        bundle.putString(context.getString(R.string.navigation_text), logo);
        MainApplication.getFirebaseAnalytics().logEvent(context.getString(R.string.header_navigation_click), bundle);
        List sections = activity.getSections();
        Intrinsics.checkNotNullParameter(sections, "$this$getOrNull");
        LoginView firstSection;

        // getLastIndex is size minus one, so only an empty list is skipped; the first section is
        // reset whichever tab's title was clicked.
        if (CollectionsKt.getLastIndex(sections) >= 0) {
            firstSection = (LoginView)sections.get(0);
        } else {
            firstSection = null;
        }

        if (firstSection != null) {
            firstSection.scrollToTop(true);
            firstSection.reloadStartingUrl(false);
        }

        // Navigation to tab 0 happens even when there are no sections.
        activity.presenter.tabNavigator.navigate(0);
    }


}
