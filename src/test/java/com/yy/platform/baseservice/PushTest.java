/*
 * Checks that events pushed through NativeStandIn reach the app: unicasts, numeric and string
 * group broadcasts, forced unbinds, statistics reports and packet errors. heard() records each
 * callback as one line prefixed with the looper it ran on. Listeners registered without a handler
 * show up as "worker", and those given mainHandler as "main" once the main looper is idled. After
 * unregistering, assertNothingMore waits 200 ms to show that nothing more arrives.
 */
package com.yy.platform.baseservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.yy.platform.baseservice.task.BindTask;
import com.yy.platform.baseservice.utils.UserGroupType;
import com.yy.platform.baseservice.utils.UserGroupTypeString;
import com.yy.servicesdk.NativeStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PushTest extends SdkTestBase {
    /**
     * Handler for the listener forms that deliver on the main looper; their callbacks run only
     * when a test idles that looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Records a callback: the looper it ran on, then its values.
     */
    private void heard(Object... values) {
        StringBuilder line = new StringBuilder(Looper.myLooper() == Looper.getMainLooper() ? "main" : "worker");
        for (Object value : values) {
            // Byte arrays become strings, so payloads like "hi" compare as text in the expected
            // line.
            line.append(' ').append(value instanceof byte[] ? new String((byte[]) value) : value);
        }
        events.add(line.toString());
    }

    /**
     * The next two events, in either order: the two registration forms run on different loopers.
     */
    private HashSet<Object> nextTwo() throws InterruptedException {
        // Idling runs callbacks queued on the main looper. The worker's event may come before or
        // after it, hence the set.
        shadowOf(Looper.getMainLooper()).idle();
        return new HashSet<Object>(Arrays.asList(next(), next()));
    }

    private void assertNothingMore() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first ensures main-looper callbacks have had their chance before the 200 ms quiet
        // period is taken as no delivery.
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }

    private static HashSet<Object> both(String values) {
        return new HashSet<Object>(Arrays.asList("worker " + values, "main " + values));
    }

    @Test
    public void unicastsReachBothListenerFormsUntilUnregistered() throws Exception {
        // Two separate lambdas make two registrations, so each is unregistered by its own
        // reference.
        IChannelListener.IServiceUnicastNotify plain = this::heard;
        IChannelListener.IServiceUnicastNotify onMain = this::heard;
        channel.registUnicastListener(plain);
        channel.registUnicastListener(onMain, mainHandler);
        NativeStandIn.unicast(7, "cn", "tcp", "hello", "hi".getBytes());
        assertEquals(both("7 cn tcp hello hi"), nextTwo());

        channel.unregistUnicastListener(plain);
        channel.unregistUnicastListener(onMain);
        NativeStandIn.unicast(7, "cn", "tcp", "hello", "hi".getBytes());
        assertNothingMore();
    }

    @Test
    public void broadcastsReachNumericAndStringGroupListenersUntilUnregistered() throws Exception {
        // Both subscription answers are consumed first so they don't mix with the broadcast events
        // read later.
        channel.subscribeBroadcast(new ArrayList<UserGroupType>(Collections.singletonList(new UserGroupType(1, 100))), callback());
        channel.subscribeStrBroadcast(Collections.singleton(new UserGroupTypeString(1, "room")), callback());
        answer();
        answer();
        IChannelListener.IServiceBroadcastNotify numeric = this::heard;
        IChannelListener.IServiceBroadcastNotify numericOnMain = this::heard;
        IChannelListener.IServiceStrGroupBroadcastNotify str = this::heard;
        IChannelListener.IServiceStrGroupBroadcastNotify strOnMain = this::heard;
        channel.registBroadcastListener(numeric);
        channel.registBroadcastListener(numericOnMain, mainHandler);
        // The string-group listener type picks the other registBroadcastListener overload.
        channel.registBroadcastListener(str);
        channel.registBroadcastListener(strOnMain, mainHandler);

        NativeStandIn.broadcast(7, 100, 3, "/news", "cn", "tcp", "hi".getBytes());
        // The expected line lists the arguments in the order they were pushed, so each parameter
        // arrives in its place.
        assertEquals(both("7 100 3 /news cn tcp hi"), nextTwo());
        NativeStandIn.broadcastToStrGroup(7, "room", "src", "cn", "tcp", "/chat", "yo".getBytes());
        assertEquals(both("7 room src cn tcp /chat yo"), nextTwo());

        channel.unregistBroadcastListener(numeric);
        channel.unregistBroadcastListener(numericOnMain);
        channel.unregistBroadcastListener(str);
        channel.unregistBroadcastListener(strOnMain);
        NativeStandIn.broadcast(7, 100, 3, "/news", "cn", "tcp", "hi".getBytes());
        NativeStandIn.broadcastToStrGroup(7, "room", "src", "cn", "tcp", "/chat", "yo".getBytes());
        assertNothingMore();
    }

    @Test
    public void forceOutReachesItsListener() throws Exception {
        // The bound uid is 42, matching the force-out's uid. The listener has no handler and is
        // heard on the worker.
        channel.bind(APP_ID, 2, said -> "42".getBytes(), callback());
        answer();
        channel.setForceUnBindListener(this::heard);
        NativeStandIn.forceOut(42, 3, "elsewhere");
        assertEquals("worker 42 3 elsewhere", next());
    }

    @Test
    public void statisticsReachTheMetricsApiWithTheSdkFigures() throws Exception {
        // The AB test value and report region are set before the channel is rebuilt. They are
        // reset in finally so later tests start from 0 and null.
        YYServiceCore.deInit();
        YYServiceCore.setABTest(3);
        YYServiceCore.setReportRegion("sg");
        try {
            channel = init(profile("127.0.0.1", null));
        } finally {
            YYServiceCore.setABTest(0);
            YYServiceCore.setReportRegion(null);
        }
        assertEquals("status 1", next());
        channel.setHiidoMetricsApi("gamesdk", new IChannelListener.IServiceHiidoMetricsStatisApi() {
            @Override
            public void reportReturnCode(int category, String subCategory, long returnCode, String extra) {
                heard("code", category, subCategory, returnCode, extra);
            }

            @Override
            public void reportCount(int category, String subCategory, String metricsName, long count) {
                heard("count", category, subCategory, metricsName, count);
            }

            @Override
            public void reportCount(int category, String subCategory, String metricsName, long count, int conditionClz) {
                heard("count", category, subCategory, metricsName, count, conditionClz);
            }

            @Override
            public void reportStatisticContentTemporary(String metricsName, Map<String, Integer> longProperties,
                                                        Map<String, Long> numberProperties, Map<String, String> stateProperties) {
                events.add(Arrays.asList(metricsName, longProperties, numberProperties, stateProperties));
            }
        });
        // mobile (0), connected (1); the change count and time are the process's so far
        String network = "nettype=0&netstate=1&netchg=";
        // Settings text expected at the end of each return-code line: AB test 3, region sg,
        // bindsaid 0 since nothing is bound yet, and the sdk type passed to setHiidoMetricsApi.
        String settings = "&abtest=3&region=sg&bindsaid=0&sdktype=gamesdk";
        NativeStandIn.report(56, 1, "net", "conn", 3L);
        assertEquals("main count 1 net conn 3", next());
        // Counts pass through unchanged. A return-code report gets the network and settings text
        // appended to its extra, after an & when extra is non-empty (x=1&...).
        NativeStandIn.report(57, 2, "bind", 200L, "x=1");
        String line = (String) next();
        assertTrue(line, line.startsWith("main code 2 bind 200 x=1&" + network) && line.endsWith(settings));
        NativeStandIn.report(58, 3, "rpc", "calls", 5L, 2);
        assertEquals("main count 3 rpc calls 5 2", next());
        // One report carrying a code and a count arrives as two callbacks, code first. With an
        // empty extra, the network text follows directly.
        NativeStandIn.report(59, 2, "bind", 401L, "", 3, "rpc", "fails", 1L, 4);
        line = (String) next();
        assertTrue(line, line.startsWith("main code 2 bind 401 " + network) && line.endsWith(settings));
        assertEquals("main count 3 rpc fails 1 4", next());
        // This count report must put nothing into events ahead of the content record, since the
        // next event is read as a List.
        NativeStandIn.report(60, 1, "net", "conn", 3L);
        // The app's maps reach the record with abtest 3 added to the integer map and region sg
        // added to the string map.
        NativeStandIn.report(55, "ev", 1, Collections.singletonMap("late", 9), Collections.singletonMap("n", 1), Collections.singletonMap("s", "t"));
        List<?> record = (List<?>) next();
        assertEquals("ev", record.get(0));
        assertEquals(9, ((Map<?, ?>) record.get(1)).get("late"));
        assertEquals(1, ((Map<?, ?>) record.get(1)).get("n"));
        assertEquals(3, ((Map<?, ?>) record.get(1)).get("abtest"));
        assertEquals("t", ((Map<?, ?>) record.get(3)).get("s"));
        assertEquals("sg", ((Map<?, ?>) record.get(3)).get("region"));

        // After a bind, advancing the clock 10 seconds yields an ystinit record. It holds uid and
        // said as ints, bindsaid as a long, and an sdkv entry.
        channel.bind(APP_ID, 2, said -> "42".getBytes(), callback());
        assertEquals(42, ((BindTask.ResponseParam) answer().response).uid);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        record = (List<?>) next();
        assertEquals("ystinit", record.get(0));
        assertEquals(42, ((Map<?, ?>) record.get(1)).get("uid"));
        assertEquals((int) APP_ID, ((Map<?, ?>) record.get(1)).get("said"));
        assertEquals(APP_ID, ((Map<?, ?>) record.get(2)).get("bindsaid"));
        assertTrue(((Map<?, ?>) record.get(3)).containsKey("sdkv"));
    }

    @Test
    public void packetErrorsReachTheReportApi() throws Exception {
        // Setting null right after does not remove the listener: the packet error is still heard,
        // on the worker.
        channel.setReportPktApi(this::heard);
        channel.setReportPktApi(null);
        NativeStandIn.packetError(7, "pkt".getBytes(), "body".getBytes());
        assertEquals("worker 7 pkt body", next());
    }
}
