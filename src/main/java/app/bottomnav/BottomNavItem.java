/*
 * Describes one navigation entry by a label and a drawable resource id. The icon is resolved on
 * demand, falling back to a stored drawable when no id is set.
 */
package app.bottomnav;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

public class BottomNavItem {
    public String label;
    public int resId;
    public Drawable fallbackDrawable;

    public Drawable resolveDrawable(Context context) {
        int resId = this.resId;
        // Zero means no resource, so fallbackDrawable is returned, which may be null because the
        // constructor never sets it.
        if (resId != 0) {
            try {
                return AppCompatResources.getDrawable(context, resId);
            } catch (Resources.NotFoundException e) {
                return context.getDrawable(this.resId);
            }
        } else {
            return this.fallbackDrawable;
        }
    }


    public BottomNavItem(String label, int resId) {
        this.label = "";
        this.resId = 0;
        this.label = label;
        this.resId = resId;
    }
}
