package com.yy.platform.baseservice.task;

import com.yy.platform.baseservice.marshal.Marshallable;

import java.util.Map;

/**
 * Defaults that the native side adds to every later RPC: type 1 route args, type 2 headers.
 */
public class RequestDefaultArgs extends Marshallable {
    /**
     * The type of default headers; 1 is route args.
     */
    public static final int TYPE_HEADERS = 2;

    /**
     * No kind is pushed before seq, unlike AbstractTask requests, so seq is the first int.
     */
    private final int mSeq;
    private final String mContext;
    private final String mServiceName;
    private final String mFunctionName;
    private final int mType;
    private final Map<String, String> mArgs;

    /**
     * context, serviceName and functionName may be null.
     */
    public RequestDefaultArgs(int seq, String context, String serviceName, String functionName, int type, Map<String, String> args) {
        mSeq = seq;
        mContext = context;
        mServiceName = serviceName;
        mFunctionName = functionName;
        mType = type;
        mArgs = args;
    }

    @Override
    public byte[] marshall() {
        pushInt(mSeq);
        // Null names go out as empty strings.
        pushString(mContext);
        pushString(mServiceName);
        pushString(mFunctionName);
        // TYPE_HEADERS (2), or 1 for route args.
        pushInt(mType);
        // null args goes out as count 0.
        pushMap(mArgs);
        return super.marshall();
    }
}
