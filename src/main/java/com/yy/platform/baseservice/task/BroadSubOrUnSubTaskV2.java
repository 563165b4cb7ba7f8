/*
 * Does what BroadSubOrUnSubTask does, for string groups: after kind and seq it writes the uuid,
 * the flag as an int, a group count, and each group as an 8-byte type and a UTF-8 id; the answer,
 * after the result code, lists groups the same way.
 */
package com.yy.platform.baseservice.task;

import android.os.Bundle;
import android.os.Handler;

import com.yy.platform.baseservice.IRPCChannel;
import com.yy.platform.baseservice.utils.UserGroupTypeString;

import java.util.HashSet;
import java.util.Set;

/**
 * Subscribes (1) or unsubscribes (0) string broadcast groups.
 */
public class BroadSubOrUnSubTaskV2 extends AbstractTask<BroadSubOrUnSubTaskV2.ResponseParam> {

    public static class RequestParam {
        private final String mUuid;
        private final Set<UserGroupTypeString> mGroups;
        private final byte mSubOrUnSub;

        public RequestParam(String uuid, Set<UserGroupTypeString> groups, byte subOrUnSub) {
            mUuid = uuid;
            mGroups = groups;
            mSubOrUnSub = subOrUnSub;
        }
    }

    public static class ResponseParam extends AbstractTask.Response {
        /**
         * The groups the service (un)subscribed.
         */
        public Set<UserGroupTypeString> groups = new HashSet<UserGroupTypeString>();
    }

    private final RequestParam mRequest;

    public BroadSubOrUnSubTaskV2(int seq, RequestParam request, IRPCChannel.RPCCallback<ResponseParam> callback, Bundle bundle, Handler handler) {
        super(KIND_BROAD_SUB_V2, seq, callback, null, handler, new ResponseParam());
        mRequest = request;
    }

    @Override
    protected void marshallRequest() {
        pushString(mRequest.mUuid);
        pushInt(mRequest.mSubOrUnSub);
        // The count written here must equal the entries written next, so the set must not change
        // while marshall runs.
        pushInt(mRequest.mGroups.size());
        for (UserGroupTypeString group : mRequest.mGroups) {
            pushInt64(group.groupType);
            pushString(group.groupId);
        }
    }

    @Override
    protected void unmarshallResponse() {
        for (int i = popInt(); i > 0; i--) {
            // Groups go into a HashSet, so how repeated entries collapse depends on the equals and
            // hashCode of UserGroupTypeString.
            mResponse.groups.add(new UserGroupTypeString(popInt64(), popString()));
        }
    }
}
