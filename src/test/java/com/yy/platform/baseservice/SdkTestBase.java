package com.yy.platform.baseservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.yy.gslbsdk.HttpDnsService;
import com.yy.platform.baseservice.profile.ChannelProfile;
import com.yy.platform.baseservice.profile.LogProfile;
import com.yy.platform.baseservice.profile.ServiceProfileFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the SDK as an app does, its channel pointed at this machine, and records what reaches
 * the app's callbacks in events.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * App id used for init and bind; PushTest sees it come back as said and bindsaid.
     */
    protected static final long APP_ID = 1001;

    /**
     * One answer to a request.
     */
    protected static class Answer {
        int requestId;
        Object response;
        int sdkResCode;
        int srvResCode;
        int trace;
    }

    /**
     * Holds both strings and Answer objects; readers cast whatever they expect next.
     */
    protected final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
    protected Context context;
    protected IChannel channel;

    /**
     * The address may be null or empty, and the port is always 8080.
     */
    protected static ServiceProfileFactory profile(final String address, final LogProfile log) {
        return new ServiceProfileFactory() {
            @Override
            public LogProfile logProfile() {
                return log;
            }

            @Override
            public ChannelProfile channelProfile() {
                return new ChannelProfile() {
                    @Override
                    public String ipAddress() {
                        return address;
                    }

                    @Override
                    public int ipPort() {
                        return 8080;
                    }
                };
            }
        };
    }

    /**
     * init with this profile; the status it first reports is in events.
     */
    protected IChannel init(ServiceProfileFactory profile) {
        return YYServiceCore.init(context, APP_ID, "key", profile, status -> events.add("status " + status));
    }

    @Before
    public void start() throws Exception {
        context = RuntimeEnvironment.getApplication();
        HttpDnsService.getService(context, "test", null, "", "");
        channel = init(profile("127.0.0.1", null));
        assertEquals("status 1", next());
    }

    @After
    public void stop() {
        // deInit after each test lets the next test's init build a fresh channel instead of
        // returning the old one.
        YYServiceCore.deInit();
    }

    protected Object next() throws InterruptedException {
        // Each wait is capped at 5 seconds, so a missing callback fails with this message instead
        // of hanging.
        Object event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing reached the app", event);
        return event;
    }

    protected Answer answer() throws InterruptedException {
        return (Answer) next();
    }

    /**
     * Shared by callback() and the trace callback in ChannelTest. Plain callbacks record trace 0,
     * and successes record both codes as 0.
     */
    protected void record(int requestId, Object response, int sdkResCode, int srvResCode, int trace) {
        Answer answer = new Answer();
        answer.requestId = requestId;
        answer.response = response;
        answer.sdkResCode = sdkResCode;
        answer.srvResCode = srvResCode;
        answer.trace = trace;
        events.add(answer);
    }

    /**
     * Each call makes a new callback, so a test can pass one per request.
     */
    protected <T> IRPCChannel.RPCCallback<T> callback() {
        return new IRPCChannel.RPCCallback<T>() {
            @Override
            public void onSuccess(int requestId, T response) {
                record(requestId, response, 0, 0, 0);
            }

            @Override
            public void onFail(int requestId, int sdkResCode, int srvResCode, Exception e) {
                record(requestId, null, sdkResCode, srvResCode, 0);
            }
        };
    }
}
