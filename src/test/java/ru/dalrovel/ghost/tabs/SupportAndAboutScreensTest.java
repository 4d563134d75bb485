/*
 * Opens the side menu's Support and About entries on the demo car and checks the intents their
 * screens start. startDemo turns demo mode on and builds MainActivity before each test, and
 * stopDemo turns it off afterwards; both tests reach their screen through openMenuEntry, which
 * finds the entry by its caption.
 */
package ru.dalrovel.ghost.tabs;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import ru.dalrovel.ghost.SupportMessageActivity;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.tecel.fancontrol.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SupportAndAboutScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void startDemo() {
        AppHelper.setDemoMode(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stopDemo() {
        AppHelper.setDemoMode(false);
    }

    @Test
    public void theSupportMenuEntryOpensTheDialerAndTheMailForm() {
        View screen = openMenuEntry(R.string.main_menu_support_caption);

        // The call row starts the dialer with the support number from resources, and the mail row
        // opens SupportMessageActivity.
        screen.findViewById(R.id.call_layout).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + app.getString(R.string.tech_support_phone_num_text), dial.getDataString());

        screen.findViewById(R.id.email_layout).performClick();
        assertEquals(SupportMessageActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsTheVersionAndOpensBothLinksInTheBrowser() {
        View screen = openMenuEntry(R.string.main_menu_about_caption);

        // The version text must match exactly, while the two links are checked only by the
        // intent's action and the address it carries.
        assertEquals("1.0.eef3e35", ((TextView) screen.findViewById(R.id.versionValue)).getText().toString());
        screen.findViewById(R.id.playMarketLink).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().startsWith("https://play.google.com/store/apps/details?id="));
        screen.findViewById(R.id.siteLink).performClick();
        Intent site = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.vendor.example", site.getDataString());
    }

    /** Clicks the side menu's row with this caption and returns the screen it shows. */
    private View openMenuEntry(int caption) {
        // The header's back arrow is clicked first, so the side menu list is in place before its
        // rows are read.
        main.findViewById(R.id.title_header_back_arrow).performClick();
        ListView menu = main.findViewById(android.R.id.list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Each row view is built from the adapter, not taken from the list, so its caption can
            // be read even before the list lays it out; the same view goes to performItemClick.
            View row = menu.getAdapter().getView(i, null, menu);
            if (((TextView) row.findViewById(R.id.menu_row_caption)).getText().toString().equals(app.getString(caption))) {
                menu.performItemClick(row, i, i);
                ShadowLooper.idleMainLooper();
                // After the looper runs, the clicked entry's screen is the current fragment.
                return main.getCurrentFragment().getView();
            }
        }
        // No caption matched, so the test fails and names the missing entry.
        throw new AssertionError("no menu entry " + app.getString(caption));
    }
}
