package app.json;

import n3.g_2;

/**
 * Accepts only parsed elements that are g_2 instances; any other element raises
 * ClassCastException.
 */
public class JsonObjectConverter extends JsonConverter
{
    public JsonObjectConverter() {
        super(g_2.class);
    }
}
