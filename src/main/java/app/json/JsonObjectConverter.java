package app.json;

import com.google.gson.JsonObject;

/**
 * Accepts only parsed elements that are JsonObject instances; any other element raises
 * ClassCastException.
 */
public class JsonObjectConverter extends JsonConverter
{
    public JsonObjectConverter() {
        super(JsonObject.class);
    }
}
