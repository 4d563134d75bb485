package retrofit2.u.a;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Converter factory that builds Gson-backed JSON converters for both request and response bodies.
 */
public final class a_2 extends Converter.Factory {
    private final Gson a;

    private a_2(Gson gson) {
        this.a = gson;
    }

    /**
     * Uses a default Gson instance, so no custom type adapters or naming rules apply.
     */
    public static a_2 f() {
        return g(new Gson());
    }

    /**
     * Rejects null up front so a missing Gson fails here, not on the first request.
     */
    public static a_2 g(Gson gson) {
        if (gson == null) {
            throw new NullPointerException("gson == null");
        }
        return new a_2(gson);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] annotationArr, Annotation[] annotationArr2, Retrofit retrofit) {
        // A fresh adapter is looked up for each requested type; the shared Gson keeps the settings
        // consistent.
        return new b_2(this.a, this.a.getAdapter(TypeToken.get(type)));
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotationArr, Retrofit retrofit) {
        return new c_2(this.a, this.a.getAdapter(TypeToken.get(type)));
    }
}
