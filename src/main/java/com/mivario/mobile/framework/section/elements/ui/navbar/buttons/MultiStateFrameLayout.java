package com.mivario.mobile.framework.section.elements.ui.navbar.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class MultiStateFrameLayout extends FrameLayout {

    public FrameLayout.LayoutParams childLayoutParams;

    public MultiStateFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // The first size given is kept for the children, centered; the layout itself wraps its width.
        if (childLayoutParams == null) {
            // Only the first call's width and height are captured. Later calls never resize the
            // children, so a new child size must go through childLayoutParams.
            childLayoutParams = new FrameLayout.LayoutParams(params.width, params.height, Gravity.CENTER);
        }
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        super.setLayoutParams(params);
        // Only the first child, if any, gets the stored child params. With none, nothing else is
        // updated.
        View firstChild = getChildCount() == 0 ? null : getChildAt(0);
        if (firstChild != null) {
            firstChild.setLayoutParams(childLayoutParams);
        }
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        FrameLayout.LayoutParams childLayoutParams = this.childLayoutParams;
        // Before the first setLayoutParams no params are stored, so an added child keeps its own.
        if (childLayoutParams != null) {
            child.setLayoutParams(childLayoutParams);
        }
    }
}
