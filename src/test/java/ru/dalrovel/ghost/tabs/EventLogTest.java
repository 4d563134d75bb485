/*
 * Checks the event log and its filter screen in demo mode, where EventMgr supplies five sample
 * events. Each test opens the log from the side menu, switches to FilterFragment with the header
 * button, changes a type or the date range, returns with onBackPressed and reads the adapter's
 * Event items. clearFilter, idle and openMenu are package-level helpers that the relay-based tab
 * tests also use.
 */
package ru.dalrovel.ghost.tabs;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.dalrovel.ghost.logs.Event;
import ru.dalrovel.ghost.logs.LogEventType;
import ru.dalrovel.ghost.model.EventMgr;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.tecel.fancontrol.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The event log and its filter in demo mode (EventMgr's sample events). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EventLogTest {
    private MainActivity main;

    @Before
    public void setUp() {
        AppHelper.setDemoMode(true);
        clearFilter();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        AppHelper.setDemoMode(false);
    }

    /** The filter lives in statics, which outlive a test. */
    static void clearFilter() {
        // Resets the date part: filtering off, both time bounds 0 and the shown date texts empty.
        EventMgr.dateFilterEnabled = false;
        EventMgr.startTime = EventMgr.endTime = 0;
        EventMgr.dateFrom = EventMgr.dateTo = "";
        // Every type that has a filter key is switched back on, so each test starts with all
        // events shown.
        for (int i = 0; i < LogEventType.getFilters().size(); i++) {
            EventMgr.getInstance().setFilterEnabled(LogEventType.getFilters().keyAt(i), true);
        }
    }

    static void idle() {
        // Drains whatever the paused main looper has queued within one second of its time,
        // including fragment changes a click posts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Clicks the side menu's entry with this caption. */
    static void openMenu(MainActivity main, int caption) {
        // The side menu is the list with id android.R.id.list; each row is built with getView, so
        // entries off screen are found too.
        ListView menu = main.findViewById(android.R.id.list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            if (((TextView) row.findViewById(R.id.menu_row_caption)).getText().toString().equals(main.getString(caption))) {
                menu.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        // Fails the test with the caption text when no entry matches.
        throw new AssertionError("no menu entry " + main.getString(caption));
    }

    private List<Event> shownEvents() {
        ListAdapter adapter = ((PullToRefreshListView) main.findViewById(R.id.infoEventListEvents)).getRefreshableView().getAdapter();
        List<Event> events = new ArrayList<>();
        // The adapter's Event objects in the order shown, newest first.
        for (int i = 0; i < adapter.getCount(); i++) events.add((Event) adapter.getItem(i));
        return events;
    }

    private void openFilter() {
        main.findViewById(R.id.title_header_button3).performClick();
        idle();
        assertTrue(main.getCurrentFragment() instanceof FilterFragment);
    }

    private void back() {
        main.onBackPressed();
        idle();
        assertTrue(main.getCurrentFragment() instanceof EventLogFragment);
    }

    private void pickDate(int field, String ddMMyyyy) throws Exception {
        main.findViewById(field).performClick();
        idle();
        Calendar c = Calendar.getInstance();
        // Parses the day.month.year text; Calendar.MONTH and DatePickerDialog.updateDate both
        // count months from 0, so the value passes straight through.
        c.setTime(new SimpleDateFormat("dd.MM.yyyy").parse(ddMMyyyy.trim()));
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // The positive button confirms the picked date into the filter form.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void anUncheckedTypeLeavesTheListAndStaysUncheckedWhenTheFilterReopens() {
        openMenu(main, R.string.tab_journal_name);
        assertEquals(5, shownEvents().size());
        openFilter();
        // Checkboxes are found by their event-type tag, here 79.
        CheckBox protection = main.findViewById(R.id.checkboxLayout).findViewWithTag(79);
        assertTrue(protection.isChecked());
        protection.performClick();
        back();

        List<Event> events = shownEvents();
        // Three of five left means two sample events had type 79, and none of the remaining ones
        // may have it.
        assertEquals(3, events.size());
        for (Event e : events) assertFalse(e.getEventType() == 79);

        openFilter();
        // The unchecked type is still unchecked when the filter screen is built again, while
        // another type such as 71 stays checked.
        assertFalse(((CheckBox) main.findViewById(R.id.checkboxLayout).findViewWithTag(79)).isChecked());
        assertTrue(((CheckBox) main.findViewById(R.id.checkboxLayout).findViewWithTag(71)).isChecked());
    }

    @Test
    public void theDateRangeKeepsOnlyTheEventsInsideIt() throws Exception {
        openMenu(main, R.string.tab_journal_name);
        List<Event> events = shownEvents();
        // the newest first
        String first = events.get(4).getDateString().trim();
        // first holds the oldest event's day and last the newest's; both serve as range ends
        // below.
        String last = events.get(0).getDateString().trim();
        Calendar dayAfter = Calendar.getInstance();
        dayAfter.setTime(new SimpleDateFormat("dd.MM.yyyy").parse(last));
        // The day after the newest event, so a range starting there holds none of the five.
        dayAfter.add(Calendar.DAY_OF_MONTH, 1);

        openFilter();
        main.findViewById(R.id.filterDateCheckbox).performClick();
        pickDate(R.id.search_date_from, new SimpleDateFormat("dd.MM.yyyy").format(dayAfter.getTime()));
        back();
        assertEquals(0, shownEvents().size());

        openFilter();
        // The date checkbox stays ticked when the filter is reopened.
        assertTrue(((CheckBox) main.findViewById(R.id.filterDateCheckbox)).isChecked());
        // From the oldest event's day to the newest's: all five come back, so both end days count
        // as inside the range.
        pickDate(R.id.search_date_from, first);
        pickDate(R.id.search_date_to, last);
        back();
        assertEquals(5, shownEvents().size());
    }
}
