/*
 * Downloads an image over HTTP on a background thread and decodes it into a Bitmap only when its
 * byte count is within maxSize. The whole body is read into memory first, so the size check
 * happens after the download. Any failure ends with a null result.
 */
package app.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.analytics.util.Logger;
import app.telemetry.SdkUtils;

public class ImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {

    public final Logger LOG = new Logger(ImageDownloadTask.class);

    public String url;
    /**
     * Unboxed at the size check, so a null value throws there; the catch turns that into a null
     * result.
     */
    public Integer maxSize;

    public ImageDownloadTask(String url, Integer maxSize) {
        this.url = url;
        this.maxSize = maxSize;
    }

    @Override
    public Bitmap doInBackground(Void... params) {

        InputStream is = null;
        HttpURLConnection connection = null;
        Bitmap image = null;

        try {

            URL imageUrl = new URL(url);

            connection = (HttpURLConnection) imageUrl.openConnection();

            // For any status other than 200, the body is never read and the result stays null.
            if (connection.getResponseCode() == 200) {
                is = connection.getInputStream();

                byte[] imageBytes = SdkUtils.readAllBytes(is);

                int size = imageBytes.length;

                // Both sides are byte counts. For example, a 300000-byte body with maxSize 250000
                // is only logged, and null is returned.
                if (size > (int) maxSize) {
                    LOG.debug("Image size is greater than the allowed specifications. Actual Image Size  : " + size + "B , Maximum Allowed Size : " + maxSize + "B .");
                } else {
                    LOG.debug("Image size :" + size + " B .");
                    // This returns null when the bytes are not a decodable image format.
                    image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                }
            }

        } catch (Exception e) {
            LOG.debug("Error downloading image from " + url);
            e.printStackTrace();
        } finally {

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (connection != null)
                connection.disconnect();
        }

        return image;
    }

    @Override
    public void onPostExecute(Bitmap image) {
        super.onPostExecute(image);
    }

}
