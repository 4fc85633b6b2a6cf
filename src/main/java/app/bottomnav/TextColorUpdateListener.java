/*
 * Sets each frame's animated integer value from a ValueAnimator as the text color of one text
 * view.
 */
package app.bottomnav;

import android.animation.ValueAnimator;
import android.widget.TextView;

/**
 * Animates TextView text color.
 */
public final class TextColorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final TextView textView;

    public TextColorUpdateListener(TextView textView) {
        this.textView = textView;
    }

    @Override
    public void onAnimationUpdate(final ValueAnimator animation) {
        // Needs Integer animated values, such as ARGB colors from ofArgb; a Float animator would
        // fail this cast.
        textView.setTextColor(((Integer) animation.getAnimatedValue()).intValue());
    }
}
