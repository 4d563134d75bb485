/*
 * Walks the promo screen's two pages: the don't-show-again checkbox is invisible on the first page
 * and visible on the second, ticking it stores 1 in Prefs, and the close button finishes the
 * activity.
 */
package ru.dalrovel.ghost.promo;

import android.view.View;
import android.widget.CheckBox;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import ru.dalrovel.ghost.utils.Prefs;
import ru.tecel.fancontrol.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NewTariffActivityTest {

    @Test
    public void thePagesTurnAndTheLastOneSavesDontShowAgain() {
        NewTariffActivity promo = Robolectric.setupActivity(NewTariffActivity.class);
        ViewPager pager = promo.findViewById(R.id.viewPager);
        CheckBox dontShowAgain = promo.findViewById(R.id.dontShowAgain);
        assertEquals(2, pager.getAdapter().getCount());
        // INVISIBLE rather than GONE, so the checkbox keeps its place in the layout while hidden.
        assertEquals(View.INVISIBLE, dontShowAgain.getVisibility());

        pager.setCurrentItem(1);
        assertEquals(View.VISIBLE, dontShowAgain.getVisibility());
        // The stored value is checked right after the click with no looper idle, so the checkbox
        // writes it synchronously.
        dontShowAgain.performClick();
        assertEquals(1, Prefs.getNewTariffMessage());

        promo.findViewById(R.id.close).performClick();
        assertTrue(promo.isFinishing());
    }
}
