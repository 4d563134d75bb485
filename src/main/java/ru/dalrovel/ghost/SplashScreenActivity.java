/*
 * Start screen that resets the demo and debug flags, loads profiles and migrates a shared
 * secure-path file. After a 2-second delay it opens registration when there is no current profile,
 * or the main screen otherwise. When a profile exists but there is neither SMS mode nor a
 * connection, it offers settings or demo mode instead. Returning from settings reruns the whole
 * check.
 */
package ru.dalrovel.ghost;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.List;

import ru.dalrovel.ghost.model.Profile;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.tabs.MainActivity;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.BaseServiceProvider;
import ru.dalrovel.ghost.utils.Prefs;
import ru.tecel.fancontrol.R;

public class SplashScreenActivity extends FragmentActivity {
    private static final String[] PERMISSIONS = {
        Manifest.permission.SEND_SMS,
        Manifest.permission.READ_PHONE_STATE
    };

    @Override
    public void onBackPressed() {
        // Finishing here also makes the delayed routing return without starting anything.
        finish();
        super.onBackPressed();
    }

    private void initAndRoute() {
        AppHelper.setDemoMode(false);
        AppHelper.debugMode = false;

        ProfileMgr.loadProfiles(getApplicationContext());

        // Migration: if more than one profile but secpath.dat exists, delete all and remove file
        if (ProfileMgr.getProfiles() != null && ProfileMgr.getProfiles().size() > 1) {
            File secPath = GhostApp.getAppContext().getFileStreamPath("secpath.dat");
            if (secPath.exists()) {
                List<Profile> all = ProfileMgr.getProfiles();
                // Iterating from the last index keeps the remaining indices valid if each deletion
                // shrinks this list.
                for (int i = all.size() - 1; i >= 0; i--) {
                    ProfileMgr.deleteProfile(all.get(i));
                }
                secPath.delete();
            }
        } else if (ProfileMgr.getProfiles() != null && ProfileMgr.getProfiles().size() == 1) {
            // If single profile and legacy secpath.dat exists, migrate it to per-profile secpathN.dat
            Profile p = ProfileMgr.getCurrentProfile();
            if (p != null) {
                File legacy = GhostApp.getAppContext().getFileStreamPath("secpath.dat");
                // For example, profile id 3 gives secpath3.dat in the same directory. An existing
                // target is not overwritten, and in that case the legacy file stays.
                File target = new File(legacy.getParent(), "secpath" + p.id + ".dat");
                if (legacy.exists() && !target.exists()) {
                    legacy.renameTo(target);
                }
            }
        }

        // Routing proceeds when SMS mode needs no network, a connection exists, or registration is
        // needed anyway. Only an existing profile in network mode without a connection gets the
        // dialog.
        if (Prefs.isSmsEnabled() || BaseServiceProvider.isNetworkAvailable(this) || ProfileMgr.getCurrentProfile() == null) {
            // The handler posts to the looper of the thread running onCreate, the UI thread, after
            // 2000 ms.
            new Handler().postDelayed(() -> routeToStartScreen(), 2000);
        } else {
            showNoInternetDialog();
        }
    }

    private <T> void finishAndStart(Class<T> cls) {
        finish();

        Intent i = new Intent(this, cls);
        startActivity(i);

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Offers the system settings or demo mode. The dialog closes on opening settings; on return
     * the network is checked and the start routed again.
     */
    private void showNoInternetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setMessage(AppHelper.getStringResource("not_connected_to_internet"))
            .setPositiveButton(AppHelper.getStringResource("tab_settings_name"), (d, id) -> openSettings(d, id))
            .setNegativeButton(AppHelper.getStringResource("main_menu_demo_mode"), (d, id) -> startDemoMode(d, id))
            .setOnKeyListener((d, k, e) -> onDialogKey(d, k, e));

        builder.create().show();
    }

    private void routeToStartScreen() {
        // Back during the delay finishes the splash: nothing is started then.
        if (isFinishing()) {
            return;
        }
        if (ProfileMgr.getCurrentProfile() == null) {
            finishAndStart(RegistrationActivity.class);
        } else {
            finishAndStart(MainActivity.class);
        }
    }

    private void openSettings(DialogInterface d, int id) {
        Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the activity opened by openSettings reruns the full start. That reloads
        // profiles and can show the dialog again if there is still no connection.
        initAndRoute();
    }

    private void startDemoMode(DialogInterface d, int id) {
        d.dismiss();
        AppHelper.setDemoMode(true);
        finishAndStart(MainActivity.class);
    }

    private boolean onDialogKey(DialogInterface d, int k, KeyEvent e) {
        // Back on key release finishes the splash. Returning true consumes the key, so the
        // dialog's own back handling does not run; other keys fall through.
        if ((k == KeyEvent.KEYCODE_BACK) && e.getAction() == KeyEvent.ACTION_UP) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAndRoute();
    }
}
