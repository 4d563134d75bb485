package ru.dalrovel.ghost.utils.jsonrpc;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;

/**
 * Results are delivered on the client's worker thread.
 */
public interface JSONRpcClientCallback<T> {

    void onSuccess(T data);

    /**
     * @param error - приходит когда, сервер присылает собственную ошибку
     * @param e     - приходит когда, запрос не удалось выполнить (напр. неверный url или ошибка сессии)
     */
    void onError(JSONRPC2Error error, Exception e);
}
