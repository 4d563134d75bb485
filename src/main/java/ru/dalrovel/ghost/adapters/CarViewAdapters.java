/*
 * Drives a list of vehicle status rows: a car picture row first, key-value rows for the remaining
 * visible state keys, then trailing rows for malfunction info, a separator, tech support, device
 * info and about. setKeys filters the caller's keys through isItemAvailable against the current
 * profile's state blocks, and notifyDataSetChanged reruns that filter on the same keys, so rows
 * appear and vanish as the state changes. getItemViewType maps each position to one of seven
 * layout types, and getView inflates, tags and reuses views per type. Key-value rows are filled by
 * bindItemValue, which formats numeric readings and hands every other key to bindStateValue for
 * on/off-style text and optional timer rows.
 */
package ru.dalrovel.ghost.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.dalrovel.ghost.Config;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.model.State;
import ru.dalrovel.ghost.model.StateService;
import ru.dalrovel.ghost.model.StateService4;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.tecel.fancontrol.R;

public class CarViewAdapters extends BaseAdapter{

    Context context;

    /**
     * Maps a state key to the drawable shown beside its row; for a key with no entry getView never
     * calls setImageResource, so the indicator keeps whatever image the inflated or recycled view
     * already holds.
     */
    HashMap<String, Integer> iconMap;

    /**
     * Both flags start true, but the constructor overwrites them once and nothing in this class
     * recomputes them, so the set of trailing rows is fixed after construction.
     */
    boolean showTechSupport = true;
    boolean showMalfunction = true;


    /**
     * View types of the rows that follow the key rows, in display order; getItemViewType indexes
     * it with position minus visibleKeys.length.
     */
    ArrayList<Integer> viewTypes;
    /**
     * visibleKeys is the subset of sourceKeys that passed isItemAvailable, in the same order;
     * sourceKeys is kept so notifyDataSetChanged can refilter it.
     */
    String[] visibleKeys;
    String[] sourceKeys;

    public CarViewAdapters(Context context) {
        this.context = context;

        iconMap = new HashMap<String, Integer>();
        iconMap.put("CAR_CHASIS_INFO", R.drawable.info_icon);
        iconMap.put("SERVICE_MODE", R.drawable.info_service_mode);
        iconMap.put("FUEL_LEVEL", R.drawable.info_fuel_level);
        iconMap.put("BATTERY_VOLTAGE", R.drawable.info_acc_voltage);
        iconMap.put("CAR_SPEED", R.drawable.info_velocity);
        iconMap.put("ENGINE_RPM", R.drawable.info_rpm);
        iconMap.put("ENGINE_TEMP", R.drawable.info_engine_temp);
        iconMap.put("CABIN_TEMP", R.drawable.info_cabin_temp);
        iconMap.put("MODE_PROTECTION", R.drawable.info_protection_mode);
        iconMap.put("CENTRAL_LOCK", R.drawable.info_main_lock);
        iconMap.put("ENGINE_STATE", R.drawable.info_engine_state);
        iconMap.put("PARKING_BRAKE", R.drawable.info_parking_brake);
        iconMap.put("STAND_ALONE_HEATER", R.drawable.info_stand_alone_heater);
        iconMap.put("ENGINE_BLOCK", R.drawable.info_engine_block);
        iconMap.put("OUTSIDE_TEMP", R.drawable.info_outside_temp);
        iconMap.put("GSM_SIGNAL_LEVEL", R.drawable.info_gsm_signal_level);
        iconMap.put("BASE_SECURITY_ALERT", R.drawable.info_base_security_alert);
        iconMap.put("READY_TO_AUTOSTART", R.drawable.info_ready_to_autostart);
        iconMap.put("VIDEO_REG_MODE", R.drawable.settings_video);
        iconMap.put("VENTILATION_STATE", R.drawable.commands_ventilator);
        iconMap.put("SEASON_COMFORT_WINTER_STATE", R.drawable.obogrev);
        iconMap.put("SEASON_COMFORT_SUMMER_STATE", R.drawable.vent);

        // Both flags must be set before buildViewTypes, which reads them to decide which optional
        // trailing rows exist.
        showTechSupport = hasTechSupportNumber();

        showMalfunction = isMalfunctionShown();

        buildViewTypes();
    }


    /**
     * View holder stored as a row's tag so getView can skip findViewById on reuse; key-value rows
     * fill the text, indicator and secondary fields, the car row fills only carView, and the other
     * types leave it empty.
     */
    public class CarInfoAdapterViewContainer {
        TextView primaryValue;
        TextView primaryName;
        ImageView indicatorView;

