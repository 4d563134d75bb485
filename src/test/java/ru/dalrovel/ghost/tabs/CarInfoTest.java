/*
 * In demo mode, opens the side menu's info entry and checks the car state list: the header title,
 * a car view in the first row, the fuel and protection values, and that the protection row changes
 * after the demo provider is told to turn protection on. setUp enables demo mode before building
 * MainActivity; tearDown turns it off so later tests start outside demo mode.
 */
package ru.dalrovel.ghost.tabs;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.tecel.fancontrol.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The car state list in demo mode. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CarInfoTest {
    private MainActivity main;

    @Before
    public void setUp() {
        AppHelper.setDemoMode(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EventLogTest.idle();
    }

    @After
    public void tearDown() {
        AppHelper.setDemoMode(false);
    }

    /** The value shown on screen (after a layout pass) in the state row with this name. */
    private String shownValue(int name) {
        // ListView creates child rows only during layout, so the decor view is measured and laid
        // out at 720×4000 before the children are searched; the tall height lets rows lower in the
        // list be created as well.
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 4000);
        ListView list = main.findViewById(R.id.listSensors);
        // Rows without a name view are skipped; null comes back when no row carries this name.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView n = list.getChildAt(i).findViewById(R.id.InfoPrimaryParamName);
            if (n != null && n.getText().toString().equals(main.getString(name)))
                return ((TextView) list.getChildAt(i).findViewById(R.id.InfoPrimaryParamValue)).getText().toString();
        }
        return null;
    }

    @Test
    public void theInfoEntryShowsTheCarAndItsStateAndRedrawsOnAStateUpdate() throws Exception {
        EventLogTest.openMenu(main, R.string.tab_info_name);
        assertTrue(main.getCurrentFragment() instanceof InfoCarsViewFragment);
        assertEquals(main.getString(R.string.tab_info_name), ((TextView) main.findViewById(R.id.title_header_name)).getText().toString());
        ListView list = main.findViewById(R.id.listSensors);
        // The first row is built straight from the adapter, so this check does not depend on a
        // layout pass.
        assertNotNull(list.getAdapter().getView(0, null, list).findViewById(R.id.car));
        assertEquals("35 %", shownValue(R.string.FUEL_LEVEL));
        assertEquals(main.getString(R.string.off), shownValue(R.string.MODE_PROTECTION));

        // the demo car's answer changes the state and broadcasts message 5
        ProfileMgr.getCurrentProvider().protectionOn();
        // Polls up to 50 times 100 ms, about 5 seconds, laying the list out again through
        // shownValue each round until the row reads on.
        for (int i = 0; i < 50 && !main.getString(R.string.on).equals(shownValue(R.string.MODE_PROTECTION)); i++) {
            Thread.sleep(100);
            EventLogTest.idle();
        }
        assertEquals(main.getString(R.string.on), shownValue(R.string.MODE_PROTECTION));
    }
}
