/*
 * Thread factory that numbers threads from 1 through one shared counter and marks each thread
 * daemon.
 */
package app.telemetry;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Named daemon threads for the SDK's executors, so that they never keep the process alive.
 */
public class SdkThreadFactory implements ThreadFactory {

    private static final AtomicInteger count = new AtomicInteger(0);

    @Override
    public Thread newThread(Runnable runnable) {
        // The counter is static, so two factories never hand out the same number.
        Thread thread = new Thread(runnable, "AldabexSdk-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
