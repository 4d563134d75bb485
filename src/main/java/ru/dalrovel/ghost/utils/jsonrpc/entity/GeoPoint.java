/*
 * Gson-mapped location point with lat, lon and range. The DMS getters build a new DMSLat or DMSLon
 * on each call, and unboxing throws NullPointerException if that coordinate was absent.
 */
package ru.dalrovel.ghost.utils.jsonrpc.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GeoPoint implements Serializable {

    @SerializedName("lat")
    private Double latitude;
    @SerializedName("lon")
    private Double longitude;
    @SerializedName("range")
    private Integer range;

    public DMSLat getLatitudeDms() {
        return new DMSLat(latitude);
    }

    public DMSLon getLongitudeDms() {
        return new DMSLon(longitude);
    }
}
