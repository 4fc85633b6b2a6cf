/*
 * Exposes barcode scanning to page JavaScript: scan passes the URL pattern it receives to
 * BarcodeScanner.startScan.
 */
package app.screen.barcode;

import android.webkit.JavascriptInterface;

import app.login.js.provider.StringSupplier;

import kotlin.jvm.internal.Intrinsics;
import timber.log.Timber;

public final class BarcodeJsInterface implements StringSupplier {
    public final BarcodeScanner scanner;

    @Override
    public String get() {
        // A fixed identifier string that this object supplies through StringSupplier.
        return "fa_barcode";
    }

    /**
     * Android calls JavascriptInterface methods on a WebView background thread, not on the UI
     * thread.
     */
    @JavascriptInterface
    public final void scan(String url_pattern) {
        Intrinsics.checkNotNullParameter(url_pattern, "url_pattern");

        Timber.d("Barcode scanner was called from JS");
        this.scanner.startScan(url_pattern);
    }

    public BarcodeJsInterface(BarcodeScanner scanner) {
        super();
        this.scanner = scanner;
    }
}
