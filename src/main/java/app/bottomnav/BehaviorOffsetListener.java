/*
 * Forwards each frame of a view property animation to an optional position listener, reporting how
 * much of the view remains on screen.
 */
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
        AHBottomNavigation.OnNavigationPositionListener listener = positionListener;
        // A null listener turns every update into a no-op.
        if (listener != null) {
            // Visible height is the measured height minus the downward translation, truncated to
            // int. For example, height 56 with translationY 20 reports 36.
            float visibleHeight = view.getMeasuredHeight() - view.getTranslationY();
            listener.onPositionChange((int) (visibleHeight + 0.0f));
        }
    }

    public BehaviorOffsetListener(AHBottomNavigation.OnNavigationPositionListener positionListener) {
        this.positionListener = positionListener;
    }
}
