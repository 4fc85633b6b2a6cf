package app.bottomnav;

import android.view.View;

import androidx.core.view.ViewPropertyAnimatorUpdateListener;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

/**
 * Reports the visible height of the animated view to the behavior's position listener.
 */
public class BehaviorOffsetListener implements ViewPropertyAnimatorUpdateListener {
    public final AHBottomNavigation.OnNavigationPositionListener positionListener;

    @Override
    public void onAnimationUpdate(View view) {
        AHBottomNavigation.OnNavigationPositionListener presenter = positionListener;
        if (presenter != null) {
            // The result is height minus translation. A 56 px view moved down 20 px reports 36,
            // and the int cast truncates fractions.
            float translationY = view.getMeasuredHeight() - view.getTranslationY();
            presenter.onPositionChange((int) (translationY + 0.0f));
        }
    }

    public BehaviorOffsetListener(AHBottomNavigation.OnNavigationPositionListener positionListener) {
        this.positionListener = positionListener;
    }
}
