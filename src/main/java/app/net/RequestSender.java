/*
 * Sends an HTTP request described by a request object, retrying with growing delays. The response
 * becomes a payload: a downloaded file for in-app template requests, or a parsed JSON object
 * otherwise. sendRequest opens the connection and writes a JSON or file body chosen by type-flag
 * checks. It then reads the status and body through downloadFile or readJsonResponse. The
 * request's connection field is overwritten on every attempt and read back for the response phase,
 * and cacheDir is resolved lazily and kept between calls.
 */
package app.net;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.analytics.util.Logger;
import app.util.FlagUtil;

/**
 * Instances of this class will establish the connection between the SDK and the server.
 * Requests are both sent and received from this class.
 */
public class RequestSender {

    public static final Logger LOG = new Logger(RequestSender.class);

    /**
     * Maximum count of attempts when sending a request
     */
    public static final int MAX_RETRIES = 10;

    /**
     * Directory where the downloaded templates are located
     */
    public File cacheDir = null;

    /**
     * Used only to locate the external cache directory when downloading template files.
     */
    public final Context context;

    public RequestSender(Context context) {
        this.context = context;
    }

    /**
     * Sends a request, retrying on failure. If the server gives a valid output, it is returned
     * along with the HTTP code status.
     *
     * @param request the request to execute.
     * @return {@link RequestPayload} instance, or null if the request did not succeed.
     */
    public RequestPayload sendRequest(BaseRequest request) {
        // Stays null unless an attempt gets a status outside the error range and carries a
        // non-null payload.
        RequestPayload response = null;
        int attempt = 0;

        // At most MAX_RETRIES attempts. The loop ends early on a non-error status or when the wait
        // between attempts is interrupted.
        while (attempt < MAX_RETRIES) {
            URL url = request.url;

            LOG.debug("[" + url + "] Launch request " + attempt);

            // The body is only logged here; toString(2) pretty-prints with two-space indentation
            // and falls back to compact text on failure.
            if (FlagUtil.matches(request.requestType, 2) && request.body.json != null) {
                String payload;

                try {
                    payload = request.body.json.toString(2);
                } catch (JSONException e) {
                    payload = request.body.json.toString();
                }

                LOG.debug("[" + url + "] Payload to send :\n" + payload);
            }

            // Cleared before each attempt, so a failing openConnection leaves it null and selects
            // the error branch below instead of reusing the previous attempt's connection.
            request.connection = null;
            OutputStream stream = null;

            try {
                request.connection = (HttpURLConnection) request.url.openConnection();
                // Only a connect timeout is set here; reads use the connection's default.
                request.connection.setConnectTimeout(25000);

                request.connection.setRequestMethod(FlagUtil.methodName(request.requestType));

                for (Map.Entry<String, String> pair : request.headers.buildHeaders().entrySet()) {
                    request.connection.setRequestProperty(pair.getKey(), pair.getValue());
                }

                // A JSON body and a file body are alternatives: a request whose flags and body
                // match neither branch is sent without a body.
                if (FlagUtil.matches(request.requestType, 2) && request.body.json != null) {
                    request.connection.setDoOutput(true);
                    stream = request.connection.getOutputStream();

                    // getBytes() encodes with the platform default charset.
                    stream.write(request.body.json.toString().getBytes());
                    stream.flush();
                } else if (FlagUtil.matches(request.requestType, 3) && request.body.file != null) {
                    request.connection.setDoOutput(true);
                    stream = request.connection.getOutputStream();

                    // Both file streams are closed when the copy fails too.
                    try (FileInputStream fileInputStream = new FileInputStream(request.body.file);
                         BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream)) {

                        int len;
                        // The file is copied in chunks of up to 1 MB; a read returning 0 or -1
                        // ends the copy.
                        byte[] buf = new byte[1048576]; // 1 MB
                        /* copy the file into the request body */
                        while ((len = bufferedInputStream.read(buf)) > 0) {
                            stream.write(buf, 0, len);
                        }
                    }
                }

            } catch (IOException e) {
                // Write failures are only logged. If the connection was opened, the code below
                // still tries to connect and read a status, even with an incomplete body.
                if (e instanceof ProtocolException) {
                    request.logger.log("Invalid HTTP protocol ", 4);
                } else {
                    request.logger.error("Cannot open connection", e);
                }
            } finally {
                // The output stream is closed before the status is requested, which finishes the
                // request body.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            HttpURLConnection connection = request.connection;

            // Establish the connection
            RequestPayload responsePayload;
            if (connection == null) {
                responsePayload = new RequestPayload();
                LOG.log("Error occurred connecting to server.", 4);
            } else {
                try {

                    connection.connect();
                    int httpCode = connection.getResponseCode();

                    // For 4xx, 5xx and 304, the body is never read. For example, 404 gives
                    // JsonPayload(404, null), which is retried. 304 passes the success check with
                    // a null payload, so the loop stops and null is returned.
                    if ((httpCode >= 400 && httpCode < 600) || (httpCode == 304)) {
                        responsePayload = new RequestPayload.JsonPayload(httpCode, null);
                    } else {

                        // The downloaded file is null when the download failed; the null payload
                        // then ends the loop without a response.
                        if (request instanceof CampaignRequest.InAppTemplateRequest) {
                            File file = downloadFile(((CampaignRequest.InAppTemplateRequest) request).template.identifier, connection);
                            responsePayload = new RequestPayload.FilePayload(httpCode, file);
                        } else {
                            JSONObject jsonObject = readJsonResponse(connection);
                            responsePayload = new RequestPayload.JsonPayload(httpCode, jsonObject);
                        }

                    }

                } catch (Exception e) {
                    // Any failure while connecting or reading falls back to the default payload,
                    // whose status code is then checked for retry.
                    responsePayload = new RequestPayload();
                    LOG.error("Error occurred connecting to server.", e);
                }
            }

            if (connection != null) {
                connection.disconnect();
            }

            int code = responsePayload.statusCode;
            LOG.debug("[" + url + "] HTTP code status : " + code);

            // Everything except -1 and 4xx/5xx stops retrying, even with a null payload. Only
            // errors and -1 reach the retry delay.
            if (code != -1 && (code < 400 || code >= 600)) {
                Object payload = responsePayload.payload;

                if (payload != null) {
                    String text;

                    try {

                        // The local payload is reassigned only to build the log text;
                        // responsePayload itself is returned unchanged.
                        if (payload instanceof JSONObject) {
                            text = ((JSONObject) payload).toString(2);
                            payload = text;
                        } else {
                            throw new JSONException("Response is not a JSON object");
                        }

                    } catch (JSONException e) {
                        text = payload.toString();
                        payload = text;
                    }

                    LOG.debug("[" + request.url + "] Response received :\n" + text);
                    response = responsePayload;
                } else {
                    LOG.debug("[" + request.url + "] No response received");
                }
                break;
            }

            attempt++;
            // The delay is attempt² × 5 s, capped at 300 s. For example, attempt 1 waits 5 s, 2
            // waits 20 s, 3 waits 45 s, and 8 would give 320 s, capped to 300 s. The sleep also
            // runs after the last attempt.
            int delay = Math.min(attempt * 5000 * attempt, 300000);

            // attempt - 1 keeps the number the same as the zero-based one logged when the attempt
            // started.
            LOG.debug("[" + request.url + "] Request attempt n°" + (attempt - 1)
                    + " failed. Will retry in " + (delay * 1.0) / 1000 + " seconds");

            try {
                Thread.sleep(delay);
            } catch (InterruptedException e1) {
                LOG.error("Exception while waiting for next retry", e1);
                // An interrupt stops further retries; the method returns whatever response holds,
                // normally null.
                break;
            }

        }

        return response;
    }

