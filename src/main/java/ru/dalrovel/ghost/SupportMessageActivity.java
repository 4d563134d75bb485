/*
 * Collects a support request from the e-mail, name and message fields, checks each one, and mails
 * a report built from string resources. The report holds the question, the contact details, the
 * app version, the device and OS, the locale, and one block per stored profile taken from the
 * database in id order. MailGun sends it with the log bytes attached when there are any. The
 * callback dismisses the progress dialog, then finishes the screen on a successful response or
 * shows a failure toast otherwise. The fields are bound in onCreate, which must run before any
 * send.
 */
package ru.dalrovel.ghost;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.dalrovel.ghost.logging.LoggingHelper;
import ru.dalrovel.ghost.mailgun.MailGun;
import ru.dalrovel.ghost.model.Profile;
import ru.dalrovel.ghost.model.Software2Version;
import ru.dalrovel.ghost.model.SoftwareVersion;
import ru.dalrovel.ghost.model.State;
import ru.dalrovel.ghost.model.StateSerialNumber;
import ru.dalrovel.ghost.utils.DBHelper;
import ru.tecel.fancontrol.R;

public class SupportMessageActivity extends Activity {

    private EditText emailInput;
    private EditText nameInput;
    private EditText messageInput;

    private void onSendClick(View view) {
        sendSupportMessage();
    }

    private void onCancelClick(View view) {
        finish();
    }

    private void onBackClick(View view) {
        finish();
    }

    /**
     * Passed as the fifth format argument of the message body.
     */
    private static final String PASSPORT_CODE = "eef3e35";

    /**
     * Адрес для отправки письма
     */
    private static final String EMAIL_RECIPIENT = "support@vendor.example";

