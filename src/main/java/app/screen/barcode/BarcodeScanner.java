package app.screen.barcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import b.g.d.s.a.g_2;

import com.mivario.mobile.framework.section.elements.features.BarcodeDelegate;
import com.journeyapps.barcodescanner.CaptureActivity;

import f.b.c.e_2;

import i.r.c.h_2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Launches a capture activity with a ZXing SCAN intent. delegate starts as
 * PassThroughBarcodeDelegate and can be replaced.
 */
public final class BarcodeScanner {
    public BarcodeDelegate delegate;
    public String pattern;
    public final e_2 context;

    public final void startScan(String pattern) {
        h_2.e(pattern, "pattern");

        // This is overwritten on each call, so only the latest pattern is kept.
        this.pattern = pattern;
        b.g.d.v.a.a integration = new b.g.d.v.a.a(context);
        String prompt = delegate.getPrompt();
        // A null prompt adds no PROMPT_MESSAGE option.
        if (prompt != null) {
            integration.d.put("PROMPT_MESSAGE", prompt);
        }

        List<com.mivario.mobile.framework.section.elements.features.BarcodeDelegate.BarcodeFormat>
                formats = delegate.shouldExpectFormats();
        // An empty list leaves the format option as it was.
        if (!formats.isEmpty()) {
            ArrayList<String> formatList = new ArrayList<>(g_2.p(formats, 10));
            Iterator<BarcodeDelegate.BarcodeFormat> iterator = formats.iterator();
            while (iterator.hasNext()) {
                formatList.add(iterator.next().getZxingName$framework_release());
            }
            integration.e = formatList;
        }

        // Build the scan intent for the capture activity, falling back to the default one
        Activity activity = integration.c;
        if (integration.f == null) {
            integration.f = CaptureActivity.class;
        }
        Class captureActivity = integration.f;
        Intent intent = new Intent(activity, captureActivity);
        intent.setAction("com.google.zxing.client.android.SCAN");
        if (integration.e != null) {
            // Names are joined with commas. For example, QR_CODE and EAN_13 become the extra
            // "QR_CODE,EAN_13".
            StringBuilder builder = new StringBuilder();
            for (String format : integration.e) {
                if (builder.length() > 0) {
                    builder.append(',');
                }
                builder.append(format);
            }
            intent.putExtra("SCAN_FORMATS", builder.toString());
        }
        intent.addFlags(67108864);
        intent.addFlags(524288);

        // Copy the extra options into the intent, keeping their types where possible
        for (Map.Entry<String, Object> entry : integration.d.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            Serializable serializable;
            // Integer, Long, Boolean, Double and Float keep their type, and a Bundle is put as a
            // Bundle. Any other value is sent as its toString().
            if (value instanceof Integer) {
                serializable = (Integer) value;
            } else if (value instanceof Long) {
                serializable = (Long) value;
            } else if (value instanceof Boolean) {
                serializable = (Boolean) value;
            } else if (value instanceof Double) {
                serializable = (Double) value;
            } else {
                if (!(value instanceof Float)) {
                    if (value instanceof Bundle) {
                        intent.putExtra(key, (Bundle) value);
                        continue;
                    }
                    intent.putExtra(key, value.toString());
                    continue;
                }
                serializable = (Float) value;
            }
            intent.putExtra(key, serializable);
        }
        int requestCode = integration.g;
        // The result comes back through that activity's onActivityResult under this request code.
        integration.c.startActivityForResult(intent, requestCode);
    }

    public BarcodeScanner(e_2 context) {
        h_2.e(context, "context");

        this.context = context;
        this.delegate = PassThroughBarcodeDelegate.INSTANCE;
        // Stays empty until the first startScan call.
        this.pattern = "";
    }
}
