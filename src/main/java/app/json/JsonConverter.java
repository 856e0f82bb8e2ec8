/*
 * Parses a complete incoming byte stream as JSON and hands back the parsed element only when it is
 * a JSON object or array of the configured class. ByteBufferListParser first gathers every chunk
 * from the emitter, then the conversion step decodes those bytes as text, parses them with Gson's
 * JsonParser and checks the element's kind and class. write sends a value's toString() bytes to a
 * sink, and getType and getMime report the configured class and the JSON media type.
 */
package app.json;

import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.DataSink;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.parser.AsyncParser;
import com.koushikdutta.async.parser.ByteBufferListParser;
import com.koushikdutta.async.stream.ByteBufferListInputStream;

import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

public abstract class JsonConverter implements AsyncParser {
    /**
     * Class the parsed element must be an instance of; subclasses fix it in their constructors.
     */
    Class type;
    /**
     * When non-null, this charset is used for decoding ahead of the stream's own charset name.
     */
    Charset charset;

    public JsonConverter(Class type) {
        this.type = type;
    }

    @Override
    public Future parse(DataEmitter stream) {
        // Read up front because the conversion step below runs only after all data has arrived.
        String charsetName = stream.charset();

        // ByteBufferListParser completes with the collected buffers once the emitter ends, and
        // thenConvert then runs the lambda on them; an exception thrown inside it fails the
        // returned future.
        return (new ByteBufferListParser()).parse(stream).thenConvert((source) -> {
            JsonParser jsonParser = new JsonParser();
            ByteBufferListInputStream inputStream = new ByteBufferListInputStream(source);
            InputStreamReader inputStreamReader;

            // Charset priority is the charset field, then the name returned by stream.charset(), then
            // the platform default.
            if (charset != null)
                inputStreamReader = new InputStreamReader(inputStream, charset);
            else if (charsetName != null)
                inputStreamReader = new InputStreamReader(inputStream, charsetName);
            else
                inputStreamReader = new InputStreamReader(inputStream);

            JsonElement jsonElement = jsonParser.parse( new JsonReader(inputStreamReader) );

            // Elements for which isJsonNull() or isJsonPrimitive() is true are rejected with JsonParseException before the type check.
            if (jsonElement.isJsonNull() || jsonElement.isJsonPrimitive())
                throw new JsonParseException( "unable to parse json" );

            // JsonObjectConverter given the top-level array [1,2] gets a JsonArray here, which is
            // not a JsonObject, so the parse fails; with JsonElement.class any object or array
            // passes.
            if (!type.isInstance(jsonElement))
                throw new ClassCastException(jsonElement.getClass().getCanonicalName() + " can not be casted to " + type.getCanonicalName());
            else
                return jsonElement;
        });
    }

    @Override
    public void write(DataSink sink, Object value, CompletedCallback completed) {
        // getBytes() uses the platform default charset, not the charset field.
        Util.writeAll(sink, value.toString().getBytes(), completed);
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public String getMime() { return "application/json"; }
}