    /**
     * Every check runs even after one fails, so each invalid field shows its own error at once;
     * nothing is sent unless all of them pass.
     */
    private void sendSupportMessage() {

        String message = "";

        String email = emailInput.getText().toString();
        String name = nameInput.getText().toString();
        String questionText = messageInput.getText().toString();

        boolean isValid = true;

        // An empty address or one that does not match Android's EMAIL_ADDRESS pattern is rejected.
        if (TextUtils.isEmpty(email) || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.setError(getString(R.string.support_return_email_or_phone_hint));
            isValid = false;
        }

        if (TextUtils.isEmpty(name)) {
            nameInput.setError(getString(R.string.prease_fill_field));
            isValid = false;
        }

        if (TextUtils.isEmpty(questionText)) {
            messageInput.setError(getString(R.string.prease_fill_field));
            isValid = false;
        }

        // This runs after the emptiness check, so an empty message ends up with this error instead
        // of the fill-field one; 9 characters fail and 10 pass.
        if (questionText.length() < 10) {
            messageInput.setError(getString(R.string.please_write_more));
            isValid = false;
        }

        if (isValid) {
            // Indeterminate dialog, dismissed in both callback paths.
            final ProgressDialog progressDialog = ProgressDialog.show(
                    this,
                    getString(R.string.please_wait),
                    getString(R.string.message_sending_in_progress),
                    true);

            String buildVersion;

            // If the package lookup fails, the version becomes empty and sending goes on.
            try {
                PackageInfo pInfo = SupportMessageActivity.this.getPackageManager().getPackageInfo(SupportMessageActivity.this.getPackageName(), 0);
                buildVersion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                buildVersion = "";
                e.printStackTrace();
            }

            // Argument order must match the placeholders of support_message_body: question,
            // e-mail, name, version, code, device, OS release with SDK, locale.
            message = getString(R.string.support_message_body,
                    questionText,
                    email,
                    name,
                    buildVersion,
                    PASSPORT_CODE,
                    Build.MANUFACTURER + " - " + Build.MODEL, Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")",
                    (Locale.getDefault().toString() + ", " + Locale.getDefault().getDisplayName())
            );

            List<Profile> data = null;
            try {
                // On SQLException data stays null, so no device blocks are added but the message
                // is still sent.
                data = DBHelper.getInstance(this).getProfileDao().queryBuilder().orderBy("id", true).query();
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }


            if (data != null) {
                for (Profile profile : data) {
                    // Each stored profile's JSON is loaded into state objects of its own, so the
                    // current profile's live state is left as it is.
                    SoftwareVersion softwareVersion = new SoftwareVersion();
                    Software2Version loaderAndCBRBVersion = new Software2Version();
                    Software2Version ppoAndCANDRIVERVersion = new Software2Version();
                    StateSerialNumber stateSerialNumber = new StateSerialNumber();
                    State.loadFromJson(softwareVersion, profile.softwareVersionString);
                    State.loadFromJson(loaderAndCBRBVersion, profile.loaderAndCBRBVersionString);
                    State.loadFromJson(ppoAndCANDRIVERVersion, profile.candriverVersionString);
                    State.loadFromJson(stateSerialNumber, profile.stateSerialNumberString);
                    // The serial stored on the profile replaces whatever the JSON gave, and its
                    // bytes use the platform default charset.
                    stateSerialNumber.serialText = profile.serialNum;
                    stateSerialNumber.serialBytes = profile.serialNum == null ? null : profile.serialNum.getBytes();
                    // A missing phone number becomes empty, so the formatted block does not show
                    // "null".
                    String phoneNum = profile.getPhoneNumber() == null ? "" : profile.getPhoneNumber();
                    // Appended in profile order, so the report lists devices by ascending id.
                    message += getString(R.string.support_message_device_detail,
                            stateSerialNumber.serialText,
                            phoneNum,
                            ppoAndCANDRIVERVersion.getEntity1Version(),
                            String.valueOf(softwareVersion.getSoftwareRevision()),
                            String.valueOf(softwareVersion.getGsmSoftwareVersion()),
                            String.valueOf(softwareVersion.getGsmSoftwareRevision()),
                            String.valueOf(softwareVersion.getSpeechFileVersion()),
                            loaderAndCBRBVersion.getEntity1Version(),
                            ppoAndCANDRIVERVersion.getEntity2Version(),
                            stateSerialNumber.getModelName()
                    );
                }
            }

            MailGun mailGun = new MailGun();

            // On any failure the activity stays open with the input intact, so the user can send
            // again.
            Callback callback = new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    progressDialog.dismiss();
                    if (response.isSuccessful()) {
                        Toast.makeText(SupportMessageActivity.this, R.string.support_send_ok, Toast.LENGTH_LONG).show();

                        SupportMessageActivity.this.finish();
                    } else {
                        Toast.makeText(SupportMessageActivity.this, R.string.support_send_failed, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(Call call, Throwable t) {
                    progressDialog.dismiss();
                    Toast.makeText(SupportMessageActivity.this, R.string.support_send_failed, Toast.LENGTH_LONG).show();
                }
            };

            byte[] logData = LoggingHelper.readLogBytes(getApplicationContext());
            if (logData.length > 0) {
                // A random UUID in the subject gives every request a distinct subject line.
                mailGun.sendWithAttachment(EMAIL_RECIPIENT, getString(R.string.support_message_subject, UUID.randomUUID().toString()), message, logData, callback);
            } else {
                mailGun.sendText(EMAIL_RECIPIENT, getString(R.string.support_message_subject, UUID.randomUUID().toString()), message, callback);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceSate) {
        super.onCreate(savedInstanceSate);

        setContentView(R.layout.activity_support_message);

        findViewById(R.id.btnSendMessage).setOnClickListener(this::onSendClick);
        findViewById(R.id.btnCancel).setOnClickListener(this::onCancelClick);
        findViewById(R.id.back).setOnClickListener(this::onBackClick);

        emailInput = findViewById(R.id.edtEmail);

        nameInput = findViewById(R.id.edtName);

        messageInput = findViewById(R.id.edtMessage);
        // The IME shows a Done action, and setting the raw input type changes the keyboard type
        // without replacing the field's other text state.
        messageInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        messageInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
    }
}
