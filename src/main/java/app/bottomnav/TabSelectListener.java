package app.bottomnav;

import android.view.View;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

/**
 * Click listener for a tab.
 */
public class TabSelectListener implements View.OnClickListener {
    public final AHBottomNavigation navigation;
    public final int index;

    /**
     * This works like TabClickListener: it selects the fixed index, also passing true.
     */
    @Override
    public void onClick(View view) {
        navigation.setCurrentItem(index, true);
    }

    public TabSelectListener(AHBottomNavigation navigation, int index) {
        this.navigation = navigation;
        this.index = index;
    }
}
