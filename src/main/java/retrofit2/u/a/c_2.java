package retrofit2.u.a;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import okhttp3.ResponseBody;

import java.io.IOException;

import retrofit2.Converter;

/**
 * Parses a JSON response body into a value using the given adapter.
 */
final class c_2<T> implements Converter<ResponseBody, T> {
    private final Gson a;
    private final TypeAdapter<T> b;

    c_2(Gson gson, TypeAdapter<T> adapter) {
        this.a = gson;
        this.b = adapter;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        JsonReader jsonReader = this.a.newJsonReader(value.charStream());
        try {
            T result = this.b.read(jsonReader);
            // Trailing content after the first JSON value is rejected, not silently ignored.
            if (jsonReader.peek() == JsonToken.END_DOCUMENT) {
                return result;
            }
            throw new JsonIOException("JSON document was not fully consumed.");
        } finally {
            // The body is closed on success and on failure alike.
            value.close();
        }
    }
}
