package app.json;

import com.google.gson.JsonArray;

/**
 * Accepts only parsed elements that are JsonArray instances; any other element raises
 * ClassCastException.
 */
public class JsonObjectConverter extends JsonConverter
{
    public JsonObjectConverter() {
        super(JsonArray.class);
    }
}
