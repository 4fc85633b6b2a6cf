/*
 * Captures HashMap<String, Object> as a runtime Type for Gson parsing.
 */
package app.bridge;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public final class MapTypeToken extends TypeToken<HashMap<String, Object>> {
}
