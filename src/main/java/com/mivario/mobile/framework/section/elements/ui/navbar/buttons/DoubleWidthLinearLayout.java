/*
 * A LinearLayout that keeps any positive fixed width at twice the height. It rewrites the passed
 * params object itself before applying it.
 */
package com.mivario.mobile.framework.section.elements.ui.navbar.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public final class DoubleWidthLinearLayout extends LinearLayout {

    public DoubleWidthLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // A positive width is replaced by twice the height.
        if (params.width > 0) {
            // Example: a height of 40 gives a width of 80. MATCH_PARENT and WRAP_CONTENT widths
            // are negative, so they are kept as given.
            params.width = params.height * 2;
        }
        super.setLayoutParams(params);
    }
}
