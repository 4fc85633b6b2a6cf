/*
 * Reports uncaught exceptions, then lets the previous handler continue. On a crash it sets a
 * crash-test flag in shared preferences when the message matches the test marker. If the user
 * opted in, it logs the stack trace as an automatic error for the current session. For an
 * OutOfMemoryError it writes an hprof dump to the HeapDumpManager's source file. Whatever happens,
 * the crash is then passed to the handler that was the default when this object was built.
 */
package app.analytics2.crash;

import android.content.Context;
import android.os.Debug;
import android.util.Log;

import app.analytics.log.LogEntry;
import app.analytics.log.SessionManager;
import app.analytics.util.Logger;
import app.config.OptOutPreferences;

/**
 * The default uncaught exception handler while the SDK runs. It records the crash as an error log
 * of the current session, marks a crash test, keeps a heap dump of an out-of-memory crash for
 * upload at the next start, then hands the crash on to the handler it replaced.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

    public static final Logger logger = new Logger(CrashReporter.class);

    public final Context context;
    public final SessionManager sessionManager;
    public final OptOutPreferences optOutPreferences;
    public final HeapDumpManager heapDumpManager;
    public final Thread.UncaughtExceptionHandler previousHandler;

    public CrashReporter(Context context, SessionManager sessionManager, OptOutPreferences optOutPreferences, HeapDumpManager heapDumpManager) {
        this.context = context;
        this.sessionManager = sessionManager;
        this.optOutPreferences = optOutPreferences;
        this.heapDumpManager = heapDumpManager;
        // This is read at construction, so the reporter must be built before it is installed as
        // the default handler; otherwise the chain will not reach the earlier handler.
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Any failure while reporting is caught below, so the crash still reaches previousHandler.
        try {
            if ("com.followanalytics.crash_test".equals(throwable.getMessage())) {
                // commit() writes synchronously, which matters because the process is about to
                // die; an asynchronous apply() could be lost.
                context.getSharedPreferences("dorbevex_preferences", Context.MODE_PRIVATE).edit()
                        .putBoolean("com.followanalytics.key_crash_test", true).commit();
            }
            if (optOutPreferences.optIn) {
                String trace = Log.getStackTraceString(throwable);
                // The stack trace is cut to its first 60000 characters: a 75000-character trace is
                // sent shortened, a 500-character one whole.
                sessionManager.logAutomaticWithDetails(LogEntry.LogType.ERROR, throwable.getClass().getName(),
                        trace.substring(0, Math.min(trace.length(), 60000)));
            }
            if (throwable instanceof OutOfMemoryError) {
                // The dump lands in the file that HeapDumpTask reads on a later run.
                Debug.dumpHprofData(heapDumpManager.source.getPath());
            }
        } catch (Throwable e) {
            logger.error("Unable to report the crash", e);
        }
        // With no earlier handler, the crash ends here.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
