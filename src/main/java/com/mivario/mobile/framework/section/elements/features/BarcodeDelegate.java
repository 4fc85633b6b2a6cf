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

    enum BarcodeFormat {
        AZTEC, CODABAR, CODE_39, CODE_93, CODE_128, DATA_MATRIX, EAN_8, EAN_13, ITF, PDF_417, QR_CODE,
        UPC_A, UPC_E;

        /**
         * The name zxing uses for the format in its SCAN_FORMATS extra.
         */
        public String getZxingName() {
            return name();
        }
    }
}
