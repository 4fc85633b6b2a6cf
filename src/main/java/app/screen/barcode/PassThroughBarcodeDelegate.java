/*
 * Default BarcodeDelegate for BarcodeScanner. It names no expected formats, returns each scanned
 * value unchanged, and never takes over value processing.
 */
package app.screen.barcode;

import com.mivario.mobile.framework.section.elements.features.BarcodeDelegate;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import kotlin.collections.CollectionsKt;

public final class PassThroughBarcodeDelegate implements BarcodeDelegate {
    public static final PassThroughBarcodeDelegate INSTANCE = new PassThroughBarcodeDelegate();

    @Override
    public List<BarcodeFormat> shouldExpectFormats() {
        // An empty list, so BarcodeScanner applies no format restriction.
        return CollectionsKt.emptyList();
    }

    @Override
    public String onValue(String input, String format) {
        Intrinsics.checkNotNullParameter(input, "input");
        Intrinsics.checkNotNullParameter(format, "format");
        // Identity: the format is ignored and the input is returned as it is.
        return input;
    }

    @Override
    public boolean shouldOverrideValueProcessing(String input, String format) {
        Intrinsics.checkNotNullParameter(input, "input");
        Intrinsics.checkNotNullParameter(format, "format");
        // Always false, so scanned values go through the normal onValue path.
        return false;
    }
}
