package app.net;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import app.analytics.FollowAnalytics;
import app.analytics.util.Logger;
import app.analytics2.SdkState;
import app.network.DeviceUtils;

public class HeapDumpChunkRequest extends BaseRequest {

    public static final Logger logger = new Logger(HeapDumpChunkRequest.class);

    public HeapDumpChunkRequest(FollowAnalytics.Environment2 environment, URL url, Date date, String fileName, File file) {
        // Type 3 carries the file as the body.
        super(3, buildUrl(url, date, fileName, file), buildHeaders(environment), new RequestBody(file));
    }

    /**
     * Build Request Headers and set the right content-type
     * @param environment {@link app.analytics.FollowAnalytics.Environment2}
     * @return {@link RequestHeaders}
     */
    private static RequestHeaders buildHeaders(FollowAnalytics.Environment2 environment) {
        RequestHeaders headers = new RequestHeaders(environment);
        // The body is raw file bytes, so the default JSON content type is replaced.
        headers.contentType = "application/octet-stream";
        return headers;
    }

    /**
     * Build request url with params
     * @param url {@link URL}
     * @param date {@link Date}
     * @param fileName {@link String}
     * @param file {@link File}
     * @return {@link URL}
     */
    private static URL buildUrl(URL url, Date date, String fileName, File file) {
        URL baseRequestUrl = null;
        try {
            // Unlike HeapDumpRequest, the date parameter is always present. If formatDate returns
            // null, String.format writes the text "null".
            String dateString = DeviceUtils.formatDate(date);
            if (dateString != null) {
                dateString = dateString.replace("+", "%2B");
            }
            // The file must not be null, because its name is read here. The argument order must
            // match the placeholders.
            String fullUrl = String.format(
                    "%s?FAID=%s&sdkPlatform=Android&bundleId=%s&deviceId=%s&date=%s&checksum=%s&filename=%s",
                    url, SdkState.getDorbeVexId(),
                    SdkState.getPackageName(), SdkState.getDeviceId(), dateString, fileName, file.getName());
            baseRequestUrl = new URL(fullUrl);
        } catch (MalformedURLException e) {
            logger.error("Unable to build HeapDumpChunk url", e);
        }
        return baseRequestUrl;
    }
}
