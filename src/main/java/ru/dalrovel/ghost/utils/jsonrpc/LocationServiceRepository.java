/*
 * Location repository that forwards every getLocation call unchanged to a wrapped data source.
 * createDefault wires it to the JSON-RPC data source, using the service URL read from Prefs when
 * createDefault is called.
 */
package ru.dalrovel.ghost.utils.jsonrpc;

import java.util.List;

import ru.dalrovel.ghost.utils.BaseStation;
import ru.dalrovel.ghost.utils.Prefs;

/**
 * Репозиторий для получения геолокации через LBS
 */
public class LocationServiceRepository implements LocationServiceDataSource {

    private LocationServiceDataSource dataSource;

    public LocationServiceRepository(LocationServiceDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public static LocationServiceRepository createDefault() {
        return new LocationServiceRepository(new TECLocationServiceDataSource(Prefs.getLbsServiceUrl()));
    }

    /**
     * The service's URL when the setting LBS_SERVICE_URL (Prefs.getLbsServiceUrl) is not stored.
     */
    public static final String DEFAULT_URL = "https://services.lbs.example/LBS/v1";


    @Override
    public void getLocation(Boolean is_command, List<BaseStation> basestations, LocationServiceDataSource.GetLocationCallback callback) {
        // The callback is passed straight through, so no thread switch or error translation
        // happens at this layer.
        dataSource.getLocation(is_command, basestations, callback);
    }
}
