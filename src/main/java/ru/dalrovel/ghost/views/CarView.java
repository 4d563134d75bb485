/*
 * Draws a car whose open doors, trunk and hood are shown from the current profile's state bytes,
 * and blinks a panic icon while an alarm byte is set. A blink animation on fakeView works as a
 * clock: each time it ends it calls the panic toggle and restarts itself. Context, animation, last
 * tick time and panic flag are static, so all instances share one clock and one icon state, and
 * the newest instance's context is the one used.
 */
package ru.dalrovel.ghost.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.model.State;
import ru.tecel.fancontrol.R;

public class CarView extends LinearLayout
{
    /**
     * Must be an Activity, because the panic toggle casts it to find the panic icon among the
     * activity's views.
     */
    private static Context context = null;

    private static Animation blinkAnimation;
    private static long lastBlinkTime = 0;
    /**
     * True while the panic icon is visible; flipped on each accepted tick.
     */
    private static boolean panicShown = false;

    View frontLeftDoorView;
    View frontRightDoorView;
    View rearLeftDoorView;
    View rearRightDoorView;
    View trunkView;
    View hoodView;
    View fakeView;

    public CarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        CarView.context = context;
        setupViews();
    }

    static void tickBlink()
    {
        togglePanicBlink();
    }

    private void setupViews()
    {
        View v = View.inflate(getContext(), R.layout.car_view_screen, null);
        addView(v);

        frontLeftDoorView = v.findViewById(R.id.imageDoorFrontLeft);
        frontRightDoorView = v.findViewById(R.id.imageDoorFrontRight);
        rearLeftDoorView = v.findViewById(R.id.imageDoorBackLeft);
        rearRightDoorView = v.findViewById(R.id.imageDoorBackRight);
        trunkView = v.findViewById(R.id.imageBackDoor);
        hoodView = v.findViewById(R.id.imageHood);
        fakeView = v.findViewById(R.id.imageFake);

        blinkAnimation = AnimationUtils.loadAnimation(context, R.anim.blink);
        blinkAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            // Ending and restarting on fakeView makes the animation loop endlessly, one panic tick
            // per cycle.
            @Override
            public void onAnimationEnd(Animation animation) {
                tickBlink();
                if (context != null && fakeView != null)
                    fakeView.startAnimation(CarView.blinkAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        updateDoorStates();
    }

    private void updateDoorStates()
    {
        State stateSystem = ProfileMgr.getCurrentProfile().getStateSystem();

        // A state byte of 1 shows the open part; any other value, including 0, hides it.
        if (stateSystem.getByte("driverDoor") == 1)
            frontLeftDoorView.setVisibility(VISIBLE);
        else
            frontLeftDoorView.setVisibility(INVISIBLE);

        if (stateSystem.getByte("frontPassengerDoor") == 1)
            frontRightDoorView.setVisibility(VISIBLE);
        else
            frontRightDoorView.setVisibility(INVISIBLE);

        if (stateSystem.getByte("rearLeftDoor") == 1)
            rearLeftDoorView.setVisibility(VISIBLE);
        else
            rearLeftDoorView.setVisibility(INVISIBLE);

        if (stateSystem.getByte("rearRightDoor") == 1)
            rearRightDoorView.setVisibility(VISIBLE);
        else
            rearRightDoorView.setVisibility(INVISIBLE);

        if (stateSystem.getByte("trunk") == 1)
            trunkView.setVisibility(VISIBLE);
        else
            trunkView.setVisibility(INVISIBLE);

        if (stateSystem.getByte("hood") == 1)
            hoodView.setVisibility(VISIBLE);
        else
            hoodView.setVisibility(INVISIBLE);

        // Starts the blink loop; refreshDrawableState also comes through here, so each refresh
        // calls startAnimation again.
        fakeView.startAnimation(CarView.blinkAnimation);
    }

    private static void togglePanicBlink()
    {
        // Prevent too frequent calls.
        if (lastBlinkTime == 0)
        {
            lastBlinkTime = System.currentTimeMillis();
            return;
        }
        // Ticks closer than 500 ms to the last accepted one are dropped without updating the time;
        // e.g. after a tick at 1000 ms, one at 1300 is ignored and one at 1600 proceeds.
        if (Math.abs(lastBlinkTime - System.currentTimeMillis()) < 500)
            return;

        // panicShown keeps toggling after both alarm bytes clear, so a visible icon is hidden on
        // the next tick instead of staying on.
        if (panicShown ||
            ProfileMgr.getCurrentProfile().getStateSystem().getByte("anxiety") == 1 ||
            ProfileMgr.getCurrentProfile().getStateSystem().getByte("searchCarInParking") == 1)
        {
            Activity activity = (Activity)context;
            View panicView = activity.findViewById(R.id.imagePanic);

            // While panicShown is true the icon is showing, so this call hides it.
            if (panicView != null)
                panicView.setVisibility(panicShown ? INVISIBLE : VISIBLE);

            panicShown = !panicShown;
        }

        lastBlinkTime = System.currentTimeMillis();
    }

    @Override
    public void refreshDrawableState()
    {
        // Door states are reread before the base refresh, so calling refreshDrawableState is how
        // new profile state reaches this view.
        updateDoorStates();
        super.refreshDrawableState();
    }
}
