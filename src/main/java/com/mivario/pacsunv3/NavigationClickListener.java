/*
 * Handles header navigation messages for one section. A "back" message triggers the activity's
 * back handling, and every message, "back" included, is logged to Firebase as a header navigation
 * click with the tab's name from tab_names.
 */
package com.mivario.pacsunv3;

import android.content.Context;
import android.os.Bundle;

import app.webview.listener.StringCallback;

import com.july.pacsun.R;

import kotlin.jvm.internal.Intrinsics;

public final class NavigationClickListener implements StringCallback {
    public final int tabIndex;
    public final MainActivity activity;

    public NavigationClickListener(int tabIndex, MainActivity activity) {
        this.tabIndex = tabIndex;
        this.activity = activity;
    }

    @Override
    public void onMessage(String message) {
        if (message != null && message.equals("back")) {
            activity.onBackPressed();
        }
        Context context = activity.appContext;
        // tab_names needs an entry at tabIndex, or this lookup throws
        // ArrayIndexOutOfBoundsException.
        String screenName = activity.getResources().getStringArray(R.array.tab_names)[tabIndex];
        Bundle bundle = new Bundle();
        Intrinsics.checkNotNull(context);
        bundle.putString(context.getString(R.string.screen_name), screenName);
        bundle.putString(context.getString(R.string.navigation_text), message);
        MainApplication.getFirebaseAnalytics().logEvent(context.getString(R.string.header_navigation_click), bundle);

    }

}
