/*
 * Adapts the generic JSON-RPC callback to the int-code ErrorCallback. onError forwards the
 * server's error code, or the fixed code -32603 when the request failed locally and there is no
 * server error. Subclasses supply onSuccess.
 */
package ru.dalrovel.ghost.utils.jsonrpc;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;

import util.log.Logger;

public abstract class JSONCallback<T> implements JSONRpcClientCallback<T> {

    private final String simpleName = getClass().getSimpleName();

    private LocationServiceDataSource.ErrorCallback errorCallback;

    JSONCallback(LocationServiceDataSource.ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    @Override
    public void onError(JSONRPC2Error error, Exception e) {
        if (error != null) {

            Logger.debug("onError %s", error.getCode());
            errorCallback.onError(error.getCode());

        } else {
            Logger.debug("onError %s", -32603);
            errorCallback.onError(-32603);
        }
    }
}
