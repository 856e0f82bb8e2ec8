package app.json;

import com.google.gson.JsonArray;

/**
 * Accepts only parsed elements that are JsonArray instances; any other element raises
 * ClassCastException.
 */
public class JsonArrayConverter extends JsonConverter
{
    public JsonArrayConverter() {
        super(JsonArray.class);
    }
}
