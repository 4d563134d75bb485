/*
 * Decodes an eight-byte sensor status packet into a StateSensors and hands it to get. Bytes 0, 4
 * and 5 share one layout for the shock sensor and the two additional sensors: two-bit activation,
 * warning and temporary-disable fields, plus a one-bit block flag at bit 6. Byte 1 carries the
 * shock sensitivity nibbles, byte 2 the volume pairs, and bytes 6 and 7 the settings, bulk and
 * motion fields.
 */
package ru.dalrovel.ghost.utils.reciver;

import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.model.State;
import ru.dalrovel.ghost.model.StateSensors;

public abstract class StateSensorsReceiver implements Receiver {

    public void parse(byte[] buffer) {
        State sensors = new StateSensors();

        // Shifting before masking drops the sign extension, so byte 0xB6 (-74) gives activation 2,
        // warning 1, temporary disable 3 and block 0.
        sensors.setByte("shock_sensor_activation"            , (byte) (buffer[0] & 0x03));
        sensors.setByte("shock_sensor_warning"               , (byte) ((buffer[0] >> 2) & 0x03));
        sensors.setByte("shock_sensor_temporarily_disable"   , (byte) ((buffer[0] >> 4) & 0x03));
        sensors.setByte("shock_sensor_block"                 , (byte) ((buffer[0] >> 6) & 0x01));

        // Two four-bit sensitivities share this byte, activation in the low nibble and warning in
        // the high one, so each ranges from 0 to 15.
        sensors.setByte("shock_sensor_sensetivity_activation", (byte) ((buffer[1]) & 0x0F));
        sensors.setByte("shock_sensor_sensetivity_warning"   , (byte) ((buffer[1] >> 4) & 0x0F));

        sensors.setByte("shock_sensor_volume_enabled"        , (byte) ((buffer[2]) & 0x03));
        sensors.setByte("shock_sensor_volume_warning"        , (byte) ((buffer[2] >> 2) & 0x03));
        sensors.setByte("shock_sensor_volume_off"            , (byte) ((buffer[2] >> 4) & 0x03));

        sensors.setByte("add1_sensor_activation"             , (byte) (buffer[4] & 0x03));
        sensors.setByte("add1_sensor_warning"                , (byte) ((buffer[4] >> 2) & 0x03));
        sensors.setByte("add1_sensor_temporarily_disable"    , (byte) ((buffer[4] >> 4) & 0x03));
        sensors.setByte("add1_sensor_block"                  , (byte) ((buffer[4] >> 6) & 0x01));

        sensors.setByte("add2_sensor_activation"             , (byte) (buffer[5] & 0x03));
        sensors.setByte("add2_sensor_warning"                , (byte) ((buffer[5] >> 2) & 0x03));
        sensors.setByte("add2_sensor_temporarily_disable"    , (byte) ((buffer[5] >> 4) & 0x03));
        sensors.setByte("add2_sensor_block"                  , (byte) ((buffer[5] >> 6) & 0x01));

        sensors.setByte("settings_sensor"                    , (byte) (buffer[6] & 0x03));
        sensors.setByte("bulk_sensor"                        , (byte) ((buffer[6] >> 2) & 0x03));
        sensors.setByte("bulk_sensor_temporarily_disable"    , (byte) ((buffer[6] >> 4) & 0x03));
        sensors.setByte("bulk_sensor_block"                  , (byte) ((buffer[6] >> 6) & 0x01));

        sensors.setByte("motion_sensor"                      , (byte) (buffer[7] & 0x03));
        // This value does not come from the buffer; it is copied from the car alarm state of the
        // current profile.
        sensors.setByte("tilt_sens_sensitivity", ProfileMgr.getCurrentProfile().getStateCarAlarm().getByte("tilt_sens_sensitivity"));

        this.get(sensors);
    }

}
