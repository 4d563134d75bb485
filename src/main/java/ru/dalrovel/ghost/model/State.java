/*
 * Stores named device bytes in a map, with JSON round-tripping and formatters that turn raw bytes
 * into display text. Subclasses preset their keys to -1, which the formatters treat as unknown,
 * while a key never set reads as 0. toJson writes an array of name/value objects, and loadFromJson
 * reads the same shape back over the existing values.
 */
package ru.dalrovel.ghost.model;

import util.log.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalrovel.ghost.utils.AppHelper;

public class State {

    protected HashMap<String, Byte> values = new HashMap<String, Byte>();

    /**
     * Overwrites only the names present in the JSON; keys not listed keep their values. A null or
     * unparsable string changes nothing, and a malformed element is logged and skipped. Values are
     * truncated to a byte, so 300 is stored as 44.
     */
    public static void loadFromJson(State state, String jsonState){
        if(jsonState==null) return;
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(jsonState);
        } catch (JSONException e) {
            Logger.error(e);
        }
        if(jsonArray == null) return;

        for (int i=0; i < jsonArray.length(); i++){
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String name = jsonObject.getString("name");
                int value = jsonObject.getInt("value");
                state.values.remove(name);
                state.values.put(name, (byte)value);
            } catch (JSONException e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Unsigned value of a byte, with 0xFF mapped to 0. A negative byte is sign-extended, so bit 8
     * is set and the low seven bits get 128 added: 0x90 gives 16 + 128 = 144.
     */
    public static int decodeUnsigned(byte b) {
        if( b == (byte) 0xFF ){
            return 0;
        } else
        if((b & 0x100) > 0){
            return (b & 0x7F) + 128;
        } else {
            return (b & 0x7F);
        }
    }

    public Byte getByte(String name){
        Byte result = values.get(name);
        return (result==null) ? (byte)0 : result;
    }

    /**
     * Empty while either byte is -1; otherwise high.low of the unsigned values, so 12 and (byte)
     * 202 give 12.202.
     */
    public String getVersionString(String entityVersionLow, String entityVersionHigh){
        if       (getByte(entityVersionLow)       ==-1
               || getByte(entityVersionHigh)      ==-1){
            return "";
        } else  {
            int low  = getByte(entityVersionLow);
            int high = getByte(entityVersionHigh);
            if(low<0)   low = Byte.toUnsignedInt((byte)low);
            if(high<0) high = Byte.toUnsignedInt((byte)high);
            return high + "." + low;
        }
    }

    public static String formatSpeed(byte speed) {
        if (speed==-1) return "";
        return (speed & 0xFF) + " " + AppHelper.getStringResource("kph");
    }

    /**
     * Each raw step is 50 rpm, so 40 gives 2000.
     */
    public static String formatRpm(byte rpm) {
        if (rpm==-1) return "";
        return (rpm & 0xFF) * 50 + " " + AppHelper.getStringResource("rpm");
    }

    /**
     * Raw value minus 50, so 40 shows -10.
     */
    public static String formatTemperature(byte temperature) {
        if (temperature==-1) return "";
        return (temperature & 0xFF) - 50 + " " + AppHelper.getStringResource("settings_temp");
    }

    public String formatTempOffset(byte temperature) {
        temperature = (byte)(temperature - 50);
        return String.valueOf(temperature);
    }

    /**
     * Little-endian seconds, truncated to whole minutes: low 88, high 2 is 600 seconds, so 10.
     */
    public String formatMinutes(byte low, byte high) {
        int seconds = (low  & 0xFF)
                    | (high & 0xFF) << 8;
        seconds = seconds / 60;
        return String.valueOf(seconds);
    }

    public int toMinutes(byte low, byte high){
        int seconds = (low  & 0xFF)
                | (high & 0xFF) << 8;
        return seconds / 60;
    }

    /**
     * Null for zero, including a raw 0xFF through decodeUnsigned. 90 becomes 1 hour and 30
     * minutes, using the hours and mins resources.
     */
    public static String formatTime(Byte minutes) {
        int iMinutes = decodeUnsigned(minutes);
        int hours = iMinutes/60;
        iMinutes = iMinutes%60;
        return (hours <= 0 && iMinutes <= 0)
                ? null
                : hours > 0
                ? hours + " " + AppHelper.getStringResource("hours") + " " + iMinutes + " " + AppHelper.getStringResource("mins")
                : iMinutes + " " + AppHelper.getStringResource("mins");
    }

    /**
     * Tenths of a volt above 5: 74 gives 7.4 + 5 = 12.4.
     */
    public static String formatVoltage(byte voltage) {
        if (voltage==-1) return "";
        return (voltage & 0xFF) / 10.0F + 5.0F + " " + AppHelper.getStringResource("volts");
    }

    public String formatVoltageRaw(byte raw) {
        return String.valueOf((float)raw/10 + 5);
    }

    public void setByte(String name, Byte value){
        values.put(name, value);
    }

    /**
     * Entries come out in unspecified HashMap order; loadFromJson matches by name, so order does
     * not matter.
     */
    public String toJson(){
        JSONArray jsonArray = new JSONArray();
        for (Map.Entry<String, Byte> entry : values.entrySet()){
            String name = entry.getKey();
            Byte value = entry.getValue();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("name", name);
                jsonObject.put("value", value);
            } catch (JSONException e){
                Logger.error(e);
            }
            jsonArray.put(jsonObject);
        }
        return jsonArray.toString();
    }

}
