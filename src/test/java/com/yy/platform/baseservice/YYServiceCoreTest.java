/*
 * Covers YYServiceCore's lifecycle: repeated init, init through GSLB, deInit and the fallback it
 * leaves, address choice from the profile or stored DNS list, logging through the app's logger,
 * channel facts and reactions to network changes. Each test starts from SdkTestBase's connected
 * channel. Many call deInit and init again with another profile, and restore any global switch
 * they change in finally.
 */
package com.yy.platform.baseservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.yy.gslbsdk.HttpDnsService;
import com.yy.platform.baseservice.device.DeviceStore;
import com.yy.platform.baseservice.profile.LogProfile;
import com.yy.platform.baseservice.task.BindTask;
import com.yy.platform.baseservice.task.RPCTask;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class YYServiceCoreTest extends SdkTestBase {

    @Test
    public void initConnectsToTheProfileAddressOnce() {
        // A second init while a channel exists returns that channel and ignores the new address,
        // so the DNS store still holds only 127.0.0.1.
        assertSame(channel, YYServiceCore.getInstance());
        assertSame(channel, init(profile("127.0.0.2", null)));
        assertArrayEquals(new String[]{"127.0.0.1"}, DeviceStore.INSTANCE.loadDnsStore());
    }

    @Test
    public void initWithGslbConnects() throws Exception {
        YYServiceCore.deInit();
        IChannel again = YYServiceCore.initWithGSLB(context, APP_ID, "key", profile("localhost", null),
                status -> events.add("status " + status));
        assertEquals("status 1", next());
        assertNotNull(HttpDnsService.getService());
        assertSame(again, YYServiceCore.getInstance());
    }

    @Test
    public void deInitLeavesAFallbackThatAnswersNotInited() throws Exception {
        // The connectivity receiver is counted: deInit must unregister it, and the next init
        // registers exactly one.
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals(0, YYServiceCore.deInit());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(change).isEmpty());
        // A second deInit, with nothing left to tear down, returns -1.
        assertEquals(-1, YYServiceCore.deInit());
        IChannel fallback = YYServiceCore.getInstance();
        assertNotSame(channel, fallback);
        // Every call on the fallback returns -100 instead of acting.
        assertEquals(-100, fallback.bind(APP_ID, 2, uid -> "42".getBytes(), callback()));
        assertEquals(-100, fallback.rpcCall(new RPCTask.RequestParam("", "s", "f", "", new byte[0], null), null, callback()));
        assertEquals(-100, fallback.getInstId());
        assertEquals(-100, fallback.getNetOptimizeSwitch());

        channel = init(profile("127.0.0.1", null));
        assertEquals("status 1", next());
        assertNotSame(fallback, channel);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(change).size());
    }

    @Test
    public void withNoAddressTheDefaultHostThenTheStoredOneIsUsed() throws Exception {
        // An empty address still connects (status 1). Once the stored DNS list is flushed, a null
        // address reports status 0, and bind and rpcCall return -1 at once.
        YYServiceCore.deInit();
        init(profile("", null));
        assertEquals("status 1", next());

        YYServiceCore.deInit();
        assertEquals(0, DeviceStore.INSTANCE.flushDnsStore(new String[0]));
        channel = init(profile(null, null));
        assertEquals("status 0", next());
        assertEquals(-1, channel.bind(APP_ID, 2, uid -> "42".getBytes(), callback()));
        assertEquals(-1, channel.rpcCall(new RPCTask.RequestParam("", "s", "f", "", new byte[0], null), null, callback()));
    }

    @Test
    public void nativeSideLogsThroughTheAppLoggerWithTheKeptHdid() throws Exception {
        YYServiceCore.deInit();
        final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        // The logger collects lines in a queue. Lines are skipped until the init line appears,
        // since other lines may be logged first.
        init(profile("127.0.0.1", new LogProfile() {
            @Override
            public ILog getLog() {
                return lines::add;
            }

            @Override
            public String logPath() {
                return null;
            }

            @Override
            public boolean isLogCat() {
                return false;
            }
        }));
        assertEquals("status 1", next());
        String hdid = DeviceStore.INSTANCE.getHdid();
        // The hdid kept in DeviceStore is 32 characters long and appears in the init log line.
        assertEquals(32, hdid.length());
        String line;
        do {
            line = lines.poll(5, TimeUnit.SECONDS);
            assertNotNull("no init line logged", line);
        } while (!line.startsWith("init appId " + APP_ID));
        assertTrue(line, line.contains("hdid " + hdid + ", log to the app's logger"));
    }

    @Test
    public void channelFacts() throws Exception {
        int instId = channel.getInstId();
        assertTrue(instId > 0);
        // By default the optimize switch reads 1. With setUseTrans(false) before init it reads 0,
        // and the new channel gets a different instance id.
        assertEquals(1, channel.getNetOptimizeSwitch());
        assertEquals("2.8.26", YYServiceCore.version());

        YYServiceCore.deInit();
        YYServiceCore.setUseTrans(false);
        try {
            channel = init(profile("127.0.0.1", null));
            assertEquals("status 1", next());
            assertEquals(0, channel.getNetOptimizeSwitch());
            assertNotEquals(instId, channel.getInstId());
        } finally {
            YYServiceCore.setUseTrans(true);
        }
    }

    /**
     * Sets the active network (null for none), broadcasts the connectivity change, then idles the
     * main looper so the receiver runs.
     */
    private void network(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void networkLossAndReturnReachStatusListenersAndBindAgain() throws Exception {
        final BlockingQueue<Long> tokenAsked = new LinkedBlockingQueue<Long>();
        // The provider records the id it is asked with, showing a rebind once the network returns.
        channel.setTokenProvider(said -> {
            tokenAsked.add(said);
            return "42".getBytes();
        });
        channel.bind(APP_ID, "42".getBytes(), callback());
        assertEquals(42, ((BindTask.ResponseParam) answer().response).uid);
        IChannelListener.IChannelStatusNotify other = status -> events.add("other " + status);
        // This second status listener, registered with a null handler, hears each change after the
        // init listener.
        channel.registChannelStatusListener(other, null);

        network(null);
        assertEquals("status 0", next());
        assertEquals("other 0", next());

        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED));
        assertEquals("status 1", next());
        assertEquals("other 1", next());
        // On reconnecting, the token provider is asked with APP_ID.
        assertEquals(Long.valueOf(APP_ID), tokenAsked.poll(5, TimeUnit.SECONDS));

        channel.unregistChannelStatusListener(other);
        network(null);
        assertEquals("status 0", next());
        // Once unregistered, the second listener hears nothing; only the init listener reports the
        // loss.
        assertEquals(null, events.poll(200, TimeUnit.MILLISECONDS));
    }
}
