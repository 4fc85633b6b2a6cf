/*
 * Reads the asset "FABuild-functions.js" once per process into static fields and, on every call,
 * hands the cached text to the given LoginView to run. The first successful open caches the
 * content, even if it is empty, and later calls skip the asset read entirely. The static flag and
 * content are shared by all callers.
 */
package app.media;

import android.app.Application;

import app.login.injection.DefaultScriptInjection;
import app.login.view.LoginView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Inject JS file to page
 */
public final class ScriptInjector {
  /**
   * Set only after the asset was opened; an exception from open leaves it false, so the next call
   * tries again.
   */
  public static boolean scriptLoaded = false;
  public static String scriptContent = "";

  public static void injectScript(LoginView loginView, Application application) {
    if (!scriptLoaded) {
      String filename = "FABuild-functions.js";
      String text = null;
      try {
        InputStream inputStream = application.getAssets().open(filename);
        try {
          // A zero available() count is treated as an empty asset, leaving text null so it becomes
          // "".
          if (inputStream.available() != 0) {
            Charset charset = StandardCharsets.UTF_8;
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, charset);
            String inputString;
            try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192)) {
              StringWriter writer = new StringWriter();
              char[] buffer = new char[8192];
              // Copies in chunks of 8192 chars until read returns -1, which marks the end of the
              // asset.
              while (true) {
                int read = bufferedReader.read(buffer);
                if (read < 0) {
                  break;
                }
                writer.write(buffer, 0, read);
              }
              inputString = writer.toString();
            }
            text = inputString;
          }
        } catch (Exception ignored) {
          // an unreadable script leaves the content empty
        } finally {
          inputStream.close();
        }
      } catch (IOException e) {
        throw sneakyThrow(e);
      }
      if (text == null) {
        text = "";
      }
      scriptContent = text;
      scriptLoaded = true;
    }
    String script = scriptContent;
    // Runs on every call, even when the cached script is an empty string.
    loginView.runScript(new DefaultScriptInjection(script, null, 2) {

    });
  }

  /** Rethrows a checked exception without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so the checked exception passes unchanged; the return type lets
    // callers write "throw sneakyThrow(e)".
    throw (T) thrown;
  }
}
