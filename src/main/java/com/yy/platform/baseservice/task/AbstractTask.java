package com.yy.platform.baseservice.task;

import android.os.Handler;

import com.yy.platform.baseservice.ConstCode;
import com.yy.platform.baseservice.IRPCChannel;
import com.yy.platform.baseservice.marshal.Marshallable;

/**
 * A request kept by seq until the service answers. marshall gives the request that the native
 * side sends: its kind, its seq, then its own fields. unmarshall reads the answer: the service's
 * result code, then the task's own fields. The callback runs on the task's handler.
 */
public abstract class AbstractTask<R extends AbstractTask.Response> extends Marshallable {
    /**
     * The first int of every request, telling the native side which kind of task follows.
     */
    public static final int KIND_BIND = 1;
    public static final int KIND_UNBIND = 2;
    public static final int KIND_BROAD_SUB = 3;
    public static final int KIND_BROAD_SUB_V2 = 4;
    public static final int KIND_RPC = 5;

    /**
     * What every answer carries.
     */
    public static class Response {
        /**
         * The service's result code: 0 when it did what was asked.
         */
        public int resCode;
    }

    private final int mKind;
    private final int mSeq;
    private final IRPCChannel.RPCCallback<R> mCallback;
    private final IRPCChannel.RPCCallbackWithTrace<R> mTraceCallback;
    private final Handler mHandler;
    /**
     * Filled by unmarshall and handed to the callback. A second unmarshall overwrites it in place.
     */
    protected final R mResponse;

    protected AbstractTask(int kind, int seq, IRPCChannel.RPCCallback<R> callback,
                           IRPCChannel.RPCCallbackWithTrace<R> traceCallback, Handler handler, R response) {
        mKind = kind;
        mSeq = seq;
        mCallback = callback;
        mTraceCallback = traceCallback;
        mHandler = handler;
        mResponse = response;
    }

    protected abstract void marshallRequest();

    protected abstract void unmarshallResponse();

    @Override
    public byte[] marshall() {
        // Kind and seq must come before the subclass's fields.
        pushInt(mKind);
        pushInt(mSeq);
        marshallRequest();
        // super.marshall empties the buffer, so marshalling again pushes kind and seq anew.
        return super.marshall();
    }

    @Override
    public void unmarshall(byte[] body) {
        super.unmarshall(body);
        // resCode is always the first int of an answer, before the task's own fields.
        mResponse.resCode = popInt();
        unmarshallResponse();
    }

    public void onResponseSuccess(final int seq, final int cookie) {
        // The callback runs later on mHandler, not on the caller's thread. mHandler must not be
        // null.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The trace callback wins when set. Otherwise mCallback must not be null.
                if (mTraceCallback != null) {
                    mTraceCallback.onSuccess(seq, mResponse, cookie);
                } else {
                    mCallback.onSuccess(seq, mResponse);
                }
            }
        });
    }

    public void onResponseFail(final int seq, final int cookie) {
        // Every failure here is reported as SRV_REFUSED, with the service's resCode as srvResCode.
        final int code = ConstCode.SdkResCode.SRV_REFUSED;
        // e.g. resCode 7 gives "refused by the service, resCode:7".
        final Exception e = new Exception(ConstCode.SdkResCode.desc(code) + ", resCode:" + mResponse.resCode);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mTraceCallback != null) {
                    mTraceCallback.onFail(seq, code, mResponse.resCode, e, cookie);
                } else {
                    mCallback.onFail(seq, code, mResponse.resCode, e);
                }
            }
        });
    }
}
