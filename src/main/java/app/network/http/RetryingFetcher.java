/*
 * Downloads remote properties for a site with a GET and parses the body into a RemoteConfig. A
 * failed attempt, whether from an exception, a status of 300 or more, or an unreadable reply,
 * calls the method again with maxRetries one lower. When maxRetries reaches 0, an empty
 * RemoteConfig is returned. With maxRetries 3, at most three requests are made, sending r=3, then
 * 2, then 1.
 */
package app.network.http;

import app.config2.RemoteConfig;

import java.io.InputStream;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.util.UUID;

public class RetryingFetcher {

    public static final DecimalFormat TIME_FORMAT = new DecimalFormat("#");

    public RetryingFetcher() {
        // Sets the rounding mode of the shared static format each time an instance is made.
        TIME_FORMAT.setRoundingMode(RoundingMode.UP);
    }

    public final RemoteConfig fetchProperties(String siteId, String mobileUid,
                                               HttpTransport transport, int maxRetries) {
        if (maxRetries <= 0) {
            return new RemoteConfig();
        }

        HttpTransport.Connection getResponse = null;
        try {
            // Whole minutes since the epoch: 90,000 ms gives 1.
            long startTimeMin = System.currentTimeMillis() / (1000L * 60);
            String formattedTimeMin = TIME_FORMAT.format(startTimeMin);

            // a fresh random seed for every request
            String seed = UUID.randomUUID().toString();

            String urlTemplate = "https://%SID%.cdn4.vendor.example/mob/%SID%/prop.json?t=%TS%&s=%BS%&u=%UID%&r=%RT%&seed=%SEED%&bn=%BNUMBER%";
            String url = urlTemplate.replace("%SID%", siteId).replace("%UID%", mobileUid).replace("%TS%", formattedTimeMin)
                    .replace("%RT%", String.valueOf(maxRetries))
                    .replace("%BS%", "bec7a6ae1bac2e5b77203c2653b1d10b").replace("%BNUMBER%", String.valueOf(58))
                    .replace("%BNAME%", "2.1.2").replace("%SEED%", seed);

            NetworkConnector connector = transport.connector;
            HttpURLConnection connection = connector.openConnection(url);
            connector.applyHeaders(connection, null);

            InputStream inputStream = HttpTransport.getResponseStream(connection);
            getResponse = new InputConnection(connection, inputStream, null);

            HttpResponse result = new HttpResponse(connection);
            if (result.statusCode >= 300 || result.statusCode == -1) {
                return fetchProperties(siteId, mobileUid, transport, maxRetries - 1);
            }
            return new RemoteConfig(result.body);
        } catch (Throwable t) {
            // release the failed connection before the next attempt
            RequestDispatcher.closeQuietly(getResponse);
            // Cleared so the finally block does not close the same connection a second time.
            getResponse = null;
            return fetchProperties(siteId, mobileUid, transport, maxRetries - 1);
        } finally {
            RequestDispatcher.closeQuietly(getResponse);
        }
    }
}
