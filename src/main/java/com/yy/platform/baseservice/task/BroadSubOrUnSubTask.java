/*
 * Builds a request that subscribes or unsubscribes numeric broadcast groups, and reads the groups
 * the answer lists. After kind and seq it writes the uuid, the flag as an int, a group count, then
 * each group as two 8-byte values; the answer, after the result code, holds a count and as many
 * pairs.
 */
package com.yy.platform.baseservice.task;

import android.os.Bundle;
import android.os.Handler;

import com.yy.platform.baseservice.IRPCChannel;
import com.yy.platform.baseservice.utils.UserGroupType;

import java.util.ArrayList;

/**
 * Subscribes (1) or unsubscribes (0) numeric broadcast groups.
 */
public class BroadSubOrUnSubTask extends AbstractTask<BroadSubOrUnSubTask.ResponseParam> {

    public static class RequestParam {
        private final String mUuid;
        private final ArrayList<UserGroupType> mGroups;
        private final byte mSubOrUnSub;

        public RequestParam(String uuid, ArrayList<UserGroupType> groups, byte subOrUnSub) {
            mUuid = uuid;
            mGroups = groups;
            mSubOrUnSub = subOrUnSub;
        }
    }

    public static class ResponseParam extends AbstractTask.Response {
        /**
         * The groups the service (un)subscribed.
         */
        public ArrayList<UserGroupType> groups = new ArrayList<UserGroupType>();
    }

    private final RequestParam mRequest;

    public BroadSubOrUnSubTask(int seq, RequestParam request, IRPCChannel.RPCCallback<ResponseParam> callback, Bundle bundle, Handler handler) {
        super(KIND_BROAD_SUB, seq, callback, null, handler, new ResponseParam());
        mRequest = request;
    }

    @Override
    protected void marshallRequest() {
        pushString(mRequest.mUuid);
        // The byte is widened to a 4-byte int, so 1 is written as 1 and 0 as 0.
        pushInt(mRequest.mSubOrUnSub);
        pushInt(mRequest.mGroups.size());
        for (UserGroupType group : mRequest.mGroups) {
            pushInt64(group.groupType);
            pushInt64(group.groupId);
        }
    }

    @Override
    protected void unmarshallResponse() {
        // A count of 0 or less leaves groups empty; each pair is read type first, then id, the
        // same order the request writes.
        for (int i = popInt(); i > 0; i--) {
            mResponse.groups.add(new UserGroupType(popInt64(), popInt64()));
        }
    }
}