        TextView secondaryName1;
        TextView secondaryName2;
        TextView secondaryValue1;
        TextView secondaryValue2;

        View carView;

        View secondaryParams1;
        View secondaryParams2;
    }

    /**
     * Decides whether a key gets a row at all, reading the current profile's state blocks on every
     * call. Each known key is hidden while its status byte holds one of the listed codes. Since
     * setKeys is the only caller, availability is fixed until the next setKeys or
     * notifyDataSetChanged.
     */
    private boolean isItemAvailable(String key) {
        State stateSystem = ProfileMgr.getCurrentProfile().getStateSystem();
        State stateService = ProfileMgr.getCurrentProfile().getStateService();
        State stateServiceII = ProfileMgr.getCurrentProfile().getStateService2();
        State stateSystemII = ProfileMgr.getCurrentProfile().getStateSystem2();
        StateService4 stateService4 = ProfileMgr.getCurrentProfile().getStateService4();
        State stateAllServiceSystem2 = ProfileMgr.getCurrentProfile().getStateAllServiceSystem2();
        State stateGsm = ProfileMgr.getCurrentProfile().getStateGSM();
        State stateCarAlarm = ProfileMgr.getCurrentProfile().getStateCarAlarm();

        if (key.equals("CENTRAL_LOCK")) {
            return stateSystem.getByte("centralLocking") != 0 &&
                    stateSystem.getByte("centralLocking") != 3;
        } else if (key.equals("MODE_PROTECTION")) {
            return stateSystem.getByte("modeProtection") != 3;
        } else if (key.equals("SERVICE_MODE")) {
            return stateSystem.getByte("modeService") != 0 &&
                    stateSystem.getByte("modeService") != 3;
        } else if (key.equals("SEASON_COMFORT_WINTER_STATE")) {
            // Winter and summer rows exclude each other: both need season comfort active, then the
            // mode byte picks winter at 1 or summer at 2, and any other mode hides both.
            return stateService4.isSeasonComfortActive() && stateAllServiceSystem2.getByte("season_comfort_mode") == 1;
        } else if (key.equals("SEASON_COMFORT_SUMMER_STATE")) {
            return stateService4.isSeasonComfortActive() && stateAllServiceSystem2.getByte("season_comfort_mode") == 2;
        } else if(key.equals("VIDEO_REG_MODE")){
            return stateCarAlarm.getByte("video_reg_state") != 0 &&
                    stateCarAlarm.getByte("video_reg_state") != 3;
        }else if (key.equals("ENGINE_STATE")) {
            return stateSystem.getByte("ignition") != 7;
        } else if (key.equals("STAND_ALONE_HEATER")) {
            return stateService.getByte("automatic_heater_start") != 7 &&
                    stateService.getByte("automatic_heater_start") != 0;
        } else if (key.equals("PARKING_BRAKE")) {
            return stateSystem.getByte("parkingBrake") != 0 &&
                    stateSystem.getByte("parkingBrake") != 3 &&
                    stateSystem.getByte("parkingBrake") != -1;
        } else if (key.equals("READY_TO_AUTOSTART")) {
            // Unlike most checks here this one allows a single value: the row exists only while
            // this byte is exactly 0.
            return stateSystemII.getByte("AUTOMATIC_TRANSMISSION") == 0;
        } else if (key.equals("OUTSIDE_TEMP")) {
            return stateSystemII.getByte("TEMP_BEHIND") != 3 &&
                    stateSystemII.getByte("TEMP_BEHIND") != -1;
        } else if (key.equals("ENGINE_BLOCK")) {
            // Hidden only when all four blocking bytes sit at the listed codes at once; any one of
            // them differing keeps the row visible.
            return !(stateSystem.getByte("engineBlockingUser") == 7 &&
                    stateSystem.getByte("immobilizer") == 7 &&
                    stateSystem.getByte("antiHiJack") == 7 &&
                    stateSystem.getByte("engineBlockingSignaling") == 3);
        } else if (key.equals("FUEL_LEVEL")) {
            // Needs both a level byte other than -1 and a dimension byte other than 2 or 3.
            return stateService.getByte("fuel_level") != -1 &&
                    stateService.getByte("dimension_fuel_level") != 2 &&
                    stateService.getByte("dimension_fuel_level") != 3;
        } else if (key.equals("BATTERY_VOLTAGE")) {
            return stateService.getByte("battery_voltage") != -1;
        } else if (key.equals("CAR_SPEED")) {
            return stateServiceII.getByte("speed_car") != -1;
        } else if (key.equals("ENGINE_RPM")) {
            return stateServiceII.getByte("engine_rpm") != -1;
        } else if (key.equals("ENGINE_TEMP")) {
            return stateService.getByte("engine_temperature") != -1;
        } else if (key.equals("CABIN_TEMP")) {
            return stateService.getByte("salon_temperature") != -1;
        } else if (key.equals("BASE_SECURITY_ALERT")) {
            return (stateSystem.getByte("anxietyRegularSystem") != 3) &&
                    (stateSystem.getByte("anxietyRegularSystem") != -1);
        } else if (key.equals("GSM_SIGNAL_LEVEL")) {
            // Levels above 5 are excluded because bindStateValue has texts only for 0 through 5.
            return (stateGsm.getByte("gsm_signal_level") != -1) &&
                    (stateGsm.getByte("gsm_signal_level") <= 5);
        } else if (key.equals("VENTILATION_STATE")) {
            return stateService4.getByte("ventilation_system_start") != 0 &&
                    stateService4.getByte("ventilation_system_start") != 7;
        }
        // Keys not matched above, such as CAR_CHASIS_INFO, are always available.
        return true;
    }

