/*
 * Records bottom-navigation tab selections. When a scroll ends on a tab index, the listener looks
 * up that tab's name in the `tab_names` resource array. It sends a Firebase Analytics event
 * carrying that name, and a scroll start only writes a debug log.
 */
package app.main.listeners;

import android.os.Bundle;

import app.webview.listener.ScrollListener;

import com.mivario.pacsunv3.MainActivity;
import com.mivario.pacsunv3.MainApplication;
import com.july.pacsun.R;

import kotlin.jvm.internal.Intrinsics;

import timber.log.Timber;

public final class TabListener extends ScrollListener
{
    public static final String TAG = "a";

    public final MainActivity mainActivity;

    public TabListener(MainActivity mainActivity)
    {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onScrollEnd(int index)
    {
        // The index must lie within `tab_names`, or the array access throws. Both lookups read the
        // same entry, so `tabName` and `navigationText` are always equal.
        String tabName = mainActivity.getResources().getStringArray(R.array.tab_names)[index];
        String navigationText = mainActivity.getResources().getStringArray(R.array.tab_names)[index];

        MainActivity mainActivity = this.mainActivity;
        Intrinsics.checkNotNull(mainActivity);

        //Log analytics event for bottom nav tab clicks
        Bundle bundle = new Bundle();
        bundle.putString(mainActivity.getString(R.string.screen_name), tabName);
        bundle.putString(mainActivity.getString(R.string.navigation_text), navigationText);
        // The event name and both bundle keys come from string resources, not literals.
        MainApplication.getFirebaseAnalytics().logEvent(mainActivity.getString(R.string.native_bar_tab_click), bundle);

        Timber.d(TAG + " onSectionSelected: " + index);
    }

    @Override
    public void onScrollStart(int index) {
        Timber.d(TAG + " onSameSectionSelected: " + index);
    }
}
