/*
 * Fragment that walks the user through a notification settings tree: a list of three users, a
 * per-user screen with a phone number and one of five profiles, a list of notification groups, the
 * notifications in a group, and an editor for one notification's per-user flags. The current level
 * and the selected user, group and item live in static fields, so each new instance opened with
 * openFragment reads them in onCreateView and inflates the matching layout. Outside demo mode a
 * forward step sends a request through ServiceProvider, sets a pending flag and waits for a local
 * broadcast before opening the next level. In demo mode the next level opens at once and edits are
 * written straight into the current profile. Back navigation moves the static state one level up
 * through goBackState.
 */
package ru.dalrovel.ghost.tabs.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import ru.dalrovel.ghost.Config;
import ru.dalrovel.ghost.GhostApp;
import ru.dalrovel.ghost.model.Notification;
import ru.dalrovel.ghost.model.NotificationProfile;
import ru.dalrovel.ghost.model.NotificationTelephoneNumber;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.model.SoftwareVersion;
import ru.dalrovel.ghost.model.State;
import ru.dalrovel.ghost.model.StateCarAlarm;
import ru.dalrovel.ghost.model.StateSensors;
import ru.dalrovel.ghost.model.StateService;
import ru.dalrovel.ghost.model.StateSystem;
import ru.dalrovel.ghost.model.StateSystem2;
import ru.dalrovel.ghost.tabs.BaseFragment;
import ru.dalrovel.ghost.tabs.MainActivity;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.BCTags;
import ru.dalrovel.ghost.utils.ChoosePhoneNumber;
import ru.dalrovel.ghost.utils.ServiceProvider;
import ru.dalrovel.ghost.views.UnderlineEditText;
import ru.tecel.fancontrol.R;

public class SettingsNotifications extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener, TextWatcher, CompoundButton.OnCheckedChangeListener, ChoosePhoneNumber.ChoosePhoneNumberListener {

	/**
	 * Level codes for currentState: root user list, one user's screen, group list, items of one
	 * group, single-item editor. currentState becomes -1 after backing out of the root.
	 */
	private static int stateRoot = 1, stateUser = 2, stateCustom = 3, stateGroupItems = 4, stateEditItem = 5;
	/**
	 * Static, so the level and selections survive when one instance is replaced by a new one
	 * through openFragment. -1 means nothing is selected at that level; the selections are list
	 * positions, not notification codes.
	 */
	private static int currentState = -1, selectedUser = -1, selectedGroup = -1, selectedItem = -1;
	/**
	 * The pending flags are raised when a request has been sent and cleared by
	 * notificationReceiver once matching data is reported. resumed is static too, and the receiver
	 * ignores broadcasts while it is false.
	 */
	private static boolean pendingUserSettings = false, pendingSensorSettings = false, resumed = false;

	private View rootView;
	private SettingsAdapter settingsAdapter;
	private InputMethodManager inputMethodManager;

	private TextView userTextView;
	private View customSettingsView, phoneBookView;
	private UnderlineEditText phoneNumberEdit;
	/**
	 * Index 0 to 4 of the checked profile box, or -1 when the stored profile value is outside that
	 * range.
	 */
	private byte selectedProfile;
	private CheckBox[] profileCheckboxes;
	private CheckBox voiceCheckbox, applyCheckbox, smsCheckbox, callEqualCheckbox, callSubsequentCheckbox;

	private RelativeLayout layoutCallEqual, layoutCallSubsequent;
	private LinearLayout applyLayout;
	private ArrayList<String> userNames, groupNames;
	/**
	 * Outer key is the group's position in groupNames; inner key is the item's position in that
	 * group's list. itemNumbers has the same shape but holds the notification code, so the two
	 * together turn a clicked position into a code.
	 */
	private SparseArray<SparseArray<String>> itemNames;
	private SparseArray<SparseArray<Integer>> itemNumbers;
	/**
	 * Snapshot of the values as loaded or last saved in demo mode. updateSaveButtons compares the
	 * widgets against these to decide whether Save is enabled.
	 */
	private int savedProfile = -1;
	private String savedPhoneNumber = "";
	private boolean savedVoice, savedApply, savedSms, savedCallEqual, savedCallSubsequent;