    /**
     * Writes the response body into a new file of the template download directory.
     * Returns null if the download failed.
     */
    public final File downloadFile(String fileName, HttpURLConnection connection) {

        // The directory is re-resolved when unset or when it is no longer a directory, for example
        // after being deleted.
        if (cacheDir == null || !cacheDir.isDirectory()) {
            cacheDir = new File(context.getExternalCacheDir(), "DownloadsExampleSdk");
            LOG.debug("InApp template download directory : " + cacheDir.getAbsolutePath());

            if (!cacheDir.exists()) {
                boolean created = cacheDir.mkdirs();
                if (!created) {
                    LOG.log("Couldn't create InApp template directory. InApp template campaigns will not be displayed", 4);
                }
            }
        }

        File destinationFile = null;

        // If the directory could not be created, nothing is written and null is returned.
        if (cacheDir.isDirectory()) {
            destinationFile = new File(cacheDir, fileName);

            // Comparing canonical paths rejects names such as "../x" that would resolve outside
            // the cache directory.
            if (!isInsideDirectory(cacheDir, destinationFile)) {
                LOG.log("Invalid file name for the InApp template directory : " + fileName, 4);
                return null;
            }

            LOG.debug("File destination : " + destinationFile.getAbsolutePath());

            boolean isCreated = false;
            try {
                // createNewFile returns false for an existing file. That file is then left
                // untouched but still returned, not null.
                isCreated = destinationFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (isCreated) {
                OutputStream os = null;
                InputStream is = null;

                try {

                    is = connection.getInputStream();
                    os = new FileOutputStream(destinationFile);

                    byte[] buf = new byte[1024 * 64];
                    int len;
                    while ((len = is.read(buf)) > 0) {
                        os.write(buf, 0, len);
                    }
                    os.close();
                    is.close();

                    LOG.debug("Downloaded campaign file with success.");

                } catch (Exception e) {
                    e.printStackTrace();
                    LOG.debug("Error in downloading campaign file:" + e.getMessage());

                    // A partial file is removed so a later call can create it afresh; otherwise
                    // createNewFile would fail on it.
                    if (destinationFile.exists()) {
                        destinationFile.delete();
                    }

                    destinationFile = null;

                } finally {

                    try {

                        if (os != null)
                            os.close();

                        if (is != null)
                            is.close();

                    } catch (Exception e) {
                        LOG.log(e.toString(), 4);
                    }
                }
            } else {
                LOG.log("Error in creating the file to the following destination : " + destinationFile.getAbsolutePath() + ". File already exists.", 4);
            }
        }

        return destinationFile;

    }

    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String directoryPath = directory.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The trailing separator makes "/cache/dirX/a" fail for directory "/cache/dir". A path
            // equal to the directory itself also fails.
            return filePath.startsWith(directoryPath.endsWith(File.separator)
                    ? directoryPath : directoryPath + File.separator);
        } catch (IOException e) {
            // If either path cannot be resolved, the file is treated as outside the directory.
            return false;
        }
    }

    /**
     * Reads the response body as a JSON object, or an empty one if it cannot be parsed.
     */
    public final JSONObject readJsonResponse(HttpURLConnection connection) {

        StringBuilder responseBuilder = new StringBuilder(1024);
        BufferedReader reader = null;
        InputStreamReader isReader = null;
        InputStream is = null;

        // Read the data as a JSON string
        try {
            is = new BufferedInputStream(connection.getInputStream());
            isReader = new InputStreamReader(is);
            reader = new BufferedReader(isReader);

            String line;
            // readLine drops line terminators, so the lines are joined with no separators.
            while ((line = reader.readLine()) != null) {
                responseBuilder.append(line);
            }

        } catch (IOException e) {

            String message;

            if (e instanceof SocketTimeoutException) {
                message = "Timeout raised from reading the result of the following request " + connection.getURL();
            } else {
                message = "I/O error exception occurred.";
            }

            LOG.error(message, e);

        } finally {
            try {

                if (reader != null) reader.close();
                if (isReader != null) isReader.close();
                if (is != null) is.close();

            } catch (Exception ex) {
                LOG.log(ex.toString(), 4);
            }
        }

        // Parse the string to JSONObject
        JSONObject jsonResponse;
        // An empty body, for example after a read failure, or invalid JSON yields an empty object
        // rather than null. sendRequest then treats that as a received response.
        try {
            jsonResponse = new JSONObject(new JSONTokener(responseBuilder.toString()));
        } catch (JSONException e) {
            LOG.error("Failed to parse the server response for the following request " + connection.getURL(), e);
            jsonResponse = new JSONObject();
        }

        return jsonResponse;
    }

}
