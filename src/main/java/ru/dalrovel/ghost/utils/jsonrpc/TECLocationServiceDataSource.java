/*
 * Location data source backed by JSONRpcClient. Each getLocation sends a GetLocation request and
 * adapts the generic JSON-RPC callback into the caller's GetLocationCallback. Both success and
 * error reach the caller on the client's worker thread, not the calling thread.
 */
package ru.dalrovel.ghost.utils.jsonrpc;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;

import java.util.List;

import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.BaseStation;
import ru.dalrovel.ghost.utils.jsonrpc.entity.response.GetLocationResponse;

public class TECLocationServiceDataSource implements LocationServiceDataSource {

    private JSONRpcClient client;

    public TECLocationServiceDataSource(String url) {
        // Each instance creates its own client and therefore its own worker pool.
        this.client = new JSONRpcClient(url);
    }

    @Override
    public void getLocation(Boolean is_command, List<BaseStation> basestations, GetLocationCallback callback) {
        client.getLocation(is_command, basestations, new JSONCallback<GetLocationResponse>(callback) {

            @Override
            public void onError(JSONRPC2Error error, Exception e) {
                // The base class reports the error code to the caller first, so the code arrives
                // before any toast is shown.
                super.onError(error, e);
                // The toast appears only for server errors where the message and data are both
                // present. Local failures only report the code.
                if (error != null && error.getMessage() != null && error.getData() != null) {
                    AppHelper.showToast(error.getMessage() + " " + error.getData().toString());
                }
            }

            @Override
            public void onSuccess(GetLocationResponse data) {
                callback.onSuccess(data);
            }
        });
    }
}
