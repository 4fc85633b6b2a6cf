/*
 * Builds a bodiless type 1 heap dump request. buildUrl appends the FAID, platform, bundle id and
 * device id as query parameters, and adds a date only when one is given and can be formatted.
 */
package app.net;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import app.analytics.FollowAnalytics;
import app.analytics.util.Logger;
import app.analytics2.SdkState;
import app.network.DeviceUtils;

public class HeapDumpRequest extends BaseRequest {

    public static final Logger logger = new Logger(HeapDumpRequest.class);

    public HeapDumpRequest(FollowAnalytics.Environment2 environment, URL url, Date date) {
        super(environment, 1, buildUrl(url, date), null);
    }

    /**
     * Build url request with params and date if it exists
     * @param url {@link URL}
     * @param date {@link Date}
     * @return {@link URL}
     */
    private static URL buildUrl(URL url, Date date) {
        URL baseRequestUrl = null;
        try {
            String fullUrl = String.format("%s?FAID=%s&sdkPlatform=Android&bundleId=%s&deviceId=%s", url, SdkState.getDorbeVexId(), SdkState.getPackageName(), SdkState.getDeviceId());
            // A null date, or one that formatDate returns as null, leaves the date parameter off.
            // A '+' in the date is written as %2B so the query does not read it as a space.
            if (date != null) {
                String dateString = DeviceUtils.formatDate(date);
                if (dateString != null) {
                    fullUrl += "&date="+ dateString.replace("+", "%2B");
                }

            }
            baseRequestUrl = new URL(fullUrl);
        } catch (MalformedURLException e) {
            logger.error("Unable to build HeapDump url", e);
        }
        return baseRequestUrl;
    }
}
