/*
 * Holds events between flushes. addEvent appends under the object's lock and trims from the front.
 * sendAllEvents swaps the queue out under the lock and posts each recent event outside it.
 */
package app.telemetry;

import app.aldabex.client.SdkClient;
import app.config2.ConfigKey;
import app.config2.EventConfig;
import app.network.http.EventReporter;
import app.payloads.EventData;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Events queued by the client until the next flush. Bounded by the settings: an event larger than
 * MAX_EVENT_SIZE is dropped, past BUFFER_MAX_EVENTS the oldest one goes, and on sending events
 * older than EVENT_MAX_AGE_SECONDS are left out.
 */
public class EventBuffer {

    public final LinkedList<EventData> events = new LinkedList<>();

    public void addEvent(EventData event) {
        EventConfig settings = SdkClient.instance.getSettings();
        // Size is the length of the metadata's string form. With no settings yet, nothing is
        // dropped for size.
        if (settings != null && event.getMetadata().toString().length() > settings.getMaxEventSize()) {
            return;
        }
        synchronized (this) {
            events.add(event);
            // Without settings there is no cap. Example: with a cap of 3 and 3 events queued, a
            // 4th add drops the oldest.
            while (settings != null && events.size() > settings.getBufferMaxEvents()) {
                events.removeFirst();
            }
        }
    }

    public synchronized int size() {
        return events.size();
    }

    /**
     * Sends every buffered event to the data endpoint and empties the buffer. False when there was
     * nothing to send or the client has no transport yet.
     */
    public boolean sendAllEvents() {
        SdkClient client = SdkClient.instance;
        EventConfig settings = client.getSettings();
        EventReporter transport = client.transport;
        if (settings == null || transport == null) {
            return false;
        }
        List<EventData> pending;
        synchronized (this) {
            // Copying and clearing under the lock means events added during sending wait for the
            // next flush.
            pending = new ArrayList<>(events);
            events.clear();
        }
        // Example: a max age of 60 gives a cutoff 60000 ms before now. An event stamped earlier is
        // skipped and is not requeued.
        long oldest = System.currentTimeMillis() - settings.settings.getLong(ConfigKey.EVENT_MAX_AGE_SECONDS) * 1000L;
        for (EventData event : pending) {
            if (event.getTimestamp() >= oldest) {
                transport.sendEvent(null, transport.buildEndpoint(EventReporter.EventType.DATA), transport.addCommonFields(event));
            }
        }
        // Returns true even when every pending event was too old to send.
        return !pending.isEmpty();
    }
}
