/*
 * A dialog fragment offering two buttons that start or stop the heater through the current
 * profile's provider. The layout's startEng and stopEng views are both wired to this fragment's
 * click handler, and the title comes from a string resource. Either choice closes the dialog.
 */
package ru.dalrovel.ghost.views;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.tecel.fancontrol.R;

public class DialogHotter extends DialogFragment implements View.OnClickListener {
    final String logTag = "myLogs";
    Context context;

    /**
     * The context is only stored here.
     */
    public DialogHotter(Context context) {
        super();
        this.context = context;
    }

    /**
     * For the framework, which restores a shown dialog with this.
     */
    public DialogHotter() {
        super();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onClick(View v) {
        // Any other clicked view still closes the dialog, with no provider call.
        switch (v.getId()) {
            case R.id.startEng:
                ProfileMgr.getCurrentProvider().startHeater();
                break;
            case R.id.stopEng:
                ProfileMgr.getCurrentProvider().stopHeater();
                break;
            default:
                break;
        }
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(AppHelper.getStringResource("dialog_heater_start_stop"));
        // Inflated with no parent, so the root's layout parameters are not applied against the
        // dialog's container.
        View v = inflater.inflate(R.layout.start_engine, null);
        View startEng = v.findViewById(R.id.startEng);
        startEng.setOnClickListener(this);
        View stopEng = v.findViewById(R.id.stopEng);
        stopEng.setOnClickListener(this);
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

}
