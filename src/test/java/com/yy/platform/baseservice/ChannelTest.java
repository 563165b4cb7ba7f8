/*
 * Exercises the channel's request calls on the SDK that SdkTestBase starts: the three bind forms,
 * bind failures, unbinding, numeric and string group subscriptions, RPC calls merged with default
 * routes and headers, and server-time sync. Each call returns a sequence id at once, and its
 * result later arrives through callback() as an Answer in events. Tests match the returned id
 * against answer.requestId. Failures caught before sending return -1 as the id, while a server
 * refusal returns a real id that its answer repeats.
 */
package com.yy.platform.baseservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.yy.platform.baseservice.device.DeviceStore;
import com.yy.platform.baseservice.task.BindTask;
import com.yy.platform.baseservice.task.BroadSubOrUnSubTask;
import com.yy.platform.baseservice.task.BroadSubOrUnSubTaskV2;
import com.yy.platform.baseservice.task.RPCTask;
import com.yy.platform.baseservice.task.UnBindTask;
import com.yy.platform.baseservice.utils.UserGroupType;
import com.yy.platform.baseservice.utils.UserGroupTypeString;
import com.yy.servicesdk.NativeStandIn;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ChannelTest extends SdkTestBase {

    /**
     * Takes the next Answer, checks it belongs to requestId and returns the bound uid. A failed
     * bind has a null response, so reading uid would throw.
     */
    private long bound(int requestId) throws InterruptedException {
        Answer answer = answer();
        assertEquals(requestId, answer.requestId);
        return ((BindTask.ResponseParam) answer.response).uid;
    }

    @Test
    public void everyBindFormBindsTheUidItsTokenNames() throws Exception {
        // The token bytes name the uid: "42" binds uid 42. The three forms are a provider with the
        // extra argument 2, a fixed token, and a provider alone.
        assertEquals(42, bound(channel.bind(APP_ID, 2, said -> "42".getBytes(), callback())));
        assertEquals(43, bound(channel.bind(APP_ID, "43".getBytes(), callback())));
        assertEquals(44, bound(channel.bind(APP_ID, said -> "44".getBytes(), callback())));
    }

    @Test
    public void bindFailures() throws Exception {
        // Each row holds the returned id, the expected sdk code and the expected server code. App
        // id 0, a provider returning null and an empty token are rejected with server code -255.
        // Only the "nobody" token gets its server code from NativeStandIn.
        int[][] cases = {
                {channel.bind(0, 2, said -> "42".getBytes(), callback()), ConstCode.SdkResCode.INVALID_APPID, -255},
                {channel.bind(APP_ID, 2, said -> null, callback()), ConstCode.SdkResCode.EMPTY_TOKEN, -255},
                {channel.bind(APP_ID, new byte[0], callback()), ConstCode.SdkResCode.EMPTY_TOKEN, -255},
                {channel.bind(APP_ID, 2, said -> "nobody".getBytes(), callback()), ConstCode.SdkResCode.SRV_REFUSED, NativeStandIn.RES_BAD_TOKEN},
        };
        // Answers are read in the order the rows were built, so this relies on the four failures
        // being answered in call order.
        for (int[] expected : cases) {
            Answer answer = answer();
            assertEquals(expected[1], answer.sdkResCode);
            assertEquals(expected[2], answer.srvResCode);
            // A server-refused row must carry the id bind returned; the other rows must have
            // returned -1.
            assertEquals(expected[1] == ConstCode.SdkResCode.SRV_REFUSED ? answer.requestId : -1, expected[0]);
            assertNull(answer.response);
        }
    }

    @Test
    public void unBind() throws Exception {
        // Unbind runs after a successful bind, and its answer's resCode 0 comes from the base
        // Response.
        bound(channel.bind(APP_ID, 2, said -> "42".getBytes(), callback()));
        int seq = channel.unBind(callback());
        Answer answer = answer();
        assertEquals(seq, answer.requestId);
        assertEquals(0, ((UnBindTask.ResponseParam) answer.response).resCode);
    }

    @Test
    public void subscribeAndUnsubscribeNumericGroups() throws Exception {
        // The same list is subscribed and then unsubscribed. Both answers echo the two groups in
        // order, checked on the second one (type 2, id 200).
        ArrayList<UserGroupType> groups = new ArrayList<UserGroupType>(Arrays.asList(new UserGroupType(1, 100), new UserGroupType(2, 200)));
        for (int seq : new int[]{channel.subscribeBroadcast(groups, callback()), channel.unSubscribeBroadcast(groups, callback())}) {
            Answer answer = answer();
            assertEquals(seq, answer.requestId);
            ArrayList<UserGroupType> answered = ((BroadSubOrUnSubTask.ResponseParam) answer.response).groups;
            assertEquals(2, answered.size());
            assertEquals(2, answered.get(1).groupType);
            assertEquals(200, answered.get(1).groupId);
        }
    }

    @Test
    public void subscribeAndUnsubscribeStringGroups() throws Exception {
        // A HashSet works here because UserGroupTypeString defines equality on type and id, so the
        // answered set can equal the sent one.
        Set<UserGroupTypeString> groups = new HashSet<UserGroupTypeString>(Arrays.asList(new UserGroupTypeString(1, "room"), new UserGroupTypeString(1, "hall")));
        for (int seq : new int[]{channel.subscribeStrBroadcast(groups, callback()), channel.unSubscribeStrBroadcast(groups, callback())}) {
            Answer answer = answer();
            assertEquals(seq, answer.requestId);
            assertEquals(groups, ((BroadSubOrUnSubTaskV2.ResponseParam) answer.response).groups);
        }
    }

    @Test
    public void rpcCallsCarryTheDefaults() throws Exception {
        // The route default must reach every call, but the default header value v1 must not. Each
        // response must end with exactly route=r1 and h=own.
        channel.setDefaultRouteArgs(Collections.singletonMap("route", "r1"));
        channel.setDefaultHeaders(Collections.singletonMap("h", "v1"));
        channel.setDefaultHeaders(new HashMap<String, String>());
        Map<String, String> headers = new HashMap<String, String>(Collections.singletonMap("h", "own"));
        RPCTask.RequestParam request = new RPCTask.RequestParam("ctx", "svc", "echo", "json", "{}".getBytes(), headers);
        // The third call's callbacks are posted to the main looper, so its answer appears only
        // once that looper is idled at i == 2.
        Handler handler = new Handler(Looper.getMainLooper());
        // The first two forms, with no handler argument and with a null handler, record trace 0.
        // Only the trace callback's answer must have a positive trace.
        int[] seqs = {channel.rpcCall(request, null, callback()), channel.rpcCall(request, null, null, callback()),
                channel.rpcCall(request, null, handler, new IRPCChannel.RPCCallbackWithTrace<RPCTask.ResponseParam>() {
                    @Override
                    public void onSuccess(int requestId, RPCTask.ResponseParam response, int trace) {
                        record(requestId, response, 0, 0, trace);
                    }

                    @Override
                    public void onFail(int requestId, int sdkResCode, int srvResCode, Exception e, int trace) {
                        record(requestId, null, sdkResCode, srvResCode, trace);
                    }
                })};
        for (int i = 0; i < seqs.length; i++) {
            if (i == 2) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Answer answer = answer();
            assertEquals(seqs[i], answer.requestId);
            RPCTask.ResponseParam response = (RPCTask.ResponseParam) answer.response;
            assertEquals(Arrays.asList("ctx", "svc", "echo", "json"), Arrays.asList(response.context, response.serviceName, response.functionName, response.protoType));
            assertArrayEquals("{}".getBytes(), response.data);
            Map<String, String> expected = new HashMap<String, String>();
            expected.put("route", "r1");
            expected.put("h", "own");
            assertEquals(expected, response.headers);
            assertEquals(i == 2, answer.trace > 0);
        }
    }

    @Test
    public void serverTimeComesFromTheLastSync() throws Exception {
        // Right after init, the last sync time lies within the past 10 seconds and the
        // server-to-local difference is under 10 seconds.
        long now = System.currentTimeMillis();
        assertTrue(channel.getLastSyncServerTS() > now - 10000 && channel.getLastSyncServerTS() <= now);
        assertTrue(Math.abs(channel.getServerTimeStampDiff()) < 10000);
        assertTrue(Math.abs(channel.getAlignmentServerTS() - System.currentTimeMillis()) < 10000);

        // After flushing the stored DNS list, an empty address leaves the channel disconnected
        // (status 0). Both sync timestamps then read 0.
        YYServiceCore.deInit();
        DeviceStore.INSTANCE.flushDnsStore(new String[0]);
        channel = init(profile("", null));
        assertEquals("status 0", next());
        assertEquals(0, channel.getAlignmentServerTS());
        assertEquals(0, channel.getLastSyncServerTS());
    }
}
