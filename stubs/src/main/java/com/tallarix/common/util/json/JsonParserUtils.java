/* Stand-in for the host program's class: com.tallarix.common.util.json.JsonParserUtils */
package com.tallarix.common.util.json;

import java.util.Map;
import org.json.JSONObject;

/**
 * JSON helpers, backed by org.json.
 */
public class JsonParserUtils {
    private static final JsonParserUtils DEFAULT = new JsonParserUtils();

    public static JsonParserUtils getDefault() {
        return DEFAULT;
    }

    public String serializeJSON(Map<String, ?> map) {
        return new JSONObject(map).toString();
    }
}
