package app.json;

import I3.F_2;
import I3.u_2;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;

import n3.h_2;

public class JsonRequestBody implements M3.a_2
{
    h_2 json;
    n3.e_2 gson;
    byte[] cachedBytes;

    public JsonRequestBody(n3.e_2 gson, h_2 json) {
        this.json = json;
        this.gson = gson;
    }

    @Override
    public void e(L3.e_2 source, u_2 sink, J3.a_2 completed) {
        // The bytes are produced only once. Whichever of e or length runs first fills cachedBytes,
        // and the other reuses them.
        if (cachedBytes == null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(stream);

            gson.l(json, writer);

            cachedBytes = stream.toByteArray();
        }

        // Every call writes the same cached bytes, so repeated sends do not serialize again.
        F_2.h(sink, cachedBytes, completed);
    }


    @Override
    public int length() {
        if (cachedBytes == null)
            cachedBytes = json.toString().getBytes();

        return cachedBytes.length;
    }


    @Override
    public String w() { return "application/json"; }
}
