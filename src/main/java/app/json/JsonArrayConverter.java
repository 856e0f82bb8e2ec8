package app.json;

import n3.k_2;

/**
 * Accepts only parsed elements that are k_2 instances; any other element raises
 * ClassCastException.
 */
public class JsonArrayConverter extends JsonConverter
{
    public JsonArrayConverter() {
        super(k_2.class);
    }
}
