/*
 * Delayed flush posted by SdkClient.queueEvent: on a ready client it sends the buffered events and
 * clears the pending flag.
 */
package app.aldabex.client;

public class BufferFlushTask implements Runnable {@Override
public void run() {
    if (!client.isReady()) {
      return;
    }

    client.sendBufferedEvents();
    client.setFlushPending(false);
  }

  public BufferFlushTask(SdkClient sdkClient) {
    client = sdkClient;
  }

  public final SdkClient client;
}
