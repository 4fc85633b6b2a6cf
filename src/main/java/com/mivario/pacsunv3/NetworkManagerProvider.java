/*
 * Gives MainActivity's networkManagerLazy the DownloadHelper held in
 * MainApplication.networkManager, read when invoke runs. A null field throws
 * UninitializedPropertyAccessException naming networkManager instead of returning null. The shared
 * INSTANCE holds no state.
 */
package com.mivario.pacsunv3;

import app.download.DownloadHelper;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class NetworkManagerProvider extends Lambda implements Function0 {
    public static final NetworkManagerProvider INSTANCE = new NetworkManagerProvider();

    public NetworkManagerProvider() {
        super(0);
    }

    @Override
    public DownloadHelper invoke() {
        DownloadHelper networkManager = MainApplication.networkManager;
        if (networkManager != null) {
            return networkManager;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("networkManager");
            throw null;
        }
    }
}
