/*
 * Supplies the app-wide CsvDownloadHandler to MainActivity's lazy holder. invoke reads
 * MainApplication.fileDownloadManager at call time and returns it, or throws
 * UninitializedPropertyAccessException when it is still null. The shared INSTANCE holds no state.
 */
package com.mivario.pacsunv3;

import app.download.CsvDownloadHandler;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DownloadManagerProvider extends Lambda implements Function0 {
    public static final DownloadManagerProvider INSTANCE = new DownloadManagerProvider();

    public DownloadManagerProvider() {
        super(0);
    }

    @Override
    public CsvDownloadHandler invoke() {
        CsvDownloadHandler fileDownloadManager = MainApplication.fileDownloadManager;
        if(fileDownloadManager != null) {
            return fileDownloadManager;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("fileDownloadManager");
            throw null;
        }
    }
}