    /**
     * Fills a row whose key has no numeric reading. It first turns the key's status byte into a
     * boolean, then writes a localized word for it, then shows or hides the two timer sub-rows.
     * For example an ignition byte of 5 gives state true and the text "on"; any other ignition
     * byte gives "off".
     */
    private void bindStateValue(
            TextView primaryText, View secondaryParams1, View secondaryParams2,
              TextView secondaryName1, TextView secondaryName2,
              TextView secondaryValue1, TextView secondaryValue2,
              String key) {
            // keys without their own state check are shown as "on"
            boolean state = true;
            State stateSystem = ProfileMgr.getCurrentProfile().getStateSystem();
            State stateService = ProfileMgr.getCurrentProfile().getStateService();
            State stateSystemII = ProfileMgr.getCurrentProfile().getStateSystem2();
            State stateServiceII = ProfileMgr.getCurrentProfile().getStateService2();
            State stateService4 = ProfileMgr.getCurrentProfile().getStateService4();
            State stateCarAlarm = ProfileMgr.getCurrentProfile().getStateCarAlarm();

            State stateGsm = ProfileMgr.getCurrentProfile().getStateGSM();


            // Most rules treat one code as on; MODE_PROTECTION accepts 1 or 2, and ENGINE_BLOCK is
            // on when any one of its four sources reports its active code.
            if (key.equals("CENTRAL_LOCK")) {
                state = stateSystem.getByte("centralLocking") == 1;
            } else if (key.equals("MODE_PROTECTION")) {
                state = stateSystem.getByte("modeProtection") == 1 ||
                        stateSystem.getByte("modeProtection") == 2;
            } else if (key.equals("SERVICE_MODE")) {
                state = stateSystem.getByte("modeService") == 1;
            } else if (key.equals("SEASON_COMFORT_WINTER_STATE")) {
                // Winter and summer read the same current-state byte; isItemAvailable lets only
                // the row matching the active mode through.
                state = stateService4.getByte("season_comfort_current_state") == 1;
            } else if (key.equals("SEASON_COMFORT_SUMMER_STATE")) {
                state = stateService4.getByte("season_comfort_current_state") == 1;
            } else if (key.equals("VIDEO_REG_MODE")){
                state = stateCarAlarm.getByte("video_reg_state") == 1;
            }else if (key.equals("ENGINE_STATE")) {
                state = stateSystem.getByte("ignition") == 5;
            } else if (key.equals("STAND_ALONE_HEATER")) {
                state = stateService.getByte("automatic_heater_start") == 3;
            } else if (key.equals("PARKING_BRAKE")) {
                state = stateSystem.getByte("parkingBrake") == 1;
            } else if (key.equals("READY_TO_AUTOSTART")) {
                state = stateSystemII.getByte("STARTUP_LAUNCH") == 1;
            } else if (key.equals("BASE_SECURITY_ALERT")) {
                state = stateSystem.getByte("anxietyRegularSystem") == 1;
            } else if (key.equals("VENTILATION_STATE")) {
                state = stateService4.getByte("ventilation_system_start") == 3;
            } else if (key.equals("ENGINE_BLOCK")) {
                state = stateSystem.getByte("antiHiJack") == 3 ||
                        stateSystem.getByte("immobilizer") == 3 ||
                        stateSystem.getByte("engineBlockingSignaling") == 1 ||
                        stateSystem.getByte("engineBlockingUser") == 3;
            }

            // CENTRAL_LOCK, GSM_SIGNAL_LEVEL and READY_TO_AUTOSTART have their own words, and
            // every other key falls back to on/off.
            if (key.equals("CENTRAL_LOCK")) {
                if (state) {
                    primaryText.setText(AppHelper.getStringResource("opened"));
                    // opened, closed
                } else {
                    primaryText.setText(AppHelper.getStringResource("closed"));
                }
            } else if (key.equals("GSM_SIGNAL_LEVEL")) {
                // GSM text comes from the raw level rather than from state: 0–2 is low, 3–4
                // medium, 5 high.
                if (stateGsm.getByte("gsm_signal_level") >= 0 && stateGsm.getByte("gsm_signal_level") <= 2) {
                    primaryText.setText(AppHelper.getStringResource("low"));
                } else if(stateGsm.getByte("gsm_signal_level") >= 3 && stateGsm.getByte("gsm_signal_level") <= 4){
                    primaryText.setText(AppHelper.getStringResource("medium"));
                } else if(stateGsm.getByte("gsm_signal_level") >= 5 && stateGsm.getByte("gsm_signal_level") <= 5){
                    primaryText.setText(AppHelper.getStringResource("high"));
                }
            } else if (key.equals("READY_TO_AUTOSTART")) {
                if (state) {
                    primaryText.setText(AppHelper.getStringResource("ready"));
                } else {
                    primaryText.setText(AppHelper.getStringResource("not_ready"));
                }
            } else if (key.equals("VIDEO_REG_MODE")) {
                if (state) {
                    primaryText.setText(AppHelper.getStringResource("on"));
                } else {
                    primaryText.setText(AppHelper.getStringResource("off"));
                }
            } else {
                if (state) {
                    primaryText.setText(AppHelper.getStringResource("on"));
                } else {
                    primaryText.setText(AppHelper.getStringResource("off"));
                }
            }

            // Only engine, heater and ventilation rows carry timer sub-rows; a null from
            // formatTime hides that sub-row, and every other key hides both so a recycled view
            // does not keep timers from an earlier key.
            if (key.equals("ENGINE_STATE")) {
                String t = State.formatTime(stateServiceII.getByte("starter_working_time"));
                if (t != null) {
                    secondaryParams1.setVisibility(View.VISIBLE);
                    secondaryName1.setText(R.string.state_working_time_name);
                    secondaryValue1.setText(t);
                } else {
                    secondaryParams1.setVisibility(View.GONE);
                }
                t = State.formatTime(stateServiceII.getByte("starter_time_to_off"));
                if (t != null) {
                    secondaryParams2.setVisibility(View.VISIBLE);
                    secondaryName2.setText(R.string.state_time_left_name);
                    secondaryValue2.setText(t);
                } else {
                    secondaryParams2.setVisibility(View.GONE);
                }

            } else if (key.equals("STAND_ALONE_HEATER")) {
                String t = State.formatTime(stateServiceII.getByte("heater_working_time"));
                if (t != null) {
                    secondaryParams1.setVisibility(View.VISIBLE);
                    secondaryName1.setText(R.string.state_working_time_name);
                    secondaryValue1.setText(t);
                } else {
                    secondaryParams1.setVisibility(View.GONE);
                }
                t = State.formatTime(stateServiceII.getByte("heater_time_to_off"));
                if (t != null) {
                    secondaryParams2.setVisibility(View.VISIBLE);
                    secondaryName2.setText(R.string.state_time_left_name);
                    secondaryValue2.setText(t);
                } else {
                    secondaryParams2.setVisibility(View.GONE);
                }

            } else if (key.equals("VENTILATION_STATE")) {
                String t = State.formatTime(stateService4.getByte("ventilation_working_time"));
                if (t != null) {
                    secondaryParams1.setVisibility(View.VISIBLE);
                    secondaryName1.setText(R.string.state_working_time_name);
                    secondaryValue1.setText(t);
                } else {
                    secondaryParams1.setVisibility(View.GONE);
                }
                t = State.formatTime(stateService4.getByte("ventilation_time_to_off"));
                if (t != null) {
                    secondaryParams2.setVisibility(View.VISIBLE);
                    secondaryName2.setText(R.string.state_time_left_name);
                    secondaryValue2.setText(t);
                } else {
                    secondaryParams2.setVisibility(View.GONE);
                }
            } else {
                secondaryParams1.setVisibility(View.GONE);

                secondaryParams2.setVisibility(View.GONE);
            }

    }

