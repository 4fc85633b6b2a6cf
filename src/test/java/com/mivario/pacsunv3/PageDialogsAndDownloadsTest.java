/*
 * Checks what a page can ask of the app: JavaScript dialogs, file inputs, downloads,
 * pull-to-refresh, and a reload after a network failure. Each test starts the app, waits until the
 * presenter has sections, and keeps the first one as home. It then calls the web view's chrome
 * client, download listener or view client as the engine would. Dialog buttons are pressed through
 * Robolectric's latest dialog, with a short clock run after each press.
 */
package com.mivario.pacsunv3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.web.section.WebSectionView;

import com.july.pacsun.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Issue 12: what a page asks of the app: JavaScript dialogs, files, downloads, pull-to-refresh and
 * a reload once the network is back.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PageDialogsAndDownloadsTest {
    private AppStart app;
    private WebSectionView home;

    @After
    public void stop() {
        app.stop();
    }

    private void start() throws Exception {
        app = new AppStart();
        app.runUntil(() -> !app.activity.presenter.sections.isEmpty());
        home = (WebSectionView) app.activity.presenter.sections.get(0);
    }

    private WebChromeClient chrome() {
        return shadowOf(home.webView).getWebChromeClient();
    }

    /** The page's end of a dialog; Robolectric records a cancel itself. */
    private static JsPromptResult result() {
        // The result's receiver does nothing; confirm and cancel are read back from the result
        // itself or from its shadow.
        return new JsPromptResult(done -> { });
    }

    /** What a page's plain file input asks for. */
    private static final WebChromeClient.FileChooserParams ANY_FILE = new WebChromeClient.FileChooserParams() {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[] {""}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return null; }
    };

    private AlertDialog shown() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(int button) throws Exception {
        // Runs 100 ms after the click so the dialog's handlers can finish before the test reads
        // the result.
        shown().getButton(button).performClick();
        app.run(100);
    }

    @Test
    public void dialogsAnswerThePageAndPullToRefreshReloadsTheSection() throws Exception {
        start();
        String page = "https://shop.example/";
        JsPromptResult alert = result();
        // true from onJsAlert means the app shows the dialog itself and will complete the result.
        assertTrue(chrome().onJsAlert(home.webView, page, "Added to bag", alert));
        assertEquals("Added to bag", ((TextView) shown().findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(alert.getResult());
        JsPromptResult confirm = result();
        chrome().onJsConfirm(home.webView, page, "Remove?", confirm);
        press(DialogInterface.BUTTON_NEGATIVE);
        // The negative button of a confirm cancels its result.
        assertTrue(shadowOf(confirm).wasCancelled());
        JsPromptResult prompt = result();
        chrome().onJsPrompt(home.webView, page, "Gift note", "Happy", prompt);
        // The prompt uses the app's own layout, R.id.message and R.id.value, while the alert uses
        // the platform's message view.
        assertEquals("Gift note", ((TextView) shown().findViewById(R.id.message)).getText().toString());
        ((EditText) shown().findViewById(R.id.value)).setText("Happy birthday");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Happy birthday", prompt.getStringResult());
        JsPromptResult cancelled = result();
        chrome().onJsPrompt(home.webView, page, "Gift note", "", cancelled);
        // Dismissing the prompt without a button also cancels its result.
        shown().cancel();
        app.run(100);
        assertTrue(shadowOf(cancelled).wasCancelled());

        // a touch on the page turns pulling off until the page is scrolled to its top edge
        home.getScreenData().navigateTo("https://shop.example/sale");
        SwipeRefreshLayout pull = home.getRootView().findViewById(R.id.pull_to_refresh);
        // A touch at (200, 100) disables pulling, so scrolling inside the page cannot start a
        // refresh.
        home.webView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
        assertFalse(pull.isEnabled());
        // clampedY true means the page hit its top edge, which enables pulling again.
        home.webView.onOverScrolled(0, 0, false, true);
        assertTrue(pull.isEnabled());
        // pulled down, the layout calls its refresh listener (Robolectric plays no drag animation to
        // its end), and the section goes back to its start page
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(pull)).onRefresh();
        app.run(200);
        // Refresh loads the start page and clears the back history.
        assertEquals(page, home.webView.getUrl());
        assertTrue(shadowOf(home.webView).wasClearHistoryCalled());
    }

    @Test
    public void aFileInputGetsThePickedFileOrNothingAndCanAskAgain() throws Exception {
        start();
        MainActivity activity = app.activity;
        // A fake camera app lets the image-capture intent resolve, so the chooser can offer a
        // camera entry.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        List<Uri[]> files = new ArrayList<>();
        // Each call of the callback appends its array, so files.get(n) is the result of the n-th
        // chooser.
        ValueCallback<Uri[]> upload = files::add;

        // camera refused: documents only
        assertTrue(chrome().onShowFileChooser(home.webView, upload, ANY_FILE));
        // With a camera present, the app asks for the camera permission before it shows any
        // chooser.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(13424, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Denied: the chooser wraps only ACTION_GET_CONTENT and has no initial intents.
        assertNull(chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        Uri receipt = Uri.parse("content://com.example.documents/receipt.pdf");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(receipt));
        assertArrayEquals(new Uri[] {receipt}, files.get(0));

        // camera granted: a camera entry that writes to a file of the app; cancelled: no file
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        chrome().onShowFileChooser(home.webView, upload, ANY_FILE);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        // Granted: the first initial intent targets the camera app and writes its photo to a
        // content uri.
        Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("com.example.camera", capture.getComponent().getPackageName());
        assertEquals("content", ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        // A cancelled chooser answers with an empty array, not null, and the app can then start a
        // new chooser.
        assertEquals(0, files.get(1).length);
        chrome().onShowFileChooser(home.webView, upload, ANY_FILE);
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void downloadsGoToTheDownloadManagerAndACsvDataUrlIsSavedAndShared() throws Exception {
        start();
        MainActivity activity = app.activity;
        DownloadListener downloads = shadowOf(home.webView).getDownloadListener();
        // The cookie is set for the download's host so the request can carry it.
        CookieManager.getInstance().setCookie("https://shop.example/", "session=abc");

        downloads.onDownloadStart("https://shop.example/invoice.pdf", "Shop/1", "attachment; filename=\"invoice.pdf\"",
                "application/pdf", 1234);
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        List<Pair<String, String>> headers = shadowOf(request).getRequestHeaders();
        // The cookie and the user agent become request headers, and the file name is taken from
        // the Content-Disposition header.
        assertTrue(headers.contains(Pair.create("cookie", "session=abc")));
        assertTrue(headers.contains(Pair.create("User-Agent", "Shop/1")));
        assertEquals("invoice.pdf", shadowOf(request).getDestination().getLastPathSegment());

        // a csv the page builds itself, with no charset
        downloads.onDownloadStart("data:text/csv,name%2Cqty%0Asocks%2C2", "Shop/1", "attachment; filename=\"order.csv\"",
                "text/csv", 0);
        File saved = new File(activity.getCacheDir(), "order.csv");
        assertEquals("name,qty\nsocks,2", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(FileProvider.getUriForFile(activity, "com.july.pacsun.fileprovider", saved),
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    @Test
    public void aPageThatFailedWithoutNetworkReloadsWhenTheNetworkIsBack() throws Exception {
        start();
        ConnectivityManager connectivity = app.activity.getSystemService(ConnectivityManager.class);
        // A host-lookup failure followed by an available network makes the page reload exactly
        // once.
        shadowOf(home.webView).getWebViewClient().onReceivedError(home.webView, WebViewClient.ERROR_HOST_LOOKUP,
                "net::ERR_NAME_NOT_RESOLVED", "https://shop.example/");
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        assertEquals(1, shadowOf(home.webView).getReloadInvocations());

        // a failure of another kind leaves the page as it is when a network comes
        shadowOf(home.webView).getWebViewClient().onReceivedError(home.webView, WebViewClient.ERROR_CONNECT,
                "net::ERR_CONNECTION_REFUSED", "https://shop.example/");
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        assertEquals(1, shadowOf(home.webView).getReloadInvocations());
    }
}
