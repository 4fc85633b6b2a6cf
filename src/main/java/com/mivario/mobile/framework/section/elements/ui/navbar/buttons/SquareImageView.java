/*
 * An image view that always measures itself as a square. It picks one side length from the
 * incoming measure specs and hands it to the parent measurement as an exact spec for both
 * dimensions.
 */
package com.mivario.mobile.framework.section.elements.ui.navbar.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public final class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        // Measures to a square, preferring an exact dimension when one is given.
        int size;
        // Example: an exact width of 120 with an exact height of 80 gives 80, and an exact width
        // of 120 with an AT_MOST height gives 120.
        if (widthMode == View.MeasureSpec.EXACTLY && widthSize > 0) {
            if (heightMode == View.MeasureSpec.EXACTLY && heightSize > 0) {
                size = Math.min(widthSize, heightSize);
            } else {
                size = widthSize;
            }
        } else if (heightMode == View.MeasureSpec.EXACTLY && heightSize > 0) {
            size = heightSize;
        } else {
            // When neither side is an exact positive size, the smaller spec size wins, so an
            // UNSPECIFIED spec with size 0 yields a 0 by 0 view.
            size = Math.min(widthSize, heightSize);
        }
        int finalMeasureSpec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
        super.onMeasure(finalMeasureSpec, finalMeasureSpec);
    }
}
