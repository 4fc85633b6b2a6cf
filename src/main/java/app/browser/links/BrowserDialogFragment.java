/*
 * Full-window dialog whose content is an in-app browser, built fresh each time the fragment's view
 * is created. It reads the url from the fragment arguments and passes it, with the webView and
 * userAgent fields, to the browser's loadPage.
 */
package app.browser.links;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.mivario.mobile.framework.ui.browsers.InternalBrowser;
import com.mivario.mobile.framework.ui.webview.CustomizableWebView;

/**
 * A dialog with an in-app browser for the url in its arguments (key_url). It shows webView, the
 * window a page opened, when there is one.
 */
public final class BrowserDialogFragment extends DialogFragment {
    public CustomizableWebView webView;
    public String userAgent = "";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        InternalBrowser browser = new InternalBrowser(requireContext());
        // requireArguments throws when the fragment has no arguments; a missing key_url gives a
        // null url.
        browser.loadPage(webView, requireArguments().getString("key_url"), userAgent);
        return browser;
    }

    @Override
    public void onStart() {
        // The layout is set after super.onStart, by which point the dialog's window exists.
        super.onStart();
        // A web view has no size of its own, so the dialog takes the whole window.
        requireDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
