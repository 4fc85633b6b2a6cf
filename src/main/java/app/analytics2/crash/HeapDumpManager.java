/*
 * Holds where a heap dump and its upload chunks live in the app's cache directory, the remote
 * service that uploads them, and the current upload task. CrashReporter writes the dump to source;
 * HeapDumpTask reads it, cuts chunks into target and clears task when it ends.
 */
package app.analytics2.crash;

import android.content.Context;

import java.io.File;

import app.analytics.util.Logger;
import app.net.RemoteService;

/**
 * Where a heap dump is kept (source) and cut into chunks (target) until HeapDumpTask has
 * uploaded it. task is the running upload, null when none runs.
 */
public class HeapDumpManager {

    public final Logger logger = new Logger(HeapDumpManager.class);

    public final RemoteService remoteService;
    public final File source;
    public final File target;
    /**
     * HeapDumpTask resets this to null under this object's lock when it finishes, whether or not
     * the upload succeeded.
     */
    public HeapDumpTask task;

    public HeapDumpManager(Context context, RemoteService remoteService) {
        this.remoteService = remoteService;
        this.source = new File(context.getCacheDir(), "followanalytics.hprof");
        this.target = new File(context.getCacheDir(), "followanalytics_hprof_chunks");
    }
}
