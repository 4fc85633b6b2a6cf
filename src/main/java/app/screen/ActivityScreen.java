/*
 * A screen hosted by an activity: it can be shown, refreshed and queried for its view, and it
 * handles activity results.
 */
package app.screen;

import android.content.Intent;
import android.view.View;

public interface ActivityScreen extends BaseScreen {
    void show();

    View getView();

    void refresh();

    boolean isVisible();

    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
