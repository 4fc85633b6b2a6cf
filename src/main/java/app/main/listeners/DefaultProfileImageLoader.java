/*
 * Builds the Base64 placeholder profile image used for lazy initialisation. It reads the
 * `userImagePlaceHolder` string from `ConfigManager` and decodes it to a bitmap. Only when the
 * bitmap is larger than 100 pixels on a side does it shrink and re-encode it. One shared
 * `INSTANCE` is handed to Kotlin `lazy`, so each `Lazy` holder runs this work once and reuses the
 * string.
 */
package app.main.listeners;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import app.webview.config.ConfigManager;

import com.google.gson.JsonElement;

import java.io.ByteArrayOutputStream;
import java.util.Objects;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Charsets;

//Default Load Default Profile Picture
public final class DefaultProfileImageLoader extends Lambda implements Function0
{

    public static final DefaultProfileImageLoader INSTANCE
            = new DefaultProfileImageLoader();

    //Placeholder image from config, scaled down to 100px wide when larger
    @Override
    public Object invoke()
    {
        // `requireNonNull` throws a `NullPointerException` when the config has no such key, so
        // `invoke` fails rather than returning null.
        String encodedImage = ((JsonElement) Objects.requireNonNull(ConfigManager.instance.findValue("userImagePlaceHolder")))
                .getAsString();
        byte[] decodedString =
                Base64.decode(encodedImage.getBytes(Charsets.UTF_8), Base64.DEFAULT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        Bitmap image = BitmapFactory.decodeByteArray(
                decodedString,
                0,
                decodedString.length,
                options
        );
        // For example, 200×300 becomes 100/300×200 = 66 wide and 100 high. The longer side
        // becomes 100 and the other keeps the ratio.
        if (image.getHeight() > 100 || image.getWidth() > 100)
        {
            // The factor comes from the longer side, so neither side ends up over 100. The int
            // casts then truncate each side.
            double res = 100.0 / Math.max(image.getWidth(), image.getHeight());
            image = Bitmap.createScaledBitmap(image, (int) (res * image.getWidth()), (int) (res * image.getHeight()), true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Re-encoded as PNG, which is lossless, so the quality argument has no effect.
            image.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] b = baos.toByteArray();
            // `NO_WRAP` keeps the Base64 on a single line with no line breaks.
            encodedImage = Base64.encodeToString(b, Base64.NO_WRAP);
            System.gc();
        }
        // An image already within 100 by 100 is returned as the original config string, not
        // re-encoded.
        return encodedImage;
    }

    public DefaultProfileImageLoader()
    {
        // Arity 0, matching `Function0`.
        super(0x0);
    }

}
