/*
 * Copies each frame's animated float value from a ValueAnimator onto the alpha of one view.
 */
package app.bottomnav;

import android.animation.ValueAnimator;
import android.view.View;

/**
 * Animates View alpha.
 */
public final class AlphaUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final View view;

    public AlphaUpdateListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(final ValueAnimator animation) {
        // The cast needs the animator to yield Float values, such as from ValueAnimator.ofFloat,
        // or it throws ClassCastException.
        float floatValue = (float) animation.getAnimatedValue();
        view.setAlpha(floatValue);
    }
}
