package ru.dalrovel.ghost.utils.jsonrpc;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException;

import util.log.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.dalrovel.ghost.utils.BaseStation;
import ru.dalrovel.ghost.utils.jsonrpc.entity.response.GetLocationResponse;

/**
 * Клиент для работы с JsonRPC
 */
class JSONRpcClient {

    /**
     * Unused within this class.
     */
    private String simpleName = JSONRpcClient.class.getSimpleName();

    //преобразование json ответа в java-объекты
    private Gson gson;

    //обработчик запросов в потоках
    private ThreadPoolExecutor executor;

    //url на адрес api
    private String url;

    JSONRpcClient(String url) {
        this.url = url;
        // With core size 0 and an unbounded queue, the pool never grows past one thread. Requests
        // run one at a time in submission order, and the idle thread exits after 5 seconds.
        this.executor = new ThreadPoolExecutor(0, 4, 5L,
                TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    }

    /**
     * отправка json rpc запроса на сервер
     */
    private void sendRequest(String url, String methodName, Map<String, Object> params,
                             JSONRPC2ResponseCallback callback) {


        /**
         * Gson: преобразование java-обьектов в json обьекты и наоборот
         */
        gson = new Gson();

        /**
         * В отдельном потоке
         */
        executor.execute(() -> {

            // All callbacks below run on the executor thread, not on the caller's thread.
            URL jsonRpcUrl;
            try {
                jsonRpcUrl = new URL(url);
            } catch (MalformedURLException e) {
                // A bad URL ends the task here. The callback gets the exception, and no request is
                // built.
                Logger.error(e);

                callback.onFailure(e);
                return;
            }

            /**
             * Сессия, в которой определяем с каким url rpc общаемся
             */
            JSONRPC2Session client = new JSONRPC2Session(jsonRpcUrl);

            /**
             * Создается сообщение запроса (с параметрами, если они есть)
             */
            JSONRPC2Request request;
            // The request id is always 1, and the request is sent without params when params is
            // null.
            if (params != null) {
                request = new JSONRPC2Request(methodName, params, 1);
            } else {
                request = new JSONRPC2Request(methodName, 1);
            }
            try {
                /**
                 * Вывод запроса в лог.
                 */
                Logger.debug(request.toJSONString());

                /**
                 * Посылается request на сервер, в ответ приходит класс из которого можно получить
                 * response.
                 */
                JSONRPC2Response jr = client.send(request);

                /**
                 * Вывод json ответа в лог
                 */
                Logger.debug(jr.toJSONString());

                /**
                 * осуществляется посылка jr в метод handleResponse, ну а внутри уже идет разбор ошибок
                 */

                callback.handleResponse(jr);
            } catch (JSONRPC2SessionException | JsonParseException e) {
                // Session failures and a result that does not parse into the response type go to
                // onFailure, so the caller sees a null error plus the exception.
                Logger.error(e);
                callback.onFailure(e);
            }
        });
    }

    /**
     * This is an inner class so that it can use the client's gson field, which sendRequest assigns
     * before the task is queued.
     */
    private class JSONRPC2ResponseCallback<T> {

        private JSONRpcClientCallback<T> callback;

        private Class<T> responseType;

        JSONRPC2ResponseCallback(JSONRpcClientCallback<T> callback, Class<T> responseType) {
            this.callback = callback;
            this.responseType = responseType;
        }

        void onFailure(Exception e) {
            Logger.error(e);
            // Passing a null error makes JSONCallback report the fallback code -32603.
            callback.onError(null, e);
        }

        /**
         * Exactly one of onSuccess or onError is called for a response that reaches this method.
         */
        void handleResponse(JSONRPC2Response jr) {
            if (jr.indicatesSuccess()) {
                // Gson parses the string form of the result into responseType.
                T data = gson.fromJson(jr.getResult().toString(), responseType);
                callback.onSuccess(data);
            } else {
                JSONRPC2Error error = jr.getError();
                // The exception is null here, which tells callers that the error came from the
                // server.
                callback.onError(error, null);
            }
        }
    }

    /**
     * Запрос геолокации по сотам
     */
    void getLocation(Boolean is_command, List<BaseStation> basestations, JSONRpcClientCallback<GetLocationResponse> callback) {

        // The keys must match the parameter names the server's GetLocation method expects.
        Map<String, Object> params = new HashMap<>();

        params.put("is_command", is_command);
        params.put("basestations", basestations);

        sendRequest(url, "GetLocation", params, new JSONRPC2ResponseCallback<>(callback, GetLocationResponse.class));
    }

}
