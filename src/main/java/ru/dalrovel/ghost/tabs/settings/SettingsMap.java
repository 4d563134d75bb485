/*
 * Lets the user pick one of two map options and stores the choice in Prefs: 0 for the yandexLayout
 * row and 1 for the googleLayout row. Clicking a row marks its CheckBox selected and the other
 * unselected, and updateSaveButton enables Save only when that differs from the stored value. Save
 * writes the preference and asks the activity to refresh its map fragment.
 */
package ru.dalrovel.ghost.tabs.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import ru.dalrovel.ghost.tabs.BaseFragment;
import ru.dalrovel.ghost.utils.Prefs;
import ru.tecel.fancontrol.R;

public class SettingsMap extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private LinearLayout googleLayout;
    private LinearLayout yandexLayout;
    private CheckBox googleMap;
    private CheckBox yandexMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.settings_map, null);

        googleLayout = (LinearLayout) rootView.findViewById(R.id.googleLayout);
        yandexLayout = (LinearLayout) rootView.findViewById(R.id.yandexLayout);

        if(googleLayout != null)
            googleLayout.setOnClickListener(this);

        if(yandexLayout != null)
            yandexLayout.setOnClickListener(this);

        googleMap = (CheckBox) rootView.findViewById(R.id.googleMap);
        yandexMap = (CheckBox) rootView.findViewById(R.id.yandexMap);

        // The choice is held in the selected state, not the checked state; a stored value other
        // than 0 or 1 leaves both unselected.
        if(googleMap != null)
            if(Prefs.getSelectedMap() == 1)
                googleMap.setSelected(true);

        if(yandexMap != null)
            if(Prefs.getSelectedMap() == 0)
                yandexMap.setSelected(true);

        if(rootView.findViewById(R.id.cancel) != null)
            rootView.findViewById(R.id.cancel).setOnClickListener(this);

        if(rootView.findViewById(R.id.save) != null)
            rootView.findViewById(R.id.save).setOnClickListener(this);

        updateSaveButton();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Save is disabled when the selected option already equals the stored preference; with neither
     * selected it stays enabled.
     */
    private void updateSaveButton(){
        if((yandexMap.isSelected() && Prefs.getSelectedMap() == 0) ||
                (googleMap.isSelected() && Prefs.getSelectedMap() == 1))
            rootView.findViewById(R.id.save).setEnabled(false);
        else
            rootView.findViewById(R.id.save).setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.googleLayout) {
            if(googleMap!=null)
                googleMap.setSelected(true);

            if(yandexMap!=null)
                yandexMap.setSelected(false);

            updateSaveButton();
        }
        else if(v.getId()==R.id.yandexLayout) {
            if(googleMap!=null)
                googleMap.setSelected(false);

            if(yandexMap!=null)
                yandexMap.setSelected(true);

            updateSaveButton();
        }
        else if(v.getId()==R.id.cancel) {
            mainActivity.onBackPressed();
        }
        else if(v.getId()==R.id.save) {
            // yandexMap is checked first, and with neither selected the preference stays
            // unchanged.
            if(yandexMap!=null && yandexMap.isSelected())
                Prefs.setSelectedMap(0);
            else if(googleMap!=null && googleMap.isSelected())
                Prefs.setSelectedMap(1);

            // Run again after writing, so Save becomes disabled for the choice just stored.
            updateSaveButton();

            if(mainActivity != null)
                mainActivity.refreshMapFragment();
        }
    }
}
