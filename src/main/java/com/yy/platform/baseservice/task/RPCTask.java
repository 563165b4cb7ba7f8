/*
 * Carries one remote call: after kind and seq, the request writes the caller context, service
 * name, function name, encoding type, payload and a header map, and the answer, after the result
 * code, reads the same six fields back into ResponseParam. Two constructors choose between the
 * plain and the trace callback, and AbstractTask posts whichever is set to the handler.
 */
package com.yy.platform.baseservice.task;

import android.os.Bundle;
import android.os.Handler;

import com.yy.platform.baseservice.IRPCChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * One call of a service's function.
 */
public class RPCTask extends AbstractTask<RPCTask.ResponseParam> {

    public static class RequestParam {
        private final String mContext;
        private final String mServiceName;
        private final String mFunctionName;
        private final String mProtoType;
        private final byte[] mData;
        private final Map<String, String> mHeaders;

        /**
         * @param context the caller's own context, given back with the answer
         * @param protoType how data is encoded, e.g. "protobuf"
         * @param headers may be null
         */
        public RequestParam(String context, String serviceName, String functionName, String protoType,
                            byte[] data, Map<String, String> headers) {
            mContext = context;
            mServiceName = serviceName;
            mFunctionName = functionName;
            mProtoType = protoType;
            mData = data;
            mHeaders = headers;
        }
    }

    /**
     * The service's answer, carrying the same fields as a request.
     */
    public static class ResponseParam extends AbstractTask.Response {
        public String context;
        public String serviceName;
        public String functionName;
        public String protoType;
        public byte[] data;
        public Map<String, String> headers = new HashMap<String, String>();
    }

    private final RequestParam mRequest;

    public RPCTask(int seq, RequestParam request, IRPCChannel.RPCCallback<ResponseParam> callback, Bundle bundle, Handler handler) {
        // The trace callback is null, so the answer goes to RPCCallback.onSuccess or onFail.
        super(KIND_RPC, seq, callback, null, handler, new ResponseParam());
        mRequest = request;
    }

    public RPCTask(int seq, RequestParam request, IRPCChannel.RPCCallbackWithTrace<ResponseParam> callback, Bundle bundle, Handler handler) {
        // The trace callback also gets the cookie that comes with the answer.
        super(KIND_RPC, seq, null, callback, handler, new ResponseParam());
        mRequest = request;
    }

    @Override
    protected void marshallRequest() {
        pushString(mRequest.mContext);
        pushString(mRequest.mServiceName);
        pushString(mRequest.mFunctionName);
        pushString(mRequest.mProtoType);
        // null data is written as a zero-length array.
        pushBytes(mRequest.mData);
        // null headers are written as a count of 0, so a missing map and an empty one look the
        // same on the wire.
        pushMap(mRequest.mHeaders);
    }

    @Override
    protected void unmarshallResponse() {
        mResponse.context = popString();
        mResponse.serviceName = popString();
        mResponse.functionName = popString();
        mResponse.protoType = popString();
        mResponse.data = popBytes();
        // Replaces the preset empty map with a new one; a count of 0 still leaves an empty map,
        // never null.
        mResponse.headers = popMap();
    }
}
