/*
 * Drives one channel through init, bind, broadcast subscription and an RPC call, in that order,
 * then deInit. Each printed line releases a permit on a shared semaphore, and after each step the
 * test takes one permit, waiting up to five seconds. This keeps the steps roughly in step with
 * their callbacks; a timeout is ignored and the next step runs anyway.
 */
package com.yy.platform.baseservice.example;

import android.content.Context;

import com.yy.gslbsdk.HttpDnsService;
import com.yy.platform.baseservice.IChannel;
import com.yy.platform.baseservice.IRPCChannel;
import com.yy.platform.baseservice.YYServiceCore;
import com.yy.platform.baseservice.profile.ChannelProfile;
import com.yy.platform.baseservice.profile.LogProfile;
import com.yy.platform.baseservice.profile.ServiceProfileFactory;
import com.yy.platform.baseservice.task.BindTask;
import com.yy.platform.baseservice.task.BroadSubOrUnSubTask;
import com.yy.platform.baseservice.task.RPCTask;
import com.yy.platform.baseservice.utils.UserGroupType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * What an app does with the SDK, printing each callback as it arrives. It asserts nothing, and
 * runs only when named: mvn -B test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * Counts printed lines not yet waited for. It starts at zero, so the first wait blocks until
     * some callback prints.
     */
    private final Semaphore arrived = new Semaphore(0);

    private void print(String line) {
        System.out.println("[example] " + line);
        arrived.release();
    }

    private void waitForCallback() throws InterruptedException {
        // The boolean result is dropped, so a callback that never arrives costs five seconds
        // rather than failing the test.
        arrived.tryAcquire(5, TimeUnit.SECONDS);
    }

    /**
     * One callback shape serves every task kind. The response is told apart at run time, and
     * anything other than a bind or broadcast result is treated as an RPC response.
     */
    private <T> IRPCChannel.RPCCallback<T> printing(final String what) {
        return new IRPCChannel.RPCCallback<T>() {
            @Override
            public void onSuccess(int requestId, T response) {
                String text;
                if (response instanceof BindTask.ResponseParam) {
                    text = "uid " + ((BindTask.ResponseParam) response).uid;
                } else if (response instanceof BroadSubOrUnSubTask.ResponseParam) {
                    text = ((BroadSubOrUnSubTask.ResponseParam) response).groups.size() + " group(s)";
                } else {
                    RPCTask.ResponseParam rpc = (RPCTask.ResponseParam) response;
                    // The payload bytes are decoded with the platform's default charset.
                    text = rpc.serviceName + "." + rpc.functionName + " answered " + new String(rpc.data) + " " + rpc.headers;
                }
                print(what + " #" + requestId + " ok: " + text);
            }

            @Override
            public void onFail(int requestId, int sdkResCode, int srvResCode, Exception e) {
                print(what + " #" + requestId + " failed: " + sdkResCode + "/" + srvResCode + " " + e.getMessage());
            }
        };
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Creates the process-wide DNS service before init; the null executor lets it start its
        // own daemon lookup thread.
        HttpDnsService.getService(context, "example", null, "", "");
        ServiceProfileFactory profile = new ServiceProfileFactory() {
            @Override
            public LogProfile logProfile() {
                return null;
            }

            @Override
            public ChannelProfile channelProfile() {
                return new ChannelProfile() {
                    @Override
                    public String ipAddress() {
                        return "127.0.0.1";
                    }

                    @Override
                    public int ipPort() {
                        return 8080;
                    }
                };
            }
        };
        IChannel channel = YYServiceCore.init(context, 1001, "example-key", profile, status -> print("channel status " + status));
        waitForCallback();

        channel.bind(1001, 2, uid -> "10086".getBytes(), printing("bind"));
        waitForCallback();
        // A single group with type 1 and id 100; the success line reports the group count.
        ArrayList<UserGroupType> groups = new ArrayList<UserGroupType>(Collections.singletonList(new UserGroupType(1, 100)));
        channel.subscribeBroadcast(groups, printing("subscribe"));
        waitForCallback();
        RPCTask.RequestParam request = new RPCTask.RequestParam("example", "echo", "hello", "json",
                "{\"hi\":1}".getBytes(), Collections.singletonMap("lang", "en"));
        channel.rpcCall(request, null, printing("rpcCall"));
        waitForCallback();

        // deInit's result is printed directly, so this line releases no permit.
        System.out.println("[example] deInit " + YYServiceCore.deInit());
    }
}
