/*
 * Periodic UI task for MainActivity. Each run asks the full-screen browser's WebView, if there is
 * one, to check its current URL. Once the first load is over, it disposes the login section while
 * login is pending, or else every section. It then reschedules itself on the activity's handler,
 * so clearing the started flag ends the loop after the current run.
 */
package app.browser.links;

import android.os.Handler;

import app.host.main.MainActivity;
import app.login.view2.IconScreen;
import app.screen.BaseScreen;

import com.mivario.mobile.framework.MainScreenPresenter;
import com.mivario.mobile.framework.ui.browsers.InternalBrowser;
import com.mivario.mobile.framework.ui.webview.CustomizableWebView;

import java.util.Iterator;
import kotlin.jvm.internal.Intrinsics;

public final class UiRefreshTask implements Runnable {
    public final MainActivity activity;

    public UiRefreshTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public void run() {
        InternalBrowser internalBrowser = this.activity.fullScreenBrowser;
        if (internalBrowser != null) {
            CustomizableWebView webView = internalBrowser.webView;
            // A fullScreenBrowser whose webView was never set throws here rather than being
            // skipped.
            if (webView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("webView");
                throw null;
            }
            webView.checkCurrentUrl();
        }
        if (!this.activity.presenter.firstLoad) {
            if (this.activity.presenter.loginPending) {
                MainScreenPresenter mainScreenPresenter = this.activity.presenter;
                BaseScreen baseScreen = mainScreenPresenter.loginSection;
                if (baseScreen != null) {
                    baseScreen.dispose();
                } else {
                    // A pending login with no loginSection set is reported as an uninitialized
                    // property.
                    Intrinsics.throwUninitializedPropertyAccessException("loginSection");
                    throw null;
                }
            } else {
                Iterator<? extends IconScreen> it = this.activity.presenter.sections.iterator();
                while (it.hasNext()) {
                    it.next().dispose();
                }
            }
        }
        // Re-posts itself every 100 ms while the activity is started
        if (this.activity.started) {
            Handler handler = this.activity.handler;
            if (handler != null) {
                // A null handler also ends the loop, since nothing else reposts the task.
                handler.postDelayed(this, 100);
            }
        }
    }
}
