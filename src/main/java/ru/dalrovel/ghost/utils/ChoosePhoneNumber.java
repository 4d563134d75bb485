/*
 * Lets the user pick a phone number from the device contacts. requestContactPermission asks for
 * contact read access, explaining first when needed, and on grant starts the contact picker with
 * request code 0; the host activity then passes the result to onActivityResult or
 * handleContactResult. That handler reads every number and the display name of the picked contact,
 * then either hands a single number straight to the listener or shows a list dialog when there are
 * several, normalizing the chosen one first.
 */
package ru.dalrovel.ghost.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.ArrayList;
import java.util.List;

import ru.dalrovel.ghost.tabs.MainActivity;
import ru.tecel.fancontrol.R;

public class ChoosePhoneNumber {

    public interface ChoosePhoneNumberListener {
        void onPhoneNumberChosen(String phoneNumber, String displayName);
    }

    /**
     * Routes through MainActivity.instance, which supplies the content resolver and the dialog
     * context.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data, ChoosePhoneNumberListener listener) {
        handleContactResult(MainActivity.instance, requestCode, resultCode, data, listener);
    }

    public static void handleContactResult(final Activity activity, int requestCode, int resultCode, Intent data, final ChoosePhoneNumberListener listener) {
        // Only request code 0, the code used when starting the picker, is handled; other codes and
        // cancelled picks are ignored.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                StringBuilder phoneNumber = new StringBuilder();
                String displayName = "";
                List<String> allNumbers = new ArrayList<String>();

                Cursor c = null;
                try {
                    Uri result = data.getData();
                    // The picked contact's URI ends in its id, which filters the phone rows to
                    // that contact.
                    String contactId = result.getLastPathSegment();
                    c = activity.getContentResolver().query(Phone.CONTENT_URI, null,
                            Phone.CONTACT_ID + "=?", new String[]{contactId}, null);

                    int numberIdx = c.getColumnIndex(Phone.NUMBER);

                    if (c.moveToFirst()) {
                        while (!c.isAfterLast()) {
                            String number = c.getString(numberIdx);
                            allNumbers.add(number);
                            // All numbers are also joined here; the joined string is used only
                            // when there is at most one number, so it equals that single number or
                            // is empty.
                            phoneNumber.append(number);
                            c.moveToNext();
                        }
                    }

                    c.close();

                    c = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
                    // A second query over the same rows reads the display name from the first one.
                    c.moveToFirst();

                    int nameFieldColumnIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                    if (nameFieldColumnIndex >= 0)
                        displayName = c.getString(nameFieldColumnIndex);
                } catch (Exception e) {
                    // a failed lookup still offers the numbers read so far
                } finally {
                    if (c != null)
                        c.close();

                    // The dialog and the listener call sit in finally, so they run even after a
                    // failed lookup, with whatever numbers and name were collected.
                    final Object[] items = allNumbers.toArray(new String[allNumbers.size()]);
                    final String chosenName = displayName;

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setItems((CharSequence[]) items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String result = normalizePhoneNumber(items[which].toString());
                            if (listener != null)
                                listener.onPhoneNumberChosen(result, chosenName);
                        }
                    });
                    AlertDialog alertDialog = builder.create();

                    // With no numbers the listener still fires and receives an empty string; with
                    // one it gets that number directly and no dialog appears.
                    if (allNumbers.size() <= 1) {
                        String result = normalizePhoneNumber(phoneNumber.toString());
                        if (listener != null)
                            listener.onPhoneNumberChosen(result, displayName);
                    } else {
                        alertDialog.show();
                    }
                }
            }
        }
    }

    static String normalizePhoneNumber(String st) {
        // Drops everything but digits and plus, then turns a leading 8 into +7, e.g. "8 (912)
        // 345-67-89" becomes "+79123456789".
        return st.replaceAll("[^+\\d]", "").replaceAll("^8", "+7");
    }

    public static void requestContactPermission(final Activity activity) {
        if (activity != null) {
            Dexter.withActivity(activity).withPermissions(Manifest.permission.READ_CONTACTS).withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    // The negative button cancels the request, the positive button continues it,
                    // and the dismiss listener cancels it.
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.contact_rationale_title)
                            .setMessage(R.string.contact_rationale)
                            .setNegativeButton(R.string.prohibit, (dialog, which) -> {
                                dialog.dismiss();
                                token.cancelPermissionRequest();
                            })
                            .setPositiveButton(R.string.allow, (dialog, which) -> {
                                dialog.dismiss();
                                token.continuePermissionRequest();
                            })
                            .setOnDismissListener(dialog -> token.cancelPermissionRequest())
                            .show();
                }

                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    // The picker opens only when every requested permission is granted; a denial
                    // ends the flow with no message.
                    if (report.areAllPermissionsGranted()) {
                        Intent intent = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
                        activity.startActivityForResult(intent, 0);
                    }
                }
            }).check();
        }
    }
}
