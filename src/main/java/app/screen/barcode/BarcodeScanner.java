/*
 * Starts a ZXing IntentIntegrator scan from an AppCompatActivity. The current BarcodeDelegate
 * supplies the prompt and the barcode formats to accept. The delegate is a public field that
 * defaults to PassThroughBarcodeDelegate, and it can be replaced before startScan is called.
 */
package app.screen.barcode;

import com.google.zxing.integration.android.IntentIntegrator;
import com.mivario.mobile.framework.section.elements.features.BarcodeDelegate;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class BarcodeScanner {
    public BarcodeDelegate delegate;
    public String pattern;
    public final AppCompatActivity context;

    public final void startScan(String pattern) {
        Intrinsics.checkNotNullParameter(pattern, "pattern");

        // Kept in the field; this method does not read it again.
        this.pattern = pattern;
        IntentIntegrator integration = new IntentIntegrator(context);
        String prompt = delegate.getPrompt();
        // A null prompt leaves IntentIntegrator's own default text in place.
        if (prompt != null) {
            integration.setPrompt(prompt);
        }

        List<com.mivario.mobile.framework.section.elements.features.BarcodeDelegate.BarcodeFormat>
                formats = delegate.shouldExpectFormats();
        // An empty list, which PassThroughBarcodeDelegate returns, leaves the formats
        // unrestricted. Otherwise each format's zxing name is added in list order, so two formats
        // give a list of two names.
        if (!formats.isEmpty()) {
            ArrayList<String> formatList = new ArrayList<>(formats.size());
            Iterator<BarcodeDelegate.BarcodeFormat> iterator = formats.iterator();
            while (iterator.hasNext()) {
                formatList.add(iterator.next().getZxingName());
            }
            integration.setDesiredBarcodeFormats(formatList);
        }

        // Builds the SCAN intent for the default capture activity, with the formats and options
        // above, and starts it for a result.
        // The result comes back through that activity's onActivityResult under IntentIntegrator's
        // request code.
        integration.initiateScan();
    }

    public BarcodeScanner(AppCompatActivity context) {
        Intrinsics.checkNotNullParameter(context, "context");

        this.context = context;
        // Pass-through delegate until it is replaced; the pattern starts out empty.
        this.delegate = PassThroughBarcodeDelegate.INSTANCE;
        this.pattern = "";
    }
}
