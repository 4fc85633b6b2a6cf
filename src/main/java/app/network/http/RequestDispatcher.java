package app.network.http;

import app.config2.ConfigKey;
import app.config2.EventConfig;
import app.aldabex.client.SdkClient;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestDispatcher {

    public EventConfig config = null;
    public final ScheduledExecutorService executor;

    public final HttpTransport transport = new HttpTransport(new NetworkConnector());
    public final AtomicInteger activeRequests = new AtomicInteger(0);

    public RequestDispatcher() {
        // Uses one thread unless the settings give a positive pool size.
        int size = 1;
        this.config = SdkClient.instance.getSettings();
        if (config != null && config.settings.getInt(ConfigKey.NETWORK_EXECUTOR_THREAD_POOL_SIZE) > 0) {
            size = config.settings.getInt(ConfigKey.NETWORK_EXECUTOR_THREAD_POOL_SIZE);
        }
        executor = Executors.newScheduledThreadPool(size);
    }

    public void dispatch(Request request) {
        execute(request);
    }

    protected void execute(Request request) {
        try {
            // Counted before submission. The count drops only when the request finally succeeds or
            // fails.
            activeRequests.incrementAndGet();
            executor.submit(new RequestTask(this, request));
        } catch (Exception ignored) {
        }
    }

    /**
     * The order matters: work out the timeout, open the connection with it, write the body, then
     * read the reply.
     */
    public void executeRequest(Request request) {
        HttpTransport.Connection connection = null;
        try {
            if (request != null) {//perform request
                //timeout settings depending on the attempt count, set before the connection connects
                int connectTimeout = applyTimeout(request);

                //setup a new connection using the given method (post, get)
                switch (request.method) {
                case POST:
                    connection = transport.openPost(request.url, request.headers, connectTimeout);
                    break;
                default:
                    connection = transport.openGet(request.url, request.headers, connectTimeout);
                    break;
                }

                //if post, then write to body
                if (request instanceof PostRequest && ((PostRequest) request).body != null) {
                    Writer writer = new BufferedWriter(new OutputStreamWriter(connection.output, Charset.forName("UTF-8")));
                    writer.write(((PostRequest) request).body);
                    // Closing the writer also closes the output, which finishes a gzip body.
                    writer.close();
                }

                // A POST that the server rejects throws its HttpException on close, before its
                // reply is handled, so that it is retried.
                if (connection instanceof OutputConnection && connection.connection.getResponseCode() >= 300) {
                    connection.close();
                }

                //get response
                handleResponse(connection, request);
            }
        } catch (HttpTransport.HttpException he) {
            retryOrFail(request, he);
        } catch (IOException e) {
            retryOrFail(request, e);
        } finally {
            // An HttpException thrown while closing an OutputConnection is swallowed here.
            closeQuietly(connection);
        }
    }

    public final void handleResponse(HttpTransport.Connection connection, Request request) {
        HttpResponse response = new HttpResponse(connection.connection);

        // The reply is read even for error statuses, because getResponseStream falls back to the
        // error stream.
        if (request.listener != null) {
            request.listener.onResult(request, response);
        }

        this.activeRequests.decrementAndGet();
    }

    public final void retryOrFail(final Request request, IOException e) {
        try {
            // Failures at attempt counts 0 through maxRetries - 1 are retried. With maxRetries 3, a
            // request runs up to 4 times in all.
            // Without settings there are no retries: the failure is reported at once.
            if (config != null && request.attempts.getAndIncrement() < config.getMaxRetries()) {
                // retry after one second
                executor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        executeRequest(request);
                    }
                }, 1000L, TimeUnit.MILLISECONDS);
            } else {
                HttpResponse response;
                if (e instanceof HttpTransport.HttpException) {
                    HttpTransport.HttpException ex = (HttpTransport.HttpException) e;
                    response = new HttpResponse(ex.statusCode, ex.responseBody);
                } else {
                    // 999 marks a transport error that has no HTTP status.
                    response = new HttpResponse(999, "IOException -> can not parse result");
                }

                if (request.listener != null) {
                    request.listener.onResult(request, response);
                }
                // Decremented only on the final outcome. A request waiting for a retry stays
                // counted.
                this.activeRequests.decrementAndGet();
            }
        } catch (Exception ex) {
            // Keeps the counter balanced if the retry logic itself throws.
            this.activeRequests.decrementAndGet();
        }
    }

    public final int applyTimeout(Request request) {
        this.config = SdkClient.instance.getSettings();
        // Without settings yet, the request keeps its timeout (0 at first, the connection's default).
        if (this.config == null) {
            return Math.round(request.connectTimeout);
        }
        float backoffMultiplier = this.config.getBackoffMultiplier();
        float initialSocketTimeout = this.config.getInitialSocketTimeout();

        //first attempt uses the initial timeout, each retry grows it by the backoff multiplier
        int retryNumber = request.attempts.get();

        float selectedTimeout = request.connectTimeout;
        // Growth compounds: with 2500 ms and a multiplier of 1, attempts get 2500, 5000 and then
        // 10000 ms.
        if (retryNumber == 0) {
            selectedTimeout = initialSocketTimeout;
        } else if (retryNumber > 0) {
            selectedTimeout += backoffMultiplier * selectedTimeout;
        }

        //apply timeout
        request.connectTimeout = selectedTimeout;
        // Rounded to whole milliseconds.
        return Math.round(selectedTimeout);
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            // A null input is ignored and IOException is swallowed, so failures while closing
            // never propagate.
            closeable.close();
        } catch (IOException e) {
        }
    }
}
