package app.bottomnav;

import android.view.View;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationBehavior;

import f.i.l.v;

/**
 * Reports the visible height of the animated view to the behavior's listener.
 */
public class BehaviorOffsetListener implements v {
    public final AHBottomNavigationBehavior behavior;

    @Override
    public void a(View view) {
        AHBottomNavigation.d_2 presenter = behavior.n;
        if (presenter != null) {
            // The result is height minus translation. A 56 px view moved down 20 px reports 36,
            // and the int cast truncates fractions.
            float translationY = view.getMeasuredHeight() - view.getTranslationY();
            presenter.a((int) (translationY + 0.0f));
        }
    }

    public BehaviorOffsetListener(AHBottomNavigationBehavior behavior) {
        this.behavior = behavior;
    }
}
