/*
 * Sends analytics GET requests through the client's transport, one for each key override of the
 * "analytics" feature. Site id, device id and a fresh random request id are filled into each URL
 * template. The task runs only while the dispatcher is ready and the client reports ready, and it
 * shares lastAnalyticsTime on SdkClient to space out rounds.
 */
package app.aldabex.client;

import android.content.Context;
import android.text.TextUtils;

import app.config2.EventConfig;
import app.config2.FeatureConfig;
import app.config2.KeyOverride;
import app.network.DeviceUtils;
import app.network.http.EventReporter;
import app.network.http.GetRequest;
import app.telemetry.SdkUtils;

import java.util.UUID;

/**
 * Analytics implementation class.
 */
public class AnalyticsTask implements Runnable {

  public AnalyticsTask(ClientDispatcher dispatcher, Context ctx) {
    clientProxy = dispatcher;
    context = ctx;
  }

  @Override
  public void run() {
    if(ClientDispatcher.isActive(clientProxy)) {
      SdkClient client = SdkClient.instance;
      // at most one analytics round every 1.5 seconds
      if(client.isReady() && client.lastAnalyticsTime + 1500L <= System.currentTimeMillis()) {
        // Stamped before any request is built, so a round counts toward the interval even if every
        // override later fails.
        client.lastAnalyticsTime = System.currentTimeMillis();
        FeatureConfig feature = client.config.getFeature("analytics");
        if(feature != null && feature.isEnabled() && feature.keysOverride != null) {
          for(KeyOverride entry : feature.keysOverride) {
            String.format("Queueing analytics call to %s", entry.key);
            String urlTemplate = entry.value;
            EventReporter transport = client.transport;
            try {
              EventConfig settings = SdkClient.instance.getSettings();
              // The mobile UID is used first. Then the platform device id, then the fallback id,
              // then a fixed marker.
              String deviceId = settings.mobileUid;
              try {
                if(TextUtils.isEmpty(deviceId)) {
                  deviceId = DeviceUtils.getDeviceIdentifier(context);
                  if(deviceId.equals("failure") || TextUtils.isEmpty(deviceId)) {
                    deviceId = SdkUtils.getInstallationId(context);
                    if(deviceId == null || TextUtils.isEmpty(deviceId)) {
                      deviceId = "error-no-ids";
                    }
                  }
                }
              }
              catch(Exception e) {
                e.getMessage();
                // Any exception while looking up ids still lets the request go out, with a fixed
                // error marker as its device id, rather than skipping it.
                deviceId = "error-ex";
              }
              String siteId = settings.siteId;
              String requestId = UUID.randomUUID().toString();
              // If siteId is null, replace throws and the outer catch skips only this override;
              // the loop goes on to the next one.
              String url = urlTemplate.replace("%SID%", siteId).replace("%MID%", deviceId).replace("%GID%", requestId);
              transport.enqueue(new GetRequest(url, transport.transportListener));
            }
            catch(Exception ignored) {}
          }
        }
      }
    }
  }

  public final ClientDispatcher clientProxy;
  public final Context context;
}
