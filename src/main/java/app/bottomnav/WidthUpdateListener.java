/*
 * Writes each frame's animated float value from a ValueAnimator into one view's layout width,
 * rounded to whole pixels.
 */
package app.bottomnav;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Animates View width.
 */
public final class WidthUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final View view;

    public WidthUpdateListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(final ValueAnimator animation) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Rounds to the nearest integer, so 47.5 becomes 48. The view must already have layout
        // params, and the animator must yield Float values.
        layoutParams.width = Math.round((float) animation.getAnimatedValue());
        // Setting the params back requests a new layout; changing only the field would not.
        view.setLayoutParams(layoutParams);
    }
}
