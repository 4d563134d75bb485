package retrofit2.u.a;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import retrofit2.Converter;

/**
 * Serializes a value to JSON and wraps it as a request body. The media type is always JSON with a
 * UTF-8 charset.
 */
final class b_2<T> implements Converter<T, RequestBody> {
    private static final MediaType a = MediaType.parse("application/json; charset=UTF-8");
    private static final Charset b = Charset.forName("UTF-8");
    private final Gson c;
    private final TypeAdapter<T> d;

    b_2(Gson gson, TypeAdapter<T> adapter) {
        this.c = gson;
        this.d = adapter;
    }

    @Override
    public RequestBody convert(T value) throws IOException {
        // JSON is written as UTF-8 into an in-memory buffer.
        Buffer buffer = new Buffer();
        OutputStreamWriter writer = new OutputStreamWriter(buffer.outputStream(), b);
        JsonWriter jsonWriter = this.c.newJsonWriter(writer);
        this.d.write(jsonWriter, value);
        // Closing flushes the writer chain. Without it, buffered characters may never reach the
        // buffer and the body would be cut short.
        jsonWriter.close();
        return RequestBody.create(a, buffer.readByteString());
    }
}
