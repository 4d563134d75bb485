/*
 * Collects phone number, access code and profile name, validates them, and creates a new profile
 * either locally (SMS mode) or through a network request. In network mode the user picks init or
 * add and confirms an SMS notice; startRegistration then sends the request, shows progress and
 * arms a 90-second timer. A local broadcast with message 1 saves the profile with the returned
 * passwords and opens the main screen. Message 255 or the timeout shows the no-registration
 * dialog. When the screen stops or is destroyed without a saved profile, the service session is
 * closed.
 */
package ru.dalrovel.ghost;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import util.log.Logger;

import java.util.Timer;
import java.util.TimerTask;

import ru.dalrovel.ghost.model.Profile;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.tabs.MainActivity;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.BCTags;
import ru.dalrovel.ghost.utils.BaseServiceProvider;
import ru.dalrovel.ghost.utils.ChoosePhoneNumber;
import ru.dalrovel.ghost.utils.Prefs;
import ru.dalrovel.ghost.utils.ServiceProvider;
import ru.dalrovel.ghost.views.AcceptingTermsAlertDialog;
import ru.dalrovel.ghost.views.NoRegView;
import ru.dalrovel.ghost.views.UnderlineEditText;
import ru.tecel.fancontrol.R;

public class RegistrationActivity extends Activity implements View.OnClickListener, ChoosePhoneNumber.ChoosePhoneNumberListener {

    /**
     * Read twice: attemptRegistration validates their text, and proceedRegistration copies the
     * values into the fields below.
     */
    private UnderlineEditText phoneField;
    private UnderlineEditText accessCodeField;
    private UnderlineEditText profileNameField;

    /**
     * Created once in onCreate, shown by startRegistration and dismissed when a result arrives.
     * Cancelling it with back finishes the screen.
     */
    private ProgressDialog progressDialog;
    private Timer timeoutTimer; // таймаут регистрации
    /**
     * Records whether the last request was an init rather than an add, so the retry choice in the
     * no-registration dialog repeats the same kind.
     */
    private boolean isInitRequest;

    /**
     * True from sending a request until a result, the timeout or a save. While it is set, onStop
     * does not close the session.
     */
    private boolean registrationInProgress;
    /**
     * Set only in saveProfileAndEnter. The close-session calls pass its negation and are skipped
     * in lifecycle methods once it is true.
     */
    private boolean registered = false;

    /**
     * Captured in proceedRegistration. saveProfileAndEnter builds the profile from these copies,
     * not from the live fields.
     */
    private String phoneNumber;
    private String accessCode;
    private String profileName;

    /**
     * Once accepted, later attempts skip the terms dialog. A refusal leaves it false, so the
     * dialog comes back on the next attempt.
     */
    private boolean termsAccepted;

    /**
     * Registered from onCreate to onDestroy, so a result broadcast while the screen is stopped
     * (left briefly during a pending request) is still seen.
     */
    private BroadcastReceiver registrationResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // -1 marks a missing extra and matches neither handled value.
            int message = intent.getIntExtra(BCTags.extraMessage, -1);

            // Message 1 means registration succeeded; the extras carry the two passwords stored in
            // the new profile.
            if (message == 1) {
                Logger.debug("Got message BC_ACTIONC_REG_DONE: " + message);

                if (progressDialog != null)
                    progressDialog.dismiss();

                String authPass = intent.getStringExtra(BCTags.extraAuthPass);
                String secPass = intent.getStringExtra(BCTags.extraSecPass);

                saveProfileAndEnter(authPass, secPass);

                cancelTimeout();
            }

