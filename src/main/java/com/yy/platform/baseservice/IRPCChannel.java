package com.yy.platform.baseservice;

import android.os.Bundle;
import android.os.Handler;

import com.yy.platform.baseservice.task.RPCTask;

import java.util.Map;

/**
 * RPC part of the channel: defaults that every later call carries, and the calls themselves.
 */
public interface IRPCChannel {

    /**
     * 回调
     */
    interface RPCCallback<T> {
        /**
         * Runs on the task's handler. requestId is the seq the answer came with.
         */
        void onSuccess(int requestId, T response);

        /**
         * @param sdkResCode a ConstCode.SdkResCode value
         * @param srvResCode the service's result code, or -255 for a local failure
         */
        void onFail(int requestId, int sdkResCode, int srvResCode, Exception e);
    }

    /**
     * Same as RPCCallback, each call also given the trace: the cookie that came with the answer.
     */
    interface RPCCallbackWithTrace<T> {
        /**
         * trace is the cookie the answer came with. A task holding this callback never calls a
         * plain RPCCallback.
         */
        void onSuccess(int requestId, T response, int trace);

        void onFail(int requestId, int sdkResCode, int srvResCode, Exception e, int trace);
    }

    /**
     * Route args sent with every later call.
     */
    void setDefaultRouteArgs(Map<String, String> args);

    /**
     * Headers sent with every later call.
     */
    void setDefaultHeaders(Map<String, String> headers);

    /**
     * @return the request id, -1 when not sent, -100 before init
     */
    int rpcCall(RPCTask.RequestParam request, Bundle bundle, RPCCallback<RPCTask.ResponseParam> cbk);

    /**
     * Same, with the callback run on handler (null: the channel's handler).
     */
    int rpcCall(RPCTask.RequestParam request, Bundle bundle, Handler handler, RPCCallback<RPCTask.ResponseParam> cbk);

    /**
     * The task keeps no plain callback here, so every answer, success or failure, reaches cbk with
     * its trace.
     */
    int rpcCall(RPCTask.RequestParam request, Bundle bundle, Handler handler, RPCCallbackWithTrace<RPCTask.ResponseParam> cbk);
}
