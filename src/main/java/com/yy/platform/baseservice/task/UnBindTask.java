/*
 * Builds the unbind request task for the channel. The request's context and uid are written out in
 * that order when the request is marshalled. The response adds no fields beyond the base Response,
 * so nothing is read back.
 */
package com.yy.platform.baseservice.task;

import android.os.Bundle;
import android.os.Handler;

import com.yy.platform.baseservice.IRPCChannel;

/**
 * Unbinds the channel's user.
 */
public class UnBindTask extends AbstractTask<UnBindTask.ResponseParam> {

    public static class RequestParam {
        private final String mContext;
        private final long mUid;

        public RequestParam(String context, long uid) {
            mContext = context;
            mUid = uid;
        }
    }

    public static class ResponseParam extends AbstractTask.Response {
    }

    private final RequestParam mRequest;

    public UnBindTask(int seq, RequestParam request, IRPCChannel.RPCCallback<ResponseParam> callback, Bundle bundle, Handler handler) {
        // A fresh ResponseParam goes to the base class with the unbind kind; ChannelTest receives
        // it in onSuccess with resCode 0.
        super(KIND_UNBIND, seq, callback, null, handler, new ResponseParam());
        mRequest = request;
    }

    @Override
    protected void marshallRequest() {
        // Context comes before uid; swapping these pushes changes the request's field order.
        pushString(mRequest.mContext);
        pushInt64(mRequest.mUid);
    }

    @Override
    protected void unmarshallResponse() {
    }
}
