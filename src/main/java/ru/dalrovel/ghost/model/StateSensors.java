/*
 * Holds the alarm's sensor state as named bytes, each starting at -1 until the device reports it,
 * and derives armed status from them. The two static checks read the current profile's sensor
 * state, not the instance they are called on, while hasSensorInvalidState reads its own instance.
 * A sensor group counts only when its activation or warning byte is 1. Its disable byte then sorts
 * it as armed (0), masked (1) or temporarily disabled (2).
 */
package ru.dalrovel.ghost.model;

public class StateSensors extends State {

    /**
     * Every key starts at -1, which is neither 1 nor 0, so the armed checks skip an unreported
     * group, and hasSensorInvalidState reports true.
     */
    public StateSensors() {
        setByte("shock_sensor_activation", (byte) -1);
        setByte("shock_sensor_warning", (byte) -1);
        setByte("shock_sensor_temporarily_disable", (byte) -1);
        setByte("shock_sensor_block", (byte) -1);
        setByte("shock_sensor_sensetivity_activation", (byte) -1);
        setByte("shock_sensor_sensetivity_warning", (byte) -1);
        setByte("shock_sensor_volume_enabled", (byte) -1);
        setByte("shock_sensor_volume_warning", (byte) -1);
        setByte("shock_sensor_volume_off", (byte) -1);

        setByte("add1_sensor_activation", (byte) -1);
        setByte("add1_sensor_warning", (byte) -1);
        setByte("add1_sensor_temporarily_disable", (byte) -1);
        setByte("add1_sensor_block", (byte) -1);

        setByte("add2_sensor_activation", (byte) -1);
        setByte("add2_sensor_warning", (byte) -1);
        setByte("add2_sensor_temporarily_disable", (byte) -1);
        setByte("add2_sensor_block", (byte) -1);

        setByte("settings_sensor", (byte) -1);

        setByte("bulk_sensor", (byte) -1);
        setByte("bulk_sensor_temporarily_disable", (byte) -1);
        setByte("bulk_sensor_block", (byte) -1);

        setByte("motion_sensor", (byte) -1);
        setByte("tilt_sens_sensitivity", (byte) -1);
    }

    /**
     * Returns true only when at least one active group has disable byte 0 and no active group has
     * 1 or 2. With no active group it returns false. For example, shock active with disable 0 and
     * bulk active with disable 2 gives false, because the temporary disable overrides the armed
     * group.
     */
    public static boolean isAllSensorsArmed() {
        boolean armed = true;
        boolean armedImpulse = false;
        boolean armedMask = false;
        boolean temporaryDisable = false;
        State ss = ProfileMgr.getCurrentProfile().getStateSensors();
        // The first group assigns rather than ORs, which gives the same result here because all
        // three flags are still false.
        if (ss.getByte("shock_sensor_activation") == 1 || ss.getByte("shock_sensor_warning") == 1) {
            armedImpulse = ss.getByte("shock_sensor_temporarily_disable") == 0;
            armedMask = ss.getByte("shock_sensor_temporarily_disable") == 1;
            temporaryDisable = ss.getByte("shock_sensor_temporarily_disable") == 2;
        }

        if (ss.getByte("bulk_sensor") == 1) {
            armedImpulse = ss.getByte("bulk_sensor_temporarily_disable") == 0 || armedImpulse;
            armedMask = ss.getByte("bulk_sensor_temporarily_disable") == 1 || armedMask;
            temporaryDisable = ss.getByte("bulk_sensor_temporarily_disable") == 2 || temporaryDisable;
        }

        // The volume group uses shock_sensor_volume_off as its disable byte, with the same 0/1/2
        // meaning.
        if (ss.getByte("shock_sensor_volume_enabled") == 1 || ss.getByte("shock_sensor_volume_warning") == 1) {
            armedImpulse = ss.getByte("shock_sensor_volume_off") == 0 || armedImpulse;
            armedMask = ss.getByte("shock_sensor_volume_off") == 1 || armedMask;
            temporaryDisable = ss.getByte("shock_sensor_volume_off") == 2 || temporaryDisable;
        }

        if (ss.getByte("add1_sensor_activation") == 1 || ss.getByte("add1_sensor_warning") == 1) {
            armedImpulse = ss.getByte("add1_sensor_temporarily_disable") == 0 || armedImpulse;
            armedMask = ss.getByte("add1_sensor_temporarily_disable") == 1 || armedMask;
            temporaryDisable = ss.getByte("add1_sensor_temporarily_disable") == 2 || temporaryDisable;
        }

        if (ss.getByte("add2_sensor_activation") == 1 || ss.getByte("add2_sensor_warning") == 1) {
            armedImpulse = ss.getByte("add2_sensor_temporarily_disable") == 0 || armedImpulse;
            armedMask = ss.getByte("add2_sensor_temporarily_disable") == 1 || armedMask;
            temporaryDisable = ss.getByte("add2_sensor_temporarily_disable") == 2 || temporaryDisable;
        }
        // Any masked or temporarily disabled group forces false. Otherwise the result is
        // armedImpulse, since armed is still true.
        armed = temporaryDisable || armedMask ? false : armed && armedImpulse;

        return armed;
    }


    /**
     * Applies the same rule to the shock group alone: true only when shock activation or warning
     * is 1 and its disable byte is 0.
     */
    public static boolean isShockSensorArmed() {
        boolean armed = true;
        boolean armedImpulse = false;
        boolean armedMask = false;
        boolean temporaryDisable = false;
        State ss = ProfileMgr.getCurrentProfile().getStateSensors();
        if (ss.getByte("shock_sensor_activation") == 1 || ss.getByte("shock_sensor_warning") == 1) {
            armedImpulse = ss.getByte("shock_sensor_temporarily_disable") == 0 ? true : false;
            armedMask = ss.getByte("shock_sensor_temporarily_disable") == 1 ? true : false;
            temporaryDisable = ss.getByte("shock_sensor_temporarily_disable") == 2 ? true : false;
        }
        armed = temporaryDisable || armedMask ? false : armed && armedImpulse;

        return armed;
    }


    /**
     * Returns false only when all ten listed bytes equal 3. Any other value, including the initial
     * -1, makes it true.
     */
    public boolean hasSensorInvalidState() {
        return getByte("shock_sensor_activation") != 3 ||
                getByte("shock_sensor_warning") != 3 ||
                getByte("shock_sensor_volume_enabled") != 3 ||
                getByte("shock_sensor_volume_warning") != 3 ||
                getByte("add1_sensor_activation") != 3 ||
                getByte("add1_sensor_warning") != 3 ||
                getByte("add2_sensor_activation") != 3 ||
                getByte("add2_sensor_warning") != 3 ||
                getByte("bulk_sensor") != 3 ||
                getByte("motion_sensor") != 3;
    }
}