    /**
     * Entry point for key-value rows. Both secondary rows are hidden first, so only bindStateValue
     * can reveal them again. A key with a numeric reading gets it formatted from its state byte;
     * if the result is empty, or the key has no formatter, the row falls through to
     * bindStateValue. For example CAR_SPEED formats speed_car, while CENTRAL_LOCK leaves value
     * empty and gets opened/closed text.
     */
    private void bindItemValue(
            TextView primaryText, View secondaryParams1, View secondaryParams2,
            TextView secondaryName1, TextView secondaryName2,
            TextView secondaryValue1, TextView secondaryValue2,
            String key) {
        String value = "";

        StateService stateService = ProfileMgr.getCurrentProfile().getStateService();
        State stateServiceII = ProfileMgr.getCurrentProfile().getStateService2();
        State stateSystemII = ProfileMgr.getCurrentProfile().getStateSystem2();

        secondaryParams1.setVisibility(View.GONE);
        secondaryParams2.setVisibility(View.GONE);

        if (key.equals("FUEL_LEVEL")) {
            value = stateService.getFuelDescription();
        }

        if (key.equals("BATTERY_VOLTAGE")) {
            value = State.formatVoltage(stateService.getByte("battery_voltage"));
        }
        if (key.equals("CAR_SPEED")) {
            value = State.formatSpeed(stateServiceII.getByte("speed_car"));
        }

        if (key.equals("ENGINE_RPM")) {
            value = State.formatRpm(stateServiceII.getByte("engine_rpm"));
        }
        if (key.equals("ENGINE_TEMP")) {
            value = State.formatTemperature(stateService.getByte("engine_temperature"));
        }
        if (key.equals("CABIN_TEMP")) {
            value = State.formatTemperature(stateService.getByte("salon_temperature"));
        }
        if (key.equals("OUTSIDE_TEMP")) {
            value = State.formatTemperature(stateSystemII.getByte("TEMP_BEHIND"));
        }

        // An empty formatted string is handled the same way as a key with no formatter.
        if (value.length() > 0) {
            primaryText.setText(value);
        } else {
            bindStateValue(primaryText, secondaryParams1, secondaryParams2,
                    secondaryName1, secondaryName2,
                    secondaryValue1, secondaryValue2,
                    key);
        }
    }

