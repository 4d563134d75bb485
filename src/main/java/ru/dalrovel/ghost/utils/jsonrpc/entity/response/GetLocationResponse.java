/*
 * Gson target for a successful GetLocation result. The geopoint object maps to GeoPoint and
 * provider to a plain string; getGeoPoint returns null when geopoint is absent.
 */
package ru.dalrovel.ghost.utils.jsonrpc.entity.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import ru.dalrovel.ghost.utils.jsonrpc.entity.GeoPoint;

/**
 * Ответ на запрос геолокации по сотам
 */
public class GetLocationResponse implements Serializable {

    @SerializedName("geopoint")
    private GeoPoint geoPoint;

    @SerializedName("provider")
    private String provider;

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }
}