	/*
	 * Списки пользователей, групп и доступных уведомлений в группах.
	 */
	private void buildNotificationLists() {
		// Пользователи
		userNames = new ArrayList<String>();
		// Builds the three user names and up to four groups. A code joins its group only when
		// isNotificationAvailable accepts it, in the order written here. Each key is the list's
		// size at insertion, so positions stay dense. For example, if only 24 and 12 pass in the
		// first group, names become {0:n_24, 1:n_12} and numbers {0:24, 1:12}.
		userNames.add(getResources().getString(R.string.settings_notifications_user1));
		userNames.add(getResources().getString(R.string.settings_notifications_user2));
		userNames.add(getResources().getString(R.string.settings_notifications_user3));
		// groupNames, itemNames and itemNumbers are appended together at the end of each group
		// block, so one index addresses the same group in all three.
		groupNames = new ArrayList<String>();
		itemNames = new SparseArray<SparseArray<String>>();
		itemNumbers = new SparseArray<SparseArray<Integer>>();
		SparseArray<String> list = new SparseArray<String>();
		SparseArray<Integer> nums = new SparseArray<Integer>();
		// The order of these checks sets the order of rows on the item screen and the positions
		// that selectedItem later refers to.
		if (isNotificationAvailable(17)) {
			list.put(list.size(), getResources().getString(R.string.settings_notifications_n_17));
			nums.put(nums.size(), 17);
		}
		if (isNotificationAvailable(24)) {
			list.put(list.size(), getResources().getString(R.string.settings_notifications_n_24));
			nums.put(nums.size(), 24);
		}
		if (isNotificationAvailable(6)) {
			list.put(list.size(), getResources().getString(R.string.settings_notifications_n_6));
			nums.put(nums.size(), 6);
		}
		if (isNotificationAvailable(12)) {
			list.put(list.size(), getResources().getString(R.string.settings_notifications_n_12));
			nums.put(nums.size(), 12);
		}
		if (isNotificationAvailable(26)) {
			list.put(list.size(), getResources().getString(R.string.settings_notifications_n_26));
			nums.put(nums.size(), 26);
		}
		if (isNotificationAvailable(16)) {
			list.put(list.size(), getResources().getString(R.string.settings_notifications_n_16));
			nums.put(nums.size(), 16);
		}
		if (isNotificationAvailable(27)) {
			list.put(list.size(), getResources().getString(R.string.settings_notifications_n_27));
			nums.put(nums.size(), 27);
		}
		if (isNotificationAvailable(30)) {
			list.put(list.size(), getResources().getString(R.string.settings_notifications_n_30));
			nums.put(nums.size(), 30);
		}
		if (isNotificationAvailable(4)) {
			list.put(list.size(), getResources().getString(R.string.settings_notifications_n_4));
			nums.put(nums.size(), 4);
		}
		if (isNotificationAvailable(42)) {
			list.put(list.size(), getResources().getString(R.string.settings_notifications_n_42));
			nums.put(nums.size(), 42);
		}
		if (isNotificationAvailable(43)) {
			list.put(list.size(), getResources().getString(R.string.settings_notifications_n_43));
			nums.put(nums.size(), 43);
		}
		// An empty group is left out entirely, so every later group moves up one position. Group
		// positions therefore depend on which codes are available at the moment this runs.
		if (list.size() > 0) {
			groupNames.add(getResources().getString(R.string.settings_notifications_group1));
			itemNames.put(itemNames.size(), list);
			itemNumbers.put(itemNumbers.size(), nums);
		}
		list = new SparseArray<String>();
		nums = new SparseArray<Integer>();
		if (isNotificationAvailable(47)) {
			// append and put give the same result here, because each new key equals the current
			// size and is larger than every existing key.
			list.append(list.size(), getResources().getString(R.string.settings_notifications_n_47));
			nums.put(nums.size(), 47);
		}
		if (isNotificationAvailable(48)) {
			list.append(list.size(), getResources().getString(R.string.settings_notifications_n_48));
			nums.put(nums.size(), 48);
		}
		if (isNotificationAvailable(49)) {
			list.append(list.size(), getResources().getString(R.string.settings_notifications_n_49));
			nums.put(nums.size(), 49);
		}
		if (isNotificationAvailable(50)) {
			list.append(list.size(), getResources().getString(R.string.settings_notifications_n_50));
			nums.put(nums.size(), 50);
		}
		if (isNotificationAvailable(51)) {
			list.append(list.size(), getResources().getString(R.string.settings_notifications_n_51));
			nums.put(nums.size(), 51);
		}
		if (isNotificationAvailable(52)) {
			list.append(list.size(), getResources().getString(R.string.settings_notifications_n_52));
			nums.put(nums.size(), 52);
		}
		if (isNotificationAvailable(63)) {
			list.append(list.size(), getResources().getString(R.string.settings_notifications_n_63));
			nums.put(nums.size(), 63);
		}
		if (isNotificationAvailable(64)) {
			list.append(list.size(), getResources().getString(R.string.settings_notifications_n_64));
			nums.put(nums.size(), 64);
		}
		if (isNotificationAvailable(65)) {
			list.append(list.size(), getResources().getString(R.string.settings_notifications_n_65));
			nums.put(nums.size(), 65);
		}
		if (isNotificationAvailable(66)) {
			list.append(list.size(), getResources().getString(R.string.settings_notifications_n_66));
			nums.put(nums.size(), 66);
		}
		if (list.size() > 0) {
			groupNames.add(getResources().getString(R.string.settings_notifications_group2));
			itemNames.append(itemNames.size(), list);
			itemNumbers.put(itemNumbers.size(), nums);
		}
		list = new SparseArray<String>();
		nums = new SparseArray<Integer>();
		if (isNotificationAvailable(46)) {
			list.append(list.size(), getResources().getString(R.string.settings_notifications_n_46));
			nums.put(nums.size(), 46);
		}
		if (isNotificationAvailable(32)) {
			list.append(list.size(), getResources().getString(R.string.settings_notifications_n_32));
			nums.put(nums.size(), 32);
		}
		if (isNotificationAvailable(31)) {
			list.append(list.size(), getResources().getString(R.string.settings_notifications_n_31));
			nums.put(nums.size(), 31);
		}
		if (isNotificationAvailable(33)) {
			list.append(list.size(), getResources().getString(R.string.settings_notifications_n_33));
			nums.put(nums.size(), 33);
		}
		if (isNotificationAvailable(34)) {
			list.append(list.size(), getResources().getString(R.string.settings_notifications_n_34));
			nums.put(nums.size(), 34);
		}
		if (isNotificationAvailable(35)) {
			list.append(list.size(), getResources().getString(R.string.settings_notifications_n_35));
			nums.put(nums.size(), 35);
		}
		if (isNotificationAvailable(36)) {
			list.append(list.size(), getResources().getString(R.string.settings_notifications_n_36));
			nums.put(nums.size(), 36);
		}
		if (isNotificationAvailable(41)) {
			list.append(list.size(), getResources().getString(R.string.settings_notifications_n_41));
			nums.put(nums.size(), 41);
		}
		if (isNotificationAvailable(44)) {
			list.append(list.size(), getResources().getString(R.string.settings_notifications_n_44));
			nums.put(nums.size(), 44);
		}
		if (list.size() > 0) {
			groupNames.add(getResources().getString(R.string.settings_notifications_group3));
			itemNames.append(itemNames.size(), list);
			itemNumbers.put(itemNumbers.size(), nums);
		}
		list = new SparseArray<String>();
		nums = new SparseArray<Integer>();
		if (isNotificationAvailable(62)) {
			list.append(list.size(), getResources().getString(R.string.settings_notifications_n_62));
			nums.put(nums.size(), 62);
		}
		if (isNotificationAvailable(45)) {
			list.append(list.size(), getResources().getString(R.string.settings_notifications_n_45));
			nums.put(nums.size(), 45);
		}
		if (isNotificationAvailable(61)) {
			list.append(list.size(), getResources().getString(R.string.settings_notifications_n_61));
			nums.put(nums.size(), 61);
		}
		if (isNotificationAvailable(28)) {
			list.append(list.size(), getResources().getString(R.string.settings_notifications_n_28));
			nums.put(nums.size(), 28);
		}
		if (isNotificationAvailable(59)) {
			list.append(list.size(), getResources().getString(R.string.settings_notifications_n_59));
			nums.put(nums.size(), 59);
		}
		// Codes 0 and 1 go through the same availability test; with no switch case they only need
		// Config support and the enabled flag.
		if (isNotificationAvailable(0)) {
			list.append(list.size(), getResources().getString(R.string.settings_notifications_n_0));
			nums.put(nums.size(), 0);
		}
		if (isNotificationAvailable(1)) {
			list.append(list.size(), getResources().getString(R.string.settings_notifications_n_1));
			nums.put(nums.size(), 1);
		}
		if (isNotificationAvailable(38)) {
			list.append(list.size(), getResources().getString(R.string.settings_notifications_n_38));
			nums.put(nums.size(), 38);
		}
		if (isNotificationAvailable(40)) {
			list.append(list.size(), getResources().getString(R.string.settings_notifications_n_40));
			nums.put(nums.size(), 40);
		}
		if (isNotificationAvailable(60)) {
			list.append(list.size(), getResources().getString(R.string.settings_notifications_n_60));
			nums.put(nums.size(), 60);
		}
		if (list.size() > 0) {
			groupNames.add(getResources().getString(R.string.settings_notifications_group4));
			itemNames.append(itemNames.size(), list);
			itemNumbers.put(itemNumbers.size(), nums);
		}
	}
	/**
	 * Decides whether a notification code is offered. It needs Config support first and, outside
	 * demo mode, the profile's enabled flag for that code plus, for some codes, an extra state
	 * condition.
	 */
	private boolean isNotificationAvailable(int code) {

		// This check comes before the demo test, so codes unknown to Config stay hidden even in
		// demo mode.
		if (!Config.containsCode(code)) {
			return false;
		}
		// Если приложение в демо-режиме -- то вернуть true.
		if (AppHelper.isDemoMode()) {
			return true;
		}
		// The state objects are read from the current profile before the switch. These lines
		// assume a current profile exists whenever demo mode is off.
		StateSensors stateSensors = ProfileMgr.getCurrentProfile().getStateSensors();
		StateSystem stateSystem = ProfileMgr.getCurrentProfile().getStateSystem();
		StateCarAlarm stateCarAlarm = ProfileMgr.getCurrentProfile().getStateCarAlarm();
		StateService stateService = ProfileMgr.getCurrentProfile().getStateService();
		StateSystem2 stateSystem2 = ProfileMgr.getCurrentProfile().getStateSystem2();
		Notification notification = ProfileMgr.getCurrentProfile().getNotification((byte) code);
		// A disabled notification is hidden whatever the extra state conditions say.
		if (!notification.enabled) {
			return false;
		}
		// Extra gating by code. For example, codes 47 to 52 appear only when the automatic engine
		// state is enabled, and 64 only while the heater-off preparation state holds. Codes
		// without a case, such as 17 or 24, pass.
		switch (code) {
		case 6:
		case 12: {
			return stateSensors.hasSensorInvalidState();
		}
		case 16: {
			return stateSystem.isAnxietyRegularActive();
		}
		case 26: {
			return stateSystem.isAntiHiJackActive();
		}
		case 27: {
			return stateCarAlarm.isAlarmButtonEnabled();
		}
		case 30: {
			return stateCarAlarm.isReserveAkbEnabled();
		}
		case 31: {
			return stateSystem2.isRadiotagEnabled();
		}
		case 33:
		case 34: {
			return stateService.isEngineTemperatureChanged();
		}
		case 35:
		case 36: {
			return stateService.isSalonTemperatureChanged();
		}
		case 42:
		case 43: {
			return stateSystem.isStateCodeSwitchActive();
		}
		case 44: {
			return stateService.isAutoStartActive();
		}
		case 46: {
			return stateService.isSpeedEnabled();
		}
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52: {
			return stateService.isAutomaticEngineEnabled();
		}
		case 63:
		case 65:
		case 66: {
			return stateService.isAutomaticHeaterEnabled();
		}
		case 64: {
			return stateService.isHeaterOffPreparing();
		}
		default: {
			return true;
		}
		}
	}
	/**
	 * Reads the stored profile number for the selected user under keys "user_profile1" to
	 * "user_profile3", checks the matching box and records the value as the saved snapshot.
	 * Nothing happens unless all five profile boxes exist.
	 */
	private void selectUserProfile() {
		State profile = ProfileMgr.getCurrentProfile().getNotificationProfile();
		String key = "";
		if (selectedUser == 0) {
			key = "user_profile1";
		}
		if (selectedUser == 1) {
			key = "user_profile2";
		}
		if (selectedUser == 2) {
			key = "user_profile3";
		}
		// The key stays empty when selectedUser is not 0, 1 or 2, as with -1 after a reset, so no
		// box is touched.
		if (key.length() > 0) {
			if (profileCheckboxes != null && profileCheckboxes.length == 5) {
				byte n = profile.getByte(key);
				// All boxes are cleared first, so at most one box stays checked, and none when the
				// stored value is out of range.
				clearProfileChecks();
				if (n >= 0 && n <= 4) {
					profileCheckboxes[n].setChecked(true);
					selectedProfile = n;
				} else {
					selectedProfile = -1;
				}
				// Setting the snapshot to the just-loaded value means Save starts disabled until
				// the user picks another profile.
				savedProfile = selectedProfile;
			}
		}
	}
	@Override
	public boolean handleBackPressed() {

		// Steps one level up first. The fragment is hidden only when that step lands on the root
		// while this instance is resumed, that is when leaving a user's screen.
		goBackState();
		if (isAtRootScreen())
			activity.hideCurrentFragment();
		// Returns true in every case, so the back press is always reported as handled here.
		return true;
	}
	/**
	 * Static, so it can be called without an instance; it puts the tree back at the root with no
	 * selections.
	 */
	public static void resetSelection() {

		currentState = stateRoot;
		selectedUser = -1;
		selectedGroup = -1;
		selectedItem = -1;
	}
	private void clearProfileChecks() {

		if (profileCheckboxes != null) {
			for (int i = 0; i < profileCheckboxes.length; i++) {
				profileCheckboxes[i].setChecked(false);
			}
		}
	}
	/**
	 * Enables Save only when a widget differs from its snapshot. Example: saved number "123" and
	 * profile 2; typing "1234" enables Save, and deleting the last digit disables it again. On
	 * other levels nothing changes.
	 */
	private void updateSaveButtons() {
		if (currentState == stateUser) {
			if (rootView.findViewById(R.id.notifications_user_save) != null) {
				if (phoneNumberEdit != null) {
					// compareTo returning 0 means the texts are equal; both the number and the
					// profile must match for Save to be disabled.
					if (savedPhoneNumber.compareTo(phoneNumberEdit.getText().toString()) == 0 && savedProfile == selectedProfile) {
						rootView.findViewById(R.id.notifications_user_save).setEnabled(false);
					} else {
						rootView.findViewById(R.id.notifications_user_save).setEnabled(true);
					}
				}
			}
		} else if (currentState == stateEditItem) {
			if (rootView.findViewById(R.id.notifications_custom_save) != null) {
				if (voiceCheckbox != null && applyCheckbox != null && smsCheckbox != null && callEqualCheckbox != null && callSubsequentCheckbox != null) {
					// All five boxes are compared, including both call boxes, so toggling the call
					// mode also enables Save.
					if (savedVoice == voiceCheckbox.isChecked() && savedApply == applyCheckbox.isChecked() && savedSms == smsCheckbox.isChecked() && savedCallEqual == callEqualCheckbox.isChecked() && savedCallSubsequent == callSubsequentCheckbox.isChecked()) {
						rootView.findViewById(R.id.notifications_custom_save).setEnabled(false);
					} else {
						rootView.findViewById(R.id.notifications_custom_save).setEnabled(true);
					}
				}
			}
		}
	}
	@Override
	public void onPhoneNumberChosen(String number, String name) {
		// The number goes into the field through setText, which fires the text watcher, so the
		// Save state is re-evaluated.
		UnderlineEditText textNumber = (UnderlineEditText) rootView.findViewById(R.id.notificationTextNumber);
		if (textNumber != null) {
			textNumber.setText(number);
		}
	}
	/**
	 * Maps a clicked profile row to its box and index. It does not clear the other boxes; onClick
	 * calls clearProfileChecks first.
	 */
	private void selectProfileById(int id) {
		if (profileCheckboxes != null) {
			if (id == R.id.userProfile1) {
				profileCheckboxes[0].setChecked(true);
				selectedProfile = 0;
			}
			if (id == R.id.userProfile2) {
				profileCheckboxes[1].setChecked(true);
				selectedProfile = 1;
			}
			if (id == R.id.userProfile3) {
				profileCheckboxes[2].setChecked(true);
				selectedProfile = 2;
			}
			if (id == R.id.userProfile4) {
				profileCheckboxes[3].setChecked(true);
				selectedProfile = 3;
			}
			if (id == R.id.userProfile5) {
				profileCheckboxes[4].setChecked(true);
				selectedProfile = 4;
			}
			updateSaveButtons();
		}
	}
	/**
	 * Packs a number into 7 bytes, two digits per byte with the first digit in the high half.
	 * Missing digits are filled with 0xF, and digits past the fourteenth are dropped. Example:
	 * "+7912" becomes "7912", giving 0x79, 0x12, then five bytes of 0xFF.
	 */
	private byte[] packPhoneNumber(String telNumber) {

		// Убираем + из номера.
		telNumber = telNumber.replace("+", "");
		// По две цифры в байте, недостающие полубайты заполняются 0xF.
		byte[] result = new byte[7];
		// j moves two characters for each output byte, so byte i holds characters 2i and 2i+1.
		for (int i = 0, j = 0; i < 7; i++) {
			result[i] = 0;
			if (j < telNumber.length()) {
				// Only the low four bits of the character code are kept. For '7' (0x37) that is 7,
				// which is then shifted into the high half.
				result[i] |= ((byte) telNumber.charAt(j) & 0x0F) << 4;
			} else {
				// High half padding when the string has run out at an even position.
				result[i] |= 0xF0;
			}
			j++;
			if (j < telNumber.length()) {
				result[i] |= (byte) telNumber.charAt(j) & 0x0F;
			} else {
				// Low half padding, which covers odd-length numbers. For example, "123" ends with
				// byte 0x3F.
				result[i] |= 0x0F;
			}
			j++;
		}
		return result;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The lists are rebuilt on every view creation, because the availability of codes depends
		// on the profile's current state.
		buildNotificationLists();
		// Экран с настройками оповещений для пользователя.
		if (currentState == stateUser) {
			// Per-user screen: the phone number field, the phone book link, five profile rows and
			// Save/Cancel.
			rootView = inflater.inflate(R.layout.settings_notifications_user, null);
			// Нужно для скрытия клавиатуры.
			inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			customSettingsView = rootView.findViewById(R.id.notificationCustomSettings);
			if (customSettingsView != null) {
				customSettingsView.setOnClickListener(this);
			}
			userTextView = (TextView) rootView.findViewById(R.id.notificationUserText);
			if (userTextView != null) {
				userTextView.setText(Html.fromHtml(getResources().getString(R.string.settings_notifications_user_text)));
			}
			phoneBookView = rootView.findViewById(R.id.notificationPhoneBook);
			if (phoneBookView != null) {
				phoneBookView.setOnClickListener(this);
			}
			NotificationTelephoneNumber telephoneNumber = ProfileMgr.getCurrentProfile().getNotificationTelephoneNumber();
			phoneNumberEdit = (UnderlineEditText) rootView.findViewById(R.id.notificationTextNumber);
			if (phoneNumberEdit != null) {
				// The stored number, if any, is shown before the text watcher is attached.
				if (telephoneNumber != null && telephoneNumber.getNumber((byte) selectedUser) != null) {
					phoneNumberEdit.setText(telephoneNumber.getNumber((byte) selectedUser));
					// When no number is stored, savedPhoneNumber keeps its default "", which
					// matches the empty field.
					savedPhoneNumber = telephoneNumber.getNumber((byte) selectedUser);
				}
				phoneNumberEdit.addTextChangedListener(this);
			}
			// The header title is set only when this fragment is the activity's current one.
			if (activity.getCurrentFragment().getClass() == SettingsNotifications.class) {
				if (selectedUser == 0)
					activity.setHeaderTitle(getResources().getString(R.string.settings_notifications_user1));
				else if (selectedUser == 1)
					activity.setHeaderTitle(getResources().getString(R.string.settings_notifications_user2));
				else if (selectedUser == 2)
					activity.setHeaderTitle(getResources().getString(R.string.settings_notifications_user3));
			}
			profileCheckboxes = new CheckBox[5];
			if (profileCheckboxes.length == 5) {
				profileCheckboxes[0] = (CheckBox) rootView.findViewById(R.id.userProfileCheckbox1);
				profileCheckboxes[1] = (CheckBox) rootView.findViewById(R.id.userProfileCheckbox2);
				profileCheckboxes[2] = (CheckBox) rootView.findViewById(R.id.userProfileCheckbox3);
				profileCheckboxes[3] = (CheckBox) rootView.findViewById(R.id.userProfileCheckbox4);
				profileCheckboxes[4] = (CheckBox) rootView.findViewById(R.id.userProfileCheckbox5);
				if (rootView.findViewById(R.id.userProfile1) != null) {
					rootView.findViewById(R.id.userProfile1).setOnClickListener(this);
				}
				if (rootView.findViewById(R.id.userProfile2) != null) {
					rootView.findViewById(R.id.userProfile2).setOnClickListener(this);
				}
				if (rootView.findViewById(R.id.userProfile3) != null) {
					rootView.findViewById(R.id.userProfile3).setOnClickListener(this);
				}
				if (rootView.findViewById(R.id.userProfile4) != null) {
					rootView.findViewById(R.id.userProfile4).setOnClickListener(this);
				}
				if (rootView.findViewById(R.id.userProfile5) != null) {
					rootView.findViewById(R.id.userProfile5).setOnClickListener(this);
				}
			}
			if (rootView.findViewById(R.id.notifications_user_cancel) != null) {
				rootView.findViewById(R.id.notifications_user_cancel).setOnClickListener(this);
			}
			if (rootView.findViewById(R.id.notifications_user_save) != null) {
				rootView.findViewById(R.id.notifications_user_save).setOnClickListener(this);
			}
			// The saved profile is loaded before the Save state is computed, so the screen opens
			// with Save disabled.
			selectUserProfile();
			updateSaveButtons();
		} else if (currentState == stateEditItem) {
			// Single-notification editor: voice, apply, SMS and the two call-mode boxes.
			rootView = inflater.inflate(R.layout.settings_notifications_edit, null);
			if (activity.getCurrentFragment().getClass() == SettingsNotifications.class) {
				activity.setHeaderTitle(getResources().getString(R.string.window_notifications_settings_single_notification));
			}
			applyLayout = (LinearLayout) rootView.findViewById(R.id.notificationApplyLayout);
			layoutCallEqual = (RelativeLayout) rootView.findViewById(R.id.notificationLayoutCallEqual);
			layoutCallSubsequent = (RelativeLayout) rootView.findViewById(R.id.notificationLayoutCallSubsequent);
			if (layoutCallEqual != null) {
				layoutCallEqual.setOnClickListener(this);
			}
			if (layoutCallSubsequent != null) {
				layoutCallSubsequent.setOnClickListener(this);
			}
			voiceCheckbox = (CheckBox) rootView.findViewById(R.id.notificationVoiceCheckbox);
			applyCheckbox = (CheckBox) rootView.findViewById(R.id.notificationApplyCheckbox);
			smsCheckbox = (CheckBox) rootView.findViewById(R.id.notificationSmsCheckbox);
			callEqualCheckbox = (CheckBox) rootView.findViewById(R.id.notificationCallEqualCheckbox);
			callSubsequentCheckbox = (CheckBox) rootView.findViewById(R.id.notificationCallSubsequentCheckbox);
			// Параметры.
			int n = itemNumbers.get(selectedGroup).get(selectedItem);
			Notification notification = ProfileMgr.getCurrentProfile().getNotification((byte) n);
			// Listeners are attached before the boxes are filled. Setting the voice box therefore
			// fires onCheckedChanged, which clears the apply box, so the apply box has to be
			// loaded after the voice box.
			if (voiceCheckbox != null) {
				voiceCheckbox.setOnCheckedChangeListener(this);
			}
			if (applyCheckbox != null) {
				applyCheckbox.setOnCheckedChangeListener(this);
			}
			if (smsCheckbox != null) {
				smsCheckbox.setOnCheckedChangeListener(this);
			}
			if (callEqualCheckbox != null) {
				callEqualCheckbox.setOnCheckedChangeListener(this);
			}
			if (callSubsequentCheckbox != null) {
				callSubsequentCheckbox.setOnCheckedChangeListener(this);
			}
			if (voiceCheckbox != null && applyLayout != null) {
				// Each of level, profile and zone holds one bit per user, tested at the selected
				// user's index.
				if (notification.isBitSet(notification.level, (byte) selectedUser)) {
					voiceCheckbox.setChecked(true);
					applyLayout.setVisibility(View.VISIBLE);
				} else {
					voiceCheckbox.setChecked(false);
					applyLayout.setVisibility(View.GONE);
				}
				savedVoice = voiceCheckbox.isChecked();
			}
			if (applyCheckbox != null) {
				applyCheckbox.setChecked(notification.isBitSet(notification.profile, (byte) selectedUser));
				savedApply = applyCheckbox.isChecked();
			}
			if (smsCheckbox != null) {
				smsCheckbox.setChecked(notification.isBitSet(notification.zone, (byte) selectedUser));
				savedSms = smsCheckbox.isChecked();
			}
			if (callEqualCheckbox != null && callSubsequentCheckbox != null) {
				// Only one call box is set here, the equal box for alarm value 1 and the
				// subsequent box otherwise. The other box keeps its layout default.
				if (notification.alarm == 1) {
					callEqualCheckbox.setChecked(true);
				} else {
					callSubsequentCheckbox.setChecked(true);
				}
				savedCallEqual = callEqualCheckbox.isChecked();
				savedCallSubsequent = callSubsequentCheckbox.isChecked();
			}
			if (rootView.findViewById(R.id.notifications_custom_cancel) != null) {
				rootView.findViewById(R.id.notifications_custom_cancel).setOnClickListener(this);
			}
			if (rootView.findViewById(R.id.notifications_custom_save) != null) {
				rootView.findViewById(R.id.notifications_custom_save).setOnClickListener(this);
			}
			if (rootView.findViewById(R.id.notificationNameText) != null) {
				((TextView) rootView.findViewById(R.id.notificationNameText)).setText(itemNames.get(selectedGroup).get(selectedItem));
			}
			// Runs after every snapshot has been taken, so Save starts disabled.
			updateSaveButtons();
		} else {
			// The three list levels share one layout. The list stays empty when the selection this
			// level needs is missing.
			ArrayList<String> listItems = new ArrayList<String>();
			// Настройки пользователей.
			if (currentState == stateRoot) {
				listItems = userNames;
				if (activity.getCurrentFragment().getClass() == SettingsNotifications.class) {
					activity.setHeaderTitle(getResources().getString(R.string.window_notifications_settings));
				}
			} else if (currentState == stateCustom) { // Свои настройки группы.
				if (selectedUser != -1) {
					listItems = groupNames;
					if (activity.getCurrentFragment().getClass() == SettingsNotifications.class) {
						activity.setHeaderTitle(getResources().getString(R.string.window_notifications_custom_settings));
					}
				}
			} else if (currentState == stateGroupItems) { // Список всех уведомлений в группе. 
				if (selectedUser != -1 && selectedGroup != -1) {
					SparseArray<String> spArray = itemNames.get(selectedGroup);
					// keyAt walks the keys in ascending order, which matches the order the items
					// were added.
					for (int i = 0; i < spArray.size(); i++) {
						int key = spArray.keyAt(i);
						listItems.add(spArray.get(key));
					}
					// Optional blank row after the items.
					if (Config.addEmptyListItem) {
						listItems.add("");
					}
					if (activity.getCurrentFragment().getClass() == SettingsNotifications.class) {
						activity.setHeaderTitle(getResources().getString(R.string.window_notifications_settings));
					}
				}
			}
			rootView = inflater.inflate(R.layout.settings_screen, null);
			ListView list = (ListView) rootView.findViewById(R.id.list);
			settingsAdapter = new SettingsAdapter(getActivity(), listItems, false);
			list.setAdapter(settingsAdapter);
			list.setOnItemClickListener(this);
			// The list_line view is hidden only on the item-list screen.
			if (currentState == stateGroupItems && selectedUser != -1 && selectedGroup != -1) {
				if (rootView.findViewById(R.id.list_line) != null) {
					rootView.findViewById(R.id.list_line).setVisibility(View.GONE);
				}
			}
		}
		return rootView;
	}
	public boolean isAtRootScreen() {
		// False while the fragment is paused, even if the state is at the root.
		return resumed && currentState == stateRoot;
	}
	/**
	 * Each forward step stores the clicked position, changes the static level and opens a new
	 * instance that reads them. At the root, outside demo mode, the user screen is opened later by
	 * notificationReceiver once the user settings arrive.
	 */
	@Override
	public void onItemClick(AdapterView<?> parentView, View v, int position, long id) {
		// Экран с настройками оповещений для пользователей.
		if (currentState == stateRoot) {
			selectedUser = position;
			if (!AppHelper.isDemoMode()) {
				ServiceProvider.getInstance().requestUserSettings((byte) selectedUser);
				pendingUserSettings = true;
			} else {
				currentState = stateUser;
				openFragment(new SettingsNotifications());
			}
		} else if (currentState == stateCustom) { // Свои настройки группы.
			if (selectedUser != -1) {
				selectedGroup = position;
				currentState = stateGroupItems;
				openFragment(new SettingsNotifications());
			}
		} else if (currentState == stateGroupItems) {
			if (selectedUser != -1 && selectedGroup != -1) {
				selectedItem = position;
				currentState = stateEditItem;
				openFragment(new SettingsNotifications());
			}
		}
	}
	/**
	 * Moves one level up and clears the selection of the level being left. The root moves to -1,
	 * which no screen handles.
	 */
	public void goBackState() {
		if (currentState == stateEditItem) {
			selectedItem = -1;
			currentState = stateGroupItems;
		} else if (currentState == stateGroupItems) {
			selectedGroup = -1;
			currentState = stateCustom;
		} else if (currentState == stateCustom) {
			// Coming back to a user's screen outside demo mode raises the pending flag, so
			// onResume there asks again for that user's settings.
			if (!AppHelper.isDemoMode())
				pendingUserSettings = true;
			currentState = stateUser;
		} else if (currentState == stateUser) {
			selectedUser = -1;
			currentState = stateRoot;
		} else if (currentState == stateRoot) {
			currentState = -1;
		}
	}
	// true в демо-режиме или при версии ПО не ниже 2880.
	public static boolean supportsSensorSettings() {
		SoftwareVersion version = ProfileMgr.getCurrentProfile().getSoftwareVersion();
		// Because of the short-circuit, the revision number is read only outside demo mode.
		return AppHelper.isDemoMode() || version.getGsmSoftwareRevision() >= 2880;
	}
	@Override
	public void onResume() {
		// Registered on resume and removed on pause, so broadcasts arrive only while this instance
		// is in the foreground.
		LocalBroadcastManager.getInstance(GhostApp.getAppContext()).registerReceiver(notificationReceiver, new IntentFilter(BCTags.uiIntentAction));
		if (!AppHelper.isDemoMode()) {
			// A pending user request on the user screen clears all profile boxes and asks again.
			// The receiver then re-reads the profile through selectUserProfile when the data is
			// reported.
			if (pendingUserSettings && currentState == SettingsNotifications.stateUser) {
				profileCheckboxes[0].setChecked(false);
				profileCheckboxes[1].setChecked(false);
				profileCheckboxes[2].setChecked(false);
				profileCheckboxes[3].setChecked(false);
				profileCheckboxes[4].setChecked(false);
				ServiceProvider.getInstance().requestUserSettings((byte) selectedUser);
			}
		}
		resumed = true;
		super.onResume();
	}
	@Override
	public void onPause() {
		if (notificationReceiver != null) {
			LocalBroadcastManager.getInstance(GhostApp.getAppContext()).unregisterReceiver(notificationReceiver);
		}
		// Closing the loading dialog on pause means it does not outlive the screen that was
		// waiting.
		MainActivity.hideLoadingDialog();
		resumed = false;
		super.onPause();
	}
	private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
		 @Override
		 public void onReceive(Context context, Intent intent) {
			 // Defaults to -1 when the extra is absent, which matches neither branch.
			 int msg = intent.getIntExtra(BCTags.extraMessage, -1);
			 if (msg == 5) {
				 // Message 5 with a pending user request, at the root or on a user screen, and the
				 // profile reports that the notification profile settings arrived.
				 if ((currentState == stateRoot || currentState == stateUser) && resumed && pendingUserSettings
						 && ProfileMgr.getCurrentProfile() != null && ProfileMgr.getCurrentProfile().notificationProfileSettingsReceived()) {
					 pendingUserSettings = false;
					 // On the user screen the pending flag clears without opening another copy of
					 // the screen, and the profile boxes that onResume cleared are read again.
					 if (currentState != stateUser) {
						 currentState = stateUser;
						 openFragment(new SettingsNotifications());
					 } else {
						 selectUserProfile();
					 }
					 MainActivity.hideLoadingDialog();
				 } else if ((currentState == stateUser || currentState == stateEditItem) && resumed && pendingSensorSettings
						 && ProfileMgr.getCurrentProfile() != null && ProfileMgr.getCurrentProfile().notificationSensorSettingsReceived()) {
					 // This flag is raised by the custom-settings click on a user screen or by a
					 // message-6 re-request in the editor.
					 pendingSensorSettings = false;
					 if (currentState == stateUser) {
						 // From a user screen the state moves to the group list, which is then
						 // opened. In the editor the current fragment is hidden instead.
						 currentState = stateCustom;
					 }
					 if (currentState == stateCustom) {
						 openFragment(new SettingsNotifications());
					 } else {
						 activity.hideCurrentFragment();
					 }
					 MainActivity.hideLoadingDialog();
				 }
			 } else if (msg == 6) {
				 // Defaults to 0 when the extra is absent, which matches neither request code
				 // below.
				 byte request = (byte) intent.getIntExtra(BCTags.extraParam2, 0);
				 if (currentState == stateUser && resumed && request == -9) {
					 // Повторный запрос настроек пользователя.
					 pendingUserSettings = true;
					 ServiceProvider.getInstance().requestUserSettings((byte) selectedUser);
				 } else if (currentState == stateEditItem && resumed && request == -5) {
					 // Повторный запрос настроек уведомления.
					 pendingSensorSettings = true;
					 // The stored Integer is unboxed and then narrowed to a byte code.
					 ServiceProvider.getInstance().requestSensorSettings((byte) (int) itemNumbers.get(selectedGroup).get(selectedItem));
				 }
			 }
		 }
	 };
	/**
	 * Turning voice on or off always clears the apply box and shows or hides its row. The call
	 * boxes are changed through their row clicks in onClick.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == voiceCheckbox) {
			if (applyLayout != null && applyCheckbox != null) {
				applyCheckbox.setChecked(false);
				applyLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
			updateSaveButtons();
		} else if (buttonView == applyCheckbox || buttonView == smsCheckbox) {
			updateSaveButtons();
		}
	}
	@Override
	public void onClick(View v) {
		// Clicks are sorted first by level and then by view id.
		if (currentState == stateUser) {
			if (v.getId() == R.id.notificationCustomSettings) {
				if (!AppHelper.isDemoMode()) {
					// The group list is opened by notificationReceiver once the custom settings
					// are reported.
					ServiceProvider.getInstance().requestCustomSettings();
					pendingSensorSettings = true;

				} else {
					currentState = stateCustom;
					openFragment(new SettingsNotifications());
				}
			} else if (v.getId() == R.id.notificationPhoneBook) {
				showPhoneBook(v);
			} else if (v.getId() == R.id.userProfile1 || v.getId() == R.id.userProfile2 || v.getId() == R.id.userProfile3 || v.getId() == R.id.userProfile4 || v.getId() == R.id.userProfile5) {
				// Clears all boxes first so selectProfileById leaves only the clicked one checked.
				clearProfileChecks();
				selectProfileById(v.getId());
			} else if (v.getId() == R.id.notifications_user_cancel) {
				activity.onBackPressed();
			} else if (v.getId() == R.id.notifications_user_save) {
				// An empty field sends null as the phone number.
				byte[] phoneNumber = null;
				if (phoneNumberEdit != null && phoneNumberEdit.length() > 0) {
					// Проверка номера телефона
					if (activity != null && !AppHelper.validatePhone(activity.getApplicationContext(), phoneNumberEdit.getText().toString())) {
						AppHelper.showToastOnUiThread(MainActivity.instance, getResources().getString(R.string.settings_notification_telephone_number_error));
						return;
					}
					phoneNumber = packPhoneNumber(phoneNumberEdit.getText().toString());
				}
				if (!AppHelper.isDemoMode()) {
					// Outside demo mode the snapshots stay as they were, so Save remains enabled
					// after sending.
					ServiceProvider.getInstance().saveUserNotification((byte) selectedUser, selectedProfile, phoneNumber);
				} else if (ProfileMgr.getCurrentProfile() != null) { // Демо-режим
					NotificationProfile userProfile = ProfileMgr.getCurrentProfile().getNotificationProfile();
					// In demo mode the profile number is stored under the same per-user keys that
					// selectUserProfile reads.
					if (selectedUser == 0) {
						userProfile.setProfileByKey("user_profile1", selectedProfile);
					} else if (selectedUser == 1) {
						userProfile.setProfileByKey("user_profile2", selectedProfile);
					} else if (selectedUser == 2) {
						userProfile.setProfileByKey("user_profile3", selectedProfile);
					}
					if (ProfileMgr.getCurrentProfile() != null) {
						ProfileMgr.getCurrentProfile().setNotificationProfile(userProfile);
					}
					// Номер телефона.
					NotificationTelephoneNumber telephoneNumber = ProfileMgr.getCurrentProfile().getNotificationTelephoneNumber();
					telephoneNumber.setNumber((byte) selectedUser, phoneNumberEdit.getText().toString());
					if (ProfileMgr.getCurrentProfile() != null) {
						ProfileMgr.getCurrentProfile().setNotificationTelephoneNumber(telephoneNumber);
					}
					// Updating the snapshots after a demo save disables Save until the next
					// change.
					savedPhoneNumber = phoneNumberEdit.getText().toString();
					savedProfile = selectedProfile;
					updateSaveButtons();
				}
				if (inputMethodManager != null) {
					// phoneNumberEdit is dereferenced here as well, so this line assumes the field
					// exists.
					inputMethodManager.hideSoftInputFromWindow(phoneNumberEdit.getWindowToken(), 0);
				}
			}
		} else if (currentState == stateEditItem) {
			// A row click makes the two call modes mutually exclusive.
			if (v.getId() == layoutCallEqual.getId()) {
				callEqualCheckbox.setChecked(true);
				callSubsequentCheckbox.setChecked(false);
				updateSaveButtons();
			} else if (v.getId() == layoutCallSubsequent.getId()) {
				callEqualCheckbox.setChecked(false);
				callSubsequentCheckbox.setChecked(true);
				updateSaveButtons();
			} else if (v.getId() == R.id.notifications_custom_cancel) {
				activity.onBackPressed();
			} else if (v.getId() == R.id.notifications_custom_save) {
				if (!AppHelper.isDemoMode()) { // Боевой режим.
					// The Notification taken from the profile is changed in place before it is
					// sent. Only the selected user's bits are touched, and alarm is shared.
					int n = itemNumbers.get(selectedGroup).get(selectedItem);
					Notification notification = ProfileMgr.getCurrentProfile().getNotification((byte) n);
					if (voiceCheckbox != null && applyCheckbox != null && smsCheckbox != null && callEqualCheckbox != null && callSubsequentCheckbox != null) {
						notification.setLevel((byte) selectedUser, voiceCheckbox.isChecked());
						notification.setProfile((byte) selectedUser, applyCheckbox.isChecked());
						notification.setZone((byte) selectedUser, smsCheckbox.isChecked());
						notification.alarm = (byte) (callEqualCheckbox.isChecked() ? 1 : 0);
					}
					ServiceProvider.getInstance().saveNotification((byte) selectedUser, notification);
				} else if (ProfileMgr.getCurrentProfile() != null) { // Демо-режим
					int n = itemNumbers.get(selectedGroup).get(selectedItem);
					Notification notification = ProfileMgr.getCurrentProfile().getNotification((byte) n);
					if (voiceCheckbox != null && applyCheckbox != null && smsCheckbox != null && callEqualCheckbox != null && callSubsequentCheckbox != null) {
						// In demo mode the id is set to the code before the notification is stored
						// back into the profile.
						notification.id = (byte) n;
						notification.setLevel((byte) selectedUser, voiceCheckbox.isChecked());
						notification.setProfile((byte) selectedUser, applyCheckbox.isChecked());
						notification.setZone((byte) selectedUser, smsCheckbox.isChecked());
						notification.alarm = (byte) (callEqualCheckbox.isChecked() ? 1 : 0);
					}
					if (ProfileMgr.getCurrentProfile() != null) {
						ProfileMgr.getCurrentProfile().setNotification(notification);
					}
					// The snapshots are refreshed only in demo mode, after the profile holds the
					// new values.
					if (voiceCheckbox != null && applyCheckbox != null && smsCheckbox != null && callEqualCheckbox != null && callSubsequentCheckbox != null) {
						savedVoice = voiceCheckbox.isChecked();
						savedApply = applyCheckbox.isChecked();
						savedSms = smsCheckbox.isChecked();
						savedCallEqual = callEqualCheckbox.isChecked();
						savedCallSubsequent = callSubsequentCheckbox.isChecked();
					}
					updateSaveButtons();
				}
			}
		}
	}
	public void showPhoneBook(View view) {
		// Sets the app-wide offline flag before asking for contact permission.
		AppHelper.offlineMode = true;
		ChoosePhoneNumber.requestContactPermission(getActivity());
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int after, int count) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Every edit of the number re-evaluates Save; the other two TextWatcher callbacks do
		// nothing.
		updateSaveButtons();
	}
	@Override
	public void afterTextChanged(Editable s) {
	}
}