    /**
     * The malfunction row needs both the build-wide switch and OBD check control enabled in the
     * current profile's state; it is read only in the constructor.
     */
    boolean isMalfunctionShown() {
        return Config.malfunctionInfoEnabled && (ProfileMgr.getCurrentProfile().getStateAllServiceSystem2().isObdCheckControlEnabled());
    }

    /**
     * Entries are in display order: optional malfunction (6), separator (5), optional tech support
     * (2), about-device (3), about (4). The three fixed entries plus the optional ones are exactly
     * what getCount adds to visibleKeys.length.
     */
    void buildViewTypes() {
        viewTypes = new ArrayList<Integer>();
        if (showMalfunction) {
            viewTypes.add(6);
        }
        viewTypes.add(5);
        if (showTechSupport) {
            viewTypes.add(2);
        }
        viewTypes.add(3);
        viewTypes.add(4);
    }

    /**
     * Keeps the full key list and builds visibleKeys from the keys that pass isItemAvailable, in
     * their original order. It must run before the list is shown, since getCount, getItemViewType
     * and notifyDataSetChanged all read the arrays it sets.
     */
    public void setKeys(String[] keys) {
        this.sourceKeys = keys;
        List<String> v = new ArrayList<String>();
        for (int i = 0; i < keys.length; ++i) {
            if (isItemAvailable(keys[i])) {
                v.add(keys[i]);
            }
        }
        this.visibleKeys = v.toArray(new String[v.size()]);
    }

    /**
     * The tech support row exists only when this string resource is non-null and non-empty.
     */
    boolean hasTechSupportNumber() {
        String num = AppHelper.getStringResource("tech_support_tel_number");
        return (num != null) && (num.length() > 0);
    }

