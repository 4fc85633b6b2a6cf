/*
 * Supplies the View that a screen shows.
 */
package app.screen;

import android.view.View;

public interface ViewProvider {
    View getView();
}
