package app.json;

import I3.s_2;

import K3.f_2;

import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import n3.h_2;
import n3.l_2;
import n3.m_2;

public abstract class JsonConverter implements R3.a_2 {
    Class type;
    Charset charset;

    public JsonConverter(Class type) {
        this.type = type;
    }

    @Override
    public f_2 a(s_2 stream) {
        String mime = stream.r();

        return (new R3.b_2()).a(stream).l((source) -> {
            m_2 jsonParser = new m_2();
            S3.a_2 streamReader = new S3.a_2(source);
            InputStreamReader inputStreamReader;

            // Charset priority is the charset field, then the name returned by stream.r(), then
            // the platform default.
            if (charset != null)
                inputStreamReader = new InputStreamReader(streamReader, charset);
            else if (mime != null)
                inputStreamReader = new InputStreamReader(streamReader, mime);
            else
                inputStreamReader = new InputStreamReader(streamReader);

            h_2 jsonElement = jsonParser.c( new u3.a_2(inputStreamReader) );

            // Elements for which n() or q() is true are rejected with l_2 before the type check.
            if (jsonElement.n() || jsonElement.q())
                throw new l_2( "unable to parse json" );

            // The returned element is always an instance of the class given to the constructor. A
            // mismatch names both classes.
            if (!type.isInstance(jsonElement))
                throw new ClassCastException(jsonElement.getClass().getCanonicalName() + " can not be casted to " + type.getCanonicalName());
            else
                return jsonElement;
        });
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public String b() { return "application/json"; }
}
