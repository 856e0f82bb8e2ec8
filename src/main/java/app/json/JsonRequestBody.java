package app.json;

import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.DataSink;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.body.AsyncHttpRequestBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;

public class JsonRequestBody implements AsyncHttpRequestBody
{
    JsonElement json;
    Gson gson;
    byte[] cachedBytes;

    public JsonRequestBody(Gson gson, JsonElement json) {
        this.json = json;
        this.gson = gson;
    }

    @Override
    public void write(AsyncHttpRequest source, DataSink sink, CompletedCallback completed) {
        // The bytes are produced only once. Whichever of write or length runs first fills cachedBytes,
        // and the other reuses them.
        if (cachedBytes == null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(stream);

            gson.toJson(json, writer);
            try {
                // The writer buffers: the bytes reach the stream only when it is flushed.
                writer.flush();
            } catch (IOException e) {
                throw new JsonIOException(e);
            }

            cachedBytes = stream.toByteArray();
        }

        // Every call writes the same cached bytes, so repeated sends do not serialize again.
        Util.writeAll(sink, cachedBytes, completed);
    }


    @Override
    public int length() {
        if (cachedBytes == null)
            cachedBytes = json.toString().getBytes();

        return cachedBytes.length;
    }


    @Override
    public void parse(DataEmitter emitter, CompletedCallback completed) {
        // Read side (a server receiving this body): any JSON object or array becomes json.
        new JsonConverter(JsonElement.class) {}.parse(emitter).setCallback((e, result) -> {
            json = (JsonElement) result;
            completed.onCompleted(e);
        });
    }

    @Override
    public String getContentType() { return "application/json"; }

    @Override
    public boolean readFullyOnRequest() { return true; }

    @Override
    public Object get() { return json; }
}
