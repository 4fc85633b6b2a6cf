package app.screen.barcode;

import android.webkit.JavascriptInterface;

import app.login.js.provider.StringSupplier;

import i.r.c.h_2;

public final class BarcodeJsInterface implements StringSupplier {
    public final BarcodeScanner scanner;

    @Override
    public String get() {
        return "fa_barcode";
    }

    /**
     * Callable from page JavaScript. url_pattern goes to startScan and is kept as
     * BarcodeScanner.pattern.
     */
    @JavascriptInterface
    public final void scan(String url_pattern) {
        h_2.e(url_pattern, "url_pattern");

        o.a.a.a("Barcode scanner was called from JS");
        this.scanner.startScan(url_pattern);
    }

    public BarcodeJsInterface(BarcodeScanner scanner) {
        super();
        this.scanner = scanner;
    }
}