            // Message 255 means no registration. The timer is stopped first so the timeout cannot
            // raise a second copy of the dialog.
            if (message == 255) {
                cancelTimeout();
                registrationInProgress = false;

                showNoRegDialog();
            }
        }
    };

    /**
     * Shows the SMS notice. Only its positive button starts a request of the chosen kind, so
     * dismissing the dialog any other way sends nothing.
     */
    private void showConfirmDialog(boolean isInit) {
        Runnable regFlow = () -> {
            startRegistration(isInit);
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_no_reg_title);
        builder.setMessage(R.string.sms_send_notice);
        builder.setPositiveButton(R.string.dialog_reg_okbtn, (d, which) -> {
            Logger.debug("setPositiveButton");

            regFlow.run();

            d.dismiss();
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Relies on progressDialog from onCreate and on phoneNumber and accessCode set by
     * proceedRegistration or a prior attempt.
     */
    private void startRegistration(boolean isInit) {
        Logger.debug("regFlow run");

        registrationInProgress = true;
        isInitRequest = isInit;

        progressDialog.show();

        if (isInit) {
            Logger.debug("sendOprRequestInit");
            ServiceProvider.getInstance().sendOprRequestInit(phoneNumber, accessCode);
        } else {
            Logger.debug("sendOprRequestAdd");
            ServiceProvider.getInstance().sendOprRequestAdd(phoneNumber, accessCode);
        }

        Logger.debug("create regTimeout");
        // A cancelled Timer cannot be scheduled again, so each request gets a new one.
        timeoutTimer = new Timer();
        // After 90000 ms (90 seconds) without a result, this runs on the timer's own thread. It
        // clears the in-progress flag and closes the session, then posts the dialog to the UI
        // thread, where Android requires dialogs to be built.
        timeoutTimer.schedule(new TimerTask () {
            @Override
            public void run() {
                registrationInProgress = false;

                Logger.debug("registration timeout sendCloseSessionRequest");

                ServiceProvider.getInstance().sendCloseSessionRequest(!registered, null);

                try {
                    runOnUiThread(() -> showNoRegDialogOnUiThread());

                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }, 90000);

        Logger.debug("regTimeout created");
    }

    private void onTermsClick(View view) {
        openLicense();
    }

    private void onPrivacyClick(View view) {
        openPrivacyPolicy();
    }

    /**
     * Runs the action at once if terms were accepted. Otherwise it shows the terms dialog, whose
     * links open the privacy policy and licence, and runs the action only on a positive answer.
     */
    private void requireTermsThen(Runnable action) {
        if (!termsAccepted) {
            new AcceptingTermsAlertDialog(this, new AcceptingTermsAlertDialog.AcceptingTermsAlertDialogListener() {
                @Override
                public void onFirstLinkClicked() {
                    openPrivacyPolicy();
                }

                @Override
                public void onSecondLinkClicked() {
                    openLicense();
                }

                @Override
                public void onAnswered(boolean result) {
                    termsAccepted = result;
                    if (result) {
                        action.run();
                    }
                }
            });
            return;
        }
        action.run();
    }

    /**
     * Leaves demo mode and captures the field values first, so every later step uses the same
     * values.
     */
    private void proceedRegistration() {
        AppHelper.setDemoMode(false);

        accessCode = accessCodeField.getText().toString();
        phoneNumber = phoneField.getText().toString();
        profileName = profileNameField.getText().toString();

        // In network mode a connection is required before the init/add choice appears. With SMS
        // enabled the profile is saved at once without passwords and no request is sent here.
        if (!Prefs.isSmsEnabled()) {
            if (BaseServiceProvider.isNetworkAvailable(this))
                showStartDialog();
            else
                AppHelper.showToastOnUiThread(this, AppHelper.getStringResource("not_connected_to_internet"));
        } else {
            saveProfileAndEnter(null, null);
        }
    }

    private void attemptRegistration() {
        // Checks run in order: all fields filled, profile name not taken, then phone, code and
        // name formats. The first failure stops the attempt, and the terms check runs only after
        // all of them pass.
        if (phoneField.getText().toString().equals("") || accessCodeField.getText().toString().equals("") || profileNameField.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), AppHelper.getStringResource("enter_all_fields"), Toast.LENGTH_SHORT).show();
            return;
        }
        if (ProfileMgr.getProfileByName(profileNameField.getText().toString()) != null) {
            Toast.makeText(getApplicationContext(), AppHelper.getStringResource("user_already_exists"), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!AppHelper.validatePhone(getApplicationContext(), phoneField.getText().toString())) return;
        if (!AppHelper.validateCode(getApplicationContext(), accessCodeField.getText().toString())) return;
        if (!AppHelper.validateProfileName(getApplicationContext(), profileNameField.getText().toString())) return;

        requireTermsThen(() -> proceedRegistration());
    }

    private void showStartDialog() {
        showInitDialog();
    }

    /**
     * The positive button leads to an init request and the negative button to an add request; both
     * go through the SMS notice first.
     */
    private void showInitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_init_message)
                .setTitle(R.string.dialog_init_title)
                .setPositiveButton(R.string.dialog_init_initbtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        showConfirmDialog(true);
                    }
                })

                .setNegativeButton(R.string.dialog_init_addbtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        showConfirmDialog(false);
                    }
                });

        AlertDialog d = builder.create();
        d.show();
    }

    /**
     * Makes the new profile the default and adds the passwords only when given; the SMS path
     * passes none. The flags are set before finishing so onStop and onDestroy skip closing the
     * session.
     */
    private void saveProfileAndEnter(String authPath, String secPath) {
        Profile profile = new Profile();

        profile.setName(profileName);
        profile.setPhoneNumber(phoneNumber);
        profile.setAccessCode(accessCode);
        profile.setIsDefault(true);

        if (authPath != null)
            profile.setAuthPath(authPath);

        if (secPath != null)
            profile.setSecurePath(secPath);

        // The instance returned by the manager, not the local one, becomes the current profile.
        profile = ProfileMgr.saveProfile(profile);
        ProfileMgr.setCurrentProfile(this, profile);

        registrationInProgress = false;
        registered = true;

        this.finishAndStart(MainActivity.class);
    }

    private void applyFonts() {
        Typeface tf = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Light.ttf");

        int[] v = new int[]{
            R.id.textView2,
            R.id.textView3,
            R.id.textView4,
            R.id.regTextNumber,
            R.id.regTextKey,
            R.id.regTextNameProfile,
            R.id.buttonRegistrationConnect,
            R.id.buttonRegistrationSMS,
            R.id.buttonRegistrationDemo,
            R.id.buttonSupport
        };

        for (int id : v) {
            View tv = findViewById(id);

            // Exact class comparison means subclasses of TextView or Button other than
            // UnderlineEditText keep their font. Ids missing from the layout give null and are
            // skipped.
            if (tv != null && tv.getClass() == TextView.class)
                ((TextView)tv).setTypeface(tf);
            else if (tv != null && tv.getClass() == Button.class)
                ((Button)tv).setTypeface(tf);
            else if (tv != null && tv.getClass() == UnderlineEditText.class)
                ((UnderlineEditText)tv).setTypeface(tf);
        }
    }

    private void setupFocusHandling() {
        View v = findViewById(R.id.fakeFocusElement);
        if (v == null)
            return;

        // When this element gains focus, the soft keyboard is hidden. Layouts without the element
        // skip this setup.
        v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
    }

    /**
     * Dismisses progress and offers three actions through the listeners below. The first turns on
     * SMS mode and reruns the whole attempt, which then saves locally. The second shows the
     * confirmation again for the last request kind. The third only closes the dialog. Cancelling
     * also stops the timer.
     */
    private void showNoRegDialog() {
        if (progressDialog != null)
            progressDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_no_reg_title).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelTimeout();
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();

        dialog.setView(new NoRegView(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Prefs.setSmsEnabled(true);
                attemptRegistration();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showConfirmDialog(isInitRequest);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        }));

        dialog.show();
    }

    private void openLicense() {
        Uri address = Uri.parse(getString(R.string.license_link));
        Intent openlink = new Intent();
        openlink.setAction(Intent.ACTION_VIEW);
        openlink.setData(address);
        startActivity(openlink);
    }

    private void openPrivacyPolicy() {
        Uri address = Uri.parse(getString(R.string.privacy_policy_link));
        Intent openlink = new Intent();
        openlink.setAction(Intent.ACTION_VIEW);
        openlink.setData(address);
        startActivity(openlink);
    }

    /**
     * Target of the timeout task's runOnUiThread call.
     */
    private void showNoRegDialogOnUiThread() {
        showNoRegDialog();
    }

    private void cancelTimeout() {
        // Does nothing before the first request, when no timer exists yet.
        if (this.timeoutTimer != null) {
            this.timeoutTimer.cancel();
        }
    }

    /**
     * Finishes this screen and opens the target with a fade. overridePendingTransition applies to
     * the transition just started, so it must follow startActivity.
     */
    private <T> void finishAndStart(Class<T>cls) {
        finish();

        Intent i = new Intent(this, cls);
        startActivity(i);

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * The contact pick comes back through onActivityResult, which passes this activity as the
     * listener for onPhoneNumberChosen.
     */
    public void showPhoneBook(View v) {
        ChoosePhoneNumber.requestContactPermission(this);
    }

    @Override
    public void onPhoneNumberChosen(String number, String name) {
        // Fills the phone and profile name from the picked contact; fields absent from the layout
        // are skipped.
        EditText etPhone = findViewById(R.id.regTextNumber);
        if (etPhone != null) etPhone.setText(number);

        EditText etProfile = findViewById(R.id.regTextNameProfile);
        if (etProfile != null) etProfile.setText(name);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ChoosePhoneNumber.handleContactResult(this, requestCode, resultCode, data, this);
    }

    @Override
    public void onClick(View v) {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        // Connect sets SMS mode off and SMS sets it on before both call attemptRegistration. That
        // flag later decides in proceedRegistration between a network request and a local save.
        // Demo skips registration entirely.
        if (v.getId() == R.id.buttonRegistrationSMS)
            Prefs.setSmsEnabled(true);

        switch (v.getId()) {
            case R.id.buttonRegistrationConnect:
                Prefs.setSmsEnabled(false);
                attemptRegistration();
                break;
            case R.id.buttonRegistrationDemo:
                AppHelper.setDemoMode(true);
                finishAndStart(MainActivity.class);
                break;
            case R.id.buttonRegistrationSMS:
                attemptRegistration();
                break;
            case R.id.buttonSupport:
                Intent intent = new Intent(this, SupportMessageActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.registration_screen);

        Button btnLogin = findViewById(R.id.buttonRegistrationConnect);
        Button btnDemo = findViewById(R.id.buttonRegistrationDemo);
        Button btnSupport = findViewById(R.id.buttonSupport);
        Button btnSMS = findViewById(R.id.buttonRegistrationSMS);

        btnSMS.setOnClickListener(this);

        phoneField = findViewById(R.id.regTextNumber);
        accessCodeField = findViewById(R.id.regTextKey);
        profileNameField = findViewById(R.id.regTextNameProfile);

        btnLogin.setOnClickListener(this);
        btnDemo.setOnClickListener(this);
        btnSupport.setOnClickListener(this);

        // Init progressDialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(AppHelper.getStringResource("registering"));
        // Touching outside leaves the progress dialog open, but back cancels it and finishes the
        // screen.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        applyFonts();

        setupFocusHandling();

        // underline terms and privacy links
        TextView termsLink = findViewById(R.id.terms_link);
        TextView privacyLink = findViewById(R.id.privacy_policy_link);
        termsLink.setPaintFlags(termsLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacyLink.setPaintFlags(privacyLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        termsLink.setOnClickListener(v -> onTermsClick(v));
        privacyLink.setOnClickListener(v -> onPrivacyClick(v));

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        // Results are matched by action alone; the message extra decides what the receiver does.
        lbm.registerReceiver(registrationResultReceiver, new IntentFilter(BCTags.uiIntentAction));
    }

    @Override
    protected void onDestroy() {
        Logger.debug("onDestroy registrationInProgress=%b isRegistered=%b", registrationInProgress, registered);

        cancelTimeout();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationResultReceiver);

        registrationInProgress = false;
        // Closes the session unless a profile was saved, demo mode is on or there is no network.
        // The in-progress flag is not checked here, so a pending request's session is closed too.
        if (!registered && !AppHelper.isDemoMode() && BaseServiceProvider.isNetworkAvailable(GhostApp.getAppContext())) {
            Logger.debug("onDestroy sendCloseSessionRequest");

            ServiceProvider.getInstance().sendCloseSessionRequest(!registered, null);
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug("onPause registrationInProgress=%b isRegistered=%b", registrationInProgress, registered);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("onResume registrationInProgress=%b isRegistered=%b", registrationInProgress, registered);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.debug("onStart registrationInProgress=%b isRegistered=%b", registrationInProgress, registered);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug("onStop registrationInProgress=%b isRegistered=%b", registrationInProgress, registered);

        // Same condition as onDestroy, plus no pending request. A session opened by a request
        // stays open until its result, the timeout or destruction.
        if (!registrationInProgress && !registered && !AppHelper.isDemoMode() && BaseServiceProvider.isNetworkAvailable(GhostApp.getAppContext())) {
            Logger.debug("onStop sendCloseSessionRequest");

            ServiceProvider.getInstance().sendCloseSessionRequest(!registered, null);
        }
    }
}
