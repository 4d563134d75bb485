/*
 * Declares the location lookup contract. Callers pass base stations and receive either a
 * GetLocationResponse through onSuccess or an int error code through onError, which
 * GetLocationCallback inherits from ErrorCallback.
 */
package ru.dalrovel.ghost.utils.jsonrpc;

import java.util.List;

import ru.dalrovel.ghost.utils.BaseStation;
import ru.dalrovel.ghost.utils.jsonrpc.entity.response.GetLocationResponse;

public interface LocationServiceDataSource {

    interface ErrorCallback {
        void onError(int error);
    }

    interface GetLocationCallback extends ErrorCallback {

        void onSuccess(GetLocationResponse data);

    }

    void getLocation(Boolean is_command, List<BaseStation> basestations, GetLocationCallback callback);

}