    @Override
    public int getCount() {
        // Equals visibleKeys.length plus viewTypes.size(): with 4 visible keys and both flags true
        // this gives 4 + 3 + 1 + 1 = 9 rows.
        return visibleKeys.length + 3 + (showTechSupport ? 1 : 0) + (showMalfunction ? 1 : 0);
    }

    @Override
    public Object getItem(int i) {
        // Position 0 returns the first visible key even though it is drawn as the car row;
        // trailing rows return an empty string.
        if (i < visibleKeys.length) {
            return visibleKeys[i];
        }
        return "";
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Covers types 0 through 6 as returned by getItemViewType; the list uses this count to
        // recycle a view only into a row of the same type.
        return 7;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the car row, so the first visible key never gets a key-value row of
        // its own. With 4 visible keys and viewTypes [6,5,2,3,4], positions 1–3 are key rows,
        // position 4 maps to viewTypes.get(0) = 6 (malfunction) and position 8 to viewTypes.get(4)
        // = 4 (about).
        if (position == 0) {
            return 1; // Car
        } else if (position < visibleKeys.length) {
            return 0; // key-value item
        } else if (position >= visibleKeys.length) {
            return viewTypes.get(position - visibleKeys.length);
        }
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        CarInfoAdapterViewContainer container;

        int viewType = getItemViewType(i);

        // A null view means no recycled row of this type is available; because the list hands back
        // only views of the same type, the tag read in the else branch finds the holder built
        // here.
        if (view == null) {
            container = new CarInfoAdapterViewContainer();
            switch (viewType) {
                case 0: {
                    view = View.inflate(context, R.layout.car_view_item, null);
                    break;
                }
                case 1: {
                    view = View.inflate(context, R.layout.car_view_item_car, null);
                    break;
                }
                case 2: {
                    view = View.inflate(context, R.layout.car_view_item_tech_support, null);
                    break;
                }
                case 3: {
                    view = View.inflate(context, R.layout.car_view_item_about_device, null);
                    break;
                }
                case 4: {
                    view = View.inflate(context, R.layout.car_view_item_about, null);
                    break;
                }
                case 5: {
                    view = View.inflate(context, R.layout.car_view_item_separator, null);
                    break;
                }
                case 6: {
                    view = View.inflate(context, R.layout.car_view_item_malfunction, null);
                    break;
                }
            }
            // Only key-value and car rows need references; the other layouts are not bound and
            // keep an empty holder.
            if (viewType == 0) {
                container.indicatorView = (ImageView) view.findViewById(R.id.indicatorBlackWhite);
                container.primaryValue = (TextView) view.findViewById(R.id.InfoPrimaryParamValue);
                container.secondaryParams1 = view.findViewById(R.id.InfoSecondaryParams1);
                container.secondaryParams2 = view.findViewById(R.id.InfoSecondaryParams2);
                container.secondaryName1 = (TextView) view.findViewById(R.id.InfoSecondaryParamName1);
                container.secondaryName2 = (TextView) view.findViewById(R.id.InfoSecondaryParamName2);
                container.secondaryValue1 = (TextView) view.findViewById(R.id.InfoSecondaryParamValue1);
                container.secondaryValue2 = (TextView) view.findViewById(R.id.InfoSecondaryParamValue2);
                container.primaryName = (TextView) view.findViewById(R.id.InfoPrimaryParamName);
            }
            if (viewType == 1) {
                container.carView = view.findViewById(R.id.car);
            }
            view.setTag(container);
        } else {
            container = (CarInfoAdapterViewContainer) view.getTag();
        }
        // Binding runs on every call, new or recycled; the row's display name is the string
        // resource named after the key.
        if (viewType == 0) {
            String key = visibleKeys[i];

            container.primaryName.setText(AppHelper.getStringResource(key));

            if (iconMap.get(key) != null) {
                container.indicatorView.setImageResource(iconMap.get(key));
            }

            bindItemValue(
                    container.primaryValue, container.secondaryParams1, container.secondaryParams2,
                    container.secondaryName1, container.secondaryName2,
                    container.secondaryValue1, container.secondaryValue2,
                    key
            );
        } else if (viewType == 1) {
            if (container.carView != null) {
                container.carView.refreshDrawableState();
            }
        }

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // Refilters the same source keys against the current state before notifying, so a key that
        // became unavailable drops out and later positions shift; showTechSupport and
        // showMalfunction are not reevaluated here.
        setKeys(sourceKeys);
        super.notifyDataSetChanged();
    }
}
