/*
 * Applies each frame's animated integer value from a ValueAnimator to one view as its background
 * color.
 */
package app.bottomnav;

import android.animation.ValueAnimator;
import android.view.View;

/**
 * Animates View background color.
 */
public final class BackgroundColorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final View view;

    public BackgroundColorUpdateListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(final ValueAnimator animation) {
        // The animator must yield Integer values, such as ARGB colors from ofArgb, or this cast
        // fails.
        view.setBackgroundColor(((Integer) animation.getAnimatedValue()).intValue());
    }
}
