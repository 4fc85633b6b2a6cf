/*
 * Runnable submitted to the dispatcher's executor; running it performs the request through
 * executeRequest on that pool thread.
 */
package app.network.http;

public class RequestTask implements Runnable {

    public final Request request;
    public final RequestDispatcher dispatcher;

    public RequestTask(RequestDispatcher dispatcher, Request request) {
        this.dispatcher = dispatcher;
        this.request = request;
    }

    @Override public void run() {
        dispatcher.executeRequest(request);
    }
}
