/*
 * Stand-in for the SDK's native libraries and the service at their other end, which can't be
 * had here (see README). stubs/native/yyservicesdk.c hands each native method of YYServiceCore
 * and Channel to the static method of the same name here, a Channel method's with the channel
 * first. It calls back what the real libraries would, and answers each request from what it
 * carries. Tests and the example push what the service would push through the public static
 * methods at the end.
 */
package com.yy.servicesdk;

import com.yy.platform.baseservice.task.AbstractTask;
import com.yy.platform.baseservice.task.RequestDefaultArgs;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NativeStandIn {
    /**
     * The access host resolved when the profile names no address.
     */
    public static final String DEFAULT_HOST = "aplbs.service.example";
    /**
     * The service's result code for a token that names no user.
     */
    public static final int RES_BAD_TOKEN = 401;

    /**
     * What the native side keeps of one channel.
     */
    private static class Link {
        int instId;
        String address = "";
        boolean connected = false;
        long said = 0;
        long uid = 0;
        final Set<Object> groups = new HashSet<Object>();
        final Map<String, String> routeArgs = new HashMap<String, String>();
        final Map<String, String> headers = new HashMap<String, String>();
    }

    private static Object sCore = null;
    private static long sAppId = 0;
    private static boolean sUseTrans = false;
    private static long sLastId = 0;
    private static int sCookie = 0;
    private static final Map<Object, Link> sLinks = new LinkedHashMap<Object, Link>();

    private NativeStandIn() {
    }

    // ---- YYServiceCore

    public static synchronized int initLibrary(Object core, byte[] appLabel, byte[] appVersion, byte[] sdkVersion,
                                               long appId, byte[] sdkKey, int networkType, byte[] logPath,
                                               boolean logcat, boolean useTrans, int abTest) {
        return start(core, appId, useTrans, "log " + new String(logPath, StandardCharsets.UTF_8));
    }

    public static synchronized int initLibraryLogger(Object core, byte[] appLabel, byte[] appVersion, byte[] sdkVersion,
                                                     long appId, byte[] sdkKey, int networkType,
                                                     boolean logcat, boolean useTrans, int abTest) {
        return start(core, appId, useTrans, "log to the app's logger");
    }

    public static synchronized boolean initEnd(Object core) {
        return sCore != null && sCore == core;
    }

    public static synchronized int deInitLibrary(Object core) {
        log("deinit");
        sCore = null;
        sLinks.clear();
        return 0;
    }

    public static synchronized long increaseId() {
        return ++sLastId;
    }

    public static synchronized int newChannel(Object channel, int networkType) {
        Link link = new Link();
        link.instId = (int) increaseId();
        sLinks.put(channel, link);
        return 0;
    }

    // ---- Channel

    public static synchronized int instId(Object channel) {
        return sLinks.get(channel).instId;
    }

    /**
     * An empty address means the default host, else the addresses last stored.
     */
    public static synchronized int connect(Object channel, byte[] address, int port) {
        Link link = sLinks.get(channel);
        link.address = new String(address, StandardCharsets.UTF_8);
        if (link.address.isEmpty()) {
            String[] ips = (String[]) call(sCore, "dnsResolve", (Object) DEFAULT_HOST.getBytes(StandardCharsets.UTF_8));
            if (ips.length == 0) {
                ips = (String[]) call(sCore, "dnsStoreLoad");
            }
            link.address = (ips.length == 0) ? "" : ips[0];
        }
        log("connect " + link.address + ":" + port);
        return reconnect(channel, link);
    }

    public static synchronized int close(Object channel) {
        sLinks.get(channel).connected = false;
        status(channel, 0);
        return 0;
    }

    public static synchronized int setDefaultArgs(Object channel, byte[] args) {
        ByteBuffer in = wrap(args);
        in.getInt();
        // context, service and function name: the defaults go with every call
        str(in);
        str(in);
        str(in);
        int type = in.getInt();
        Link link = sLinks.get(channel);
        (type == RequestDefaultArgs.TYPE_HEADERS ? link.headers : link.routeArgs).putAll(map(in));
        return 0;
    }

    /**
     * Answers at once through onResponseSuccess or onResponseFail; non-zero when not connected.
     */
    public static synchronized int request(Object channel, byte[] args) {
        Link link = sLinks.get(channel);
        if (!link.connected) {
            return -1;
        }
        ByteBuffer in = wrap(args);
        int kind = in.getInt();
        int seq = in.getInt();
        int resCode = 0;
        List<Object> answer = new ArrayList<Object>();
        switch (kind) {
            case AbstractTask.KIND_BIND: {
                long said = in.getLong();
                // the bind's own seq id, the same as the task's
                in.getInt();
                long uid = uidOf(bytes(in));
                if (uid == 0) {
                    resCode = RES_BAD_TOKEN;
                } else {
                    link.said = said;
                    link.uid = uid;
                }
                answer.add(uid);
                break;
            }
            case AbstractTask.KIND_UNBIND:
                link.uid = 0;
                break;
            case AbstractTask.KIND_BROAD_SUB:
            case AbstractTask.KIND_BROAD_SUB_V2: {
                str(in);
                boolean subscribe = in.getInt() == 1;
                int count = in.getInt();
                answer.add(count);
                for (int i = 0; i < count; i++) {
                    long type = in.getLong();
                    Object id = (kind == AbstractTask.KIND_BROAD_SUB) ? (Object) in.getLong() : str(in);
                    answer.add(type);
                    answer.add(id);
                    if (subscribe) {
                        link.groups.add(id);
                    } else {
                        link.groups.remove(id);
                    }
                }
                break;
            }
            case AbstractTask.KIND_RPC: {
                for (int i = 0; i < 4; i++) {
                    answer.add(str(in));
                }
                answer.add(bytes(in));
                Map<String, String> headers = new HashMap<String, String>(link.routeArgs);
                headers.putAll(link.headers);
                headers.putAll(map(in));
                answer.add(headers);
                break;
            }
            default:
                return -1;
        }
        answer.add(0, resCode);
        call(channel, resCode == 0 ? "onResponseSuccess" : "onResponseFail", seq, ++sCookie, encode(answer.toArray()));
        return 0;
    }

    /**
     * 0: the network is lost. 1 (wifi) or 2 (mobile) after a loss: connects again, and binds the
     * bound user again with the channel's token.
     */
    public static synchronized int networkChange(Object channel, int type) {
        Link link = sLinks.get(channel);
        log("network " + type);
        if (type == 0) {
            link.connected = false;
            status(channel, 0);
        } else if (!link.connected && reconnect(channel, link) == 0 && link.uid != 0) {
            link.uid = uidOf((byte[]) call(channel, "requestToken", link.said));
        }
        return 0;
    }

    public static synchronized int getNetOptimize(Object channel) {
        return sUseTrans ? 1 : 0;
    }

    // ---- what the service pushes

    /**
     * A unicast to every connected channel.
     */
    public static synchronized void unicast(long srcUid, String srcRegion, String channelName, String msgName, byte[] content) {
        push(null, "onUnicastNotify", sAppId, encode(srcUid, srcRegion, channelName, msgName, content));
    }

    /**
     * A broadcast to the channels subscribed to the numeric group id.
     */
    public static synchronized void broadcast(long senderUid, long groupId, long sendSource, String uri, String region,
                                              String channelName, byte[] content) {
        push(groupId, "onBroadCastNotify", sAppId, encode(senderUid, groupId, sendSource, uri, region, channelName, content));
    }

    /**
     * A broadcast to the channels subscribed to the string group id.
     */
    public static synchronized void broadcastToStrGroup(long senderUid, String groupId, String sendSource, String region,
                                                        String channelName, String uri, byte[] content) {
        push(groupId, "onBroadCastV2Notify", sAppId, encode(senderUid, groupId, sendSource, region, channelName, uri, content));
    }

    /**
     * Puts the user out of the channels it is bound to.
     */
    public static synchronized void forceOut(long uid, int reasonType, String reason) {
        for (Map.Entry<Object, Link> entry : sLinks.entrySet()) {
            if (entry.getValue().connected && uid != 0 && entry.getValue().uid == uid) {
                entry.getValue().uid = 0;
                call(entry.getKey(), "onForceOutNotify", sAppId, encode(uid, reasonType, reason));
            }
        }
    }

    /**
     * A statistics packet of the given type (55 to 59), its fields given in the order they are
     * packed: Integer, Long, String, byte[] or a Map of String to String or Integer.
     */
    public static synchronized void report(long type, Object... fields) {
        push(null, "onReport", type, encode(fields));
    }

    /**
     * A packet that could not be handled, with the data it came with.
     */
    public static synchronized void packetError(int code, byte[] pkt, byte[] body) {
        push(null, "onReportPktErr", code, pkt, body);
    }

    // ---- helpers

    private static int start(Object core, long appId, boolean useTrans, String logTo) {
        sCore = core;
        sAppId = appId;
        sUseTrans = useTrans;
        log("init appId " + appId + ", hdid " + new String((byte[]) call(core, "hdid"), StandardCharsets.UTF_8) + ", " + logTo);
        return 0;
    }

    /**
     * Connected when there is an address: stores it, reports status 1 and syncs the time from the
     * service's clock; else reports status 0.
     */
    private static int reconnect(Object channel, Link link) {
        link.connected = !link.address.isEmpty();
        if (!link.connected) {
            status(channel, 0);
            return -1;
        }
        call(sCore, "dnsStoreFlush", (Object) new String[]{link.address});
        status(channel, 1);
        long serverTime = System.currentTimeMillis();
        call(channel, "onSyncServerTime", serverTime);
        call(channel, "onSyncAlignedTimeDiff", serverTime - System.currentTimeMillis());
        return 0;
    }

    private static void status(Object channel, int status) {
        call(channel, "onChannelStatus", status);
    }

    /**
     * The uid a token names as a decimal number, 0 when none.
     */
    private static long uidOf(byte[] token) {
        try {
            return Math.max(0, Long.parseLong(new String(token, StandardCharsets.UTF_8)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void log(String text) {
        call(sCore, "nativeLog", (Object) text.getBytes(StandardCharsets.UTF_8));
    }

    private static void push(Object group, String method, Object... args) {
        for (Map.Entry<Object, Link> entry : sLinks.entrySet()) {
            if (entry.getValue().connected && (group == null || entry.getValue().groups.contains(group))) {
                call(entry.getKey(), method, args);
            }
        }
    }

    /**
     * Calls a method of the core or a channel, private ones too, as JNI would.
     */
    private static Object call(Object target, String name, Object... args) {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                try {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + name);
    }

    private static ByteBuffer wrap(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] bytes(ByteBuffer in) {
        byte[] data = new byte[in.getInt()];
        in.get(data);
        return data;
    }

    private static String str(ByteBuffer in) {
        return new String(bytes(in), StandardCharsets.UTF_8);
    }

    private static Map<String, String> map(ByteBuffer in) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = in.getInt(); i > 0; i--) {
            map.put(str(in), str(in));
        }
        return map;
    }

    private static byte[] encode(Object... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object field : fields) {
            write(out, field);
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, Object field) {
        if (field instanceof Integer) {
            out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((Integer) field).array());
        } else if (field instanceof Long) {
            out.writeBytes(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong((Long) field).array());
        } else if (field instanceof String) {
            write(out, ((String) field).getBytes(StandardCharsets.UTF_8));
        } else if (field instanceof byte[]) {
            write(out, ((byte[]) field).length);
            out.writeBytes((byte[]) field);
        } else if (field instanceof Map) {
            write(out, ((Map<?, ?>) field).size());
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) field).entrySet()) {
                write(out, entry.getKey());
                write(out, entry.getValue());
            }
        } else {
            throw new IllegalArgumentException("can't pack " + field);
        }
    }
}
