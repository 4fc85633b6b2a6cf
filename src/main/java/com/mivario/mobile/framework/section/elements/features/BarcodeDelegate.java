/*
 * Only getPrompt has a default; an implementer must supply its formats and both value hooks, each
 * of which gets the scanned text with its format name.
 */
package com.mivario.mobile.framework.section.elements.features;

import java.util.List;

/**
 * Lets the app shape a barcode scan: the prompt, the formats and what the scanned value becomes.
 */
public interface BarcodeDelegate {
    /**
     * Null shows the scanner's own prompt.
     */
    default String getPrompt() {
        return null;
    }

    /**
     * An empty list accepts every format.
     */
    List<BarcodeFormat> shouldExpectFormats();

    String onValue(String input, String format);

    boolean shouldOverrideValueProcessing(String input, String format);

    /**
     * A format a delegate may expect; the app's only delegate expects none, so none is named yet.
     */
    enum BarcodeFormat {
        ;

        /**
         * The name zxing uses for the format in its SCAN_FORMATS extra.
         */
        public String getZxingName() {
            // name() is returned unchanged, so a constant must be spelled exactly as zxing spells
            // the format.
            return name();
        }
    }
}
