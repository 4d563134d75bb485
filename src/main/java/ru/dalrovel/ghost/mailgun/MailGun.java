package ru.dalrovel.ghost.mailgun;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.dalrovel.ghost.utils.Prefs;

/**
 * Sends the support mail through a Mailgun-style HTTP API: one multipart form POST to
 * BASE_URL + "messages" with the fields from, to, subject, text and, when there is one, the
 * attachment. No API key is sent. The answer is read as JSON; the caller's Callback gets it.
 */
public class MailGun {

    /**
     * Default messages endpoint base (Prefs.getMailApiUrl, key MAIL_API_URL, may replace it).
     * Retrofit needs the trailing slash.
     */
    public static final String BASE_URL = "https://api.mailgun.net/v3/vendor.example/";

    /**
     * Sender address of the support mail.
     */
    public static final String FROM = "app@vendor.example";

    /**
     * Name and type of the attached log.
     */
    private static final String ATTACHMENT_NAME = "log.txt";
    private static final MediaType ATTACHMENT_TYPE = MediaType.parse("text/plain");

    interface MessagesApi {
        /**
         * A null part is left out of the form.
         */
        @Multipart
        @POST("messages")
        Call<JsonObject> send(@Part MultipartBody.Part from, @Part MultipartBody.Part to,
                              @Part MultipartBody.Part subject, @Part MultipartBody.Part text,
                              @Part MultipartBody.Part attachment);
    }

    private final MessagesApi api;

    public MailGun() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Prefs.getMailApiUrl())
                .client(new OkHttpClient())
                // The caller's callback touches views and toasts: it runs on the main thread.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        api = retrofit.create(MessagesApi.class);
    }

    /**
     * Mails text to the address with data attached as a file. The call runs in the background and
     * ends in callback.
     */
    public void sendWithAttachment(String to, String subject, String text, byte[] data, Callback callback) {
        MultipartBody.Part attachment = MultipartBody.Part.createFormData("attachment", ATTACHMENT_NAME,
                RequestBody.create(ATTACHMENT_TYPE, data));
        send(to, subject, text, attachment, callback);
    }

    public void sendText(String to, String subject, String text, Callback callback) {
        send(to, subject, text, null, callback);
    }

    @SuppressWarnings("unchecked")
    private void send(String to, String subject, String text, MultipartBody.Part attachment, Callback callback) {
        api.send(MultipartBody.Part.createFormData("from", FROM),
                MultipartBody.Part.createFormData("to", to),
                MultipartBody.Part.createFormData("subject", subject),
                MultipartBody.Part.createFormData("text", text),
                attachment).enqueue(callback);
    }
}
