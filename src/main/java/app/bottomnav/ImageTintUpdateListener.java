/*
 * Re-tints one drawable with each frame's animated color and puts the result on an image view.
 */
package app.bottomnav;

import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.aurelhubert.ahbottomnavigation.AHHelper;

/**
 * Animates ImageView drawable tint.
 */
public final class ImageTintUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final ImageView imageView;
    public final Drawable drawable;
    public final boolean tintEnabled;

    public ImageTintUpdateListener(ImageView imageView, Drawable drawable, boolean tintEnabled) {
        this.imageView = imageView;
        this.drawable = drawable;
        this.tintEnabled = tintEnabled;
    }

    @Override
    public void onAnimationUpdate(final ValueAnimator animation) {
        // Receives the drawable, the current Integer color and the tintEnabled flag. The animator
        // must produce Integer values, or the cast fails.
        Drawable wrapped = AHHelper.getTintDrawable(
                drawable,
                (int) animation.getAnimatedValue(),
                tintEnabled
        );
        imageView.setImageDrawable(wrapped);
        // A layout pass is requested after every drawable swap, not only when the size changes.
        imageView.requestLayout();
    }

}
