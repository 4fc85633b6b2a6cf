/*
 * Binds one fixed tab index to a navigation bar, so a click on that tab selects it.
 */
package app.bottomnav;

import android.view.View;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

/**
 * Click listener for a tab.
 */
public class TabClickListener implements View.OnClickListener {
    public final AHBottomNavigation navigation;
    public final int index;

    @Override
    public void onClick(View view) {
        // Passes true on every click, including clicks on the tab that is already selected.
        navigation.setCurrentItem(index, true);
    }

    public TabClickListener(AHBottomNavigation navigation, int index) {
        this.navigation = navigation;
        this.index = index;
    }
}
