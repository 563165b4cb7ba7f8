/*
 * Stand-in for the GSLB DNS SDK's service, which can't be had here (see README): it resolves
 * through the JDK's resolver.
 */
package com.yy.gslbsdk;

import android.content.Context;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One per process, created by the app before the SDK's init, or by initWithGSLB.
 */
public class HttpDnsService {
    private static HttpDnsService sService = null;

    private final ExecutorService mExecutor;
    private final Map<String, String[]> mCache = new ConcurrentHashMap<String, String[]>();

    private HttpDnsService(ExecutorService executor) {
        mExecutor = (executor != null) ? executor : Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "httpdns");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * @return null until created
     */
    public static synchronized HttpDnsService getService() {
        return sService;
    }

    /**
     * Creates the service once; later calls return it.
     *
     * @param executor runs the background lookups; null: a thread of its own
     */
    public static synchronized HttpDnsService getService(Context context, String appId, ExecutorService executor,
                                                         String devId, String countryCode) {
        if (sService == null) {
            sService = new HttpDnsService(executor);
        }
        return sService;
    }

    /**
     * A blocking lookup.
     *
     * @param cache true: the result is also kept for getIpsByHostAsync
     */
    public DnsResultInfo getIpsByHost(String host, boolean cache) {
        DnsResultInfo info = new DnsResultInfo();
        try {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            info.mIps = new String[addresses.length];
            for (int i = 0; i < addresses.length; i++) {
                info.mIps[i] = addresses[i].getHostAddress();
            }
        } catch (Exception e) {
            info.mIps = new String[0];
        }
        if (cache) {
            mCache.put(host, info.mIps);
        }
        return info;
    }

    /**
     * The cached result at once (empty when none), and a background lookup that refreshes it.
     */
    public DnsResultInfo getIpsByHostAsync(final String host) {
        DnsResultInfo info = new DnsResultInfo();
        info.mIps = mCache.getOrDefault(host, new String[0]);
        mExecutor.execute(() -> getIpsByHost(host, true));
        return info;
    }
}
