/*
 * Checks a first start with no stored car: the launcher opens registration with no current
 * profile, and the demo button there turns demo mode on and opens the main screen, which then
 * shows a fragment and has a current profile.
 */
package ru.dalrovel.ghost;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.tabs.MainActivity;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.tecel.fancontrol.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartTest {

    @Test
    public void withNoCarTheSplashLeadsToRegistrationAndDemoToTheMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Three seconds of looper time let the launcher's delayed work run while the main looper
        // is paused.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        // No profile is current before the demo is chosen; one exists only after the demo main
        // screen has been set up.
        assertNull(ProfileMgr.getCurrentProfile());

        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, next).setup().get();
        // The click only queues work on the paused looper, so the next activity shows up after
        // idling.
        registration.findViewById(R.id.buttonRegistrationDemo).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppHelper.isDemoMode());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(main.getCurrentFragment());
        assertNotNull(ProfileMgr.getCurrentProfile());
    }
}
