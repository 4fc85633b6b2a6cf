package app.screen.barcode;

import com.mivario.mobile.framework.section.elements.features.BarcodeDelegate;

import i.r.c.h_2;

import java.util.List;

/**
 * Default delegate. It returns the scanned input unchanged and always answers false to
 * shouldOverrideValueProcessing.
 */
public final class PassThroughBarcodeDelegate implements BarcodeDelegate {
    public static final PassThroughBarcodeDelegate INSTANCE = new PassThroughBarcodeDelegate();

    @Override
    public List<BarcodeFormat> shouldExpectFormats() {
        return i.n.h_2.m;
    }

    @Override
    public String onValue(String input, String format) {
        h_2.e(input, "input");
        h_2.e(format, "format");
        return input;
    }

    @Override
    public boolean shouldOverrideValueProcessing(String input, String format) {
        h_2.e(input, "input");
        h_2.e(format, "format");
        return false;
    }
}
