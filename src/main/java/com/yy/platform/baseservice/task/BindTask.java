/*
 * Builds the bind request and reads its answer: after the kind and seq from AbstractTask it writes
 * the said, the request's own seq id, the token and the client type, and the answer holds an
 * 8-byte uid after the result code. On success the uid goes to StatisManager before the callback
 * is posted, so reports made from then on carry it.
 */
package com.yy.platform.baseservice.task;

import android.os.Bundle;
import android.os.Handler;

import com.yy.platform.baseservice.IRPCChannel;
import com.yy.platform.baseservice.statis.StatisManager;

/**
 * Binds the user that a token names to the channel.
 */
public class BindTask extends AbstractTask<BindTask.ResponseParam> {

    public static class RequestParam {
        private final long mSaid;
        private final byte[] mToken;
        private final int mClientType;
        /**
         * Not final and not set by the constructor: it is written as 0 unless setSeqId is called
         * before marshall.
         */
        private int mSeqId;

        public RequestParam(long said, byte[] token, int clientType) {
            mSaid = said;
            mToken = token;
            mClientType = clientType;
        }

        public void setSeqId(int seqId) {
            mSeqId = seqId;
        }
    }

    public static class ResponseParam extends AbstractTask.Response {
        /**
         * The uid bound.
         */
        public long uid;
    }

    private final RequestParam mRequest;

    public BindTask(int seq, RequestParam request, IRPCChannel.RPCCallback<ResponseParam> callback, Bundle bundle, Handler handler) {
        // No trace callback is given, so AbstractTask always answers through the plain
        // RPCCallback.
        super(KIND_BIND, seq, callback, null, handler, new ResponseParam());
        mRequest = request;
    }

    @Override
    protected void marshallRequest() {
        pushInt64(mRequest.mSaid);
        pushInt(mRequest.mSeqId);
        pushBytes(mRequest.mToken);
        pushInt(mRequest.mClientType);
    }

    @Override
    protected void unmarshallResponse() {
        mResponse.uid = popInt64();
    }

    @Override
    public void onResponseSuccess(int seq, int cookie) {
        StatisManager.getInstance().setUid(mResponse.uid);
        super.onResponseSuccess(seq, cookie);
    }
}
