package com.yy.platform.baseservice.statis;

import com.yy.platform.baseservice.IChannelListener;
import com.yy.platform.baseservice.YYServiceCore;
import com.yy.platform.baseservice.device.DeviceStore;
import com.yy.platform.baseservice.packet.StatisDetailPacket;
import com.yy.platform.baseservice.packet.StatisFlushPacket;
import com.yy.platform.baseservice.packet.StatisInitPacket;
import com.yy.platform.baseservice.packet.StatisInitBody;
import com.yy.platform.baseservice.packet.StatisSummaryPacket;

import java.util.HashMap;
import java.util.Map;

/**
 * Forwards the statistics of the SDK to the app's metrics api, adding what the SDK knows of the
 * network, the user and its settings. Nothing is sent while no api is set.
 */
public class StatisManager {
    /**
     * Eager singleton. Every method locks it, so reports from any thread see one consistent api,
     * user and settings.
     */
    private static final StatisManager sInstance = new StatisManager();

    private int mAbTest = 0;
    private String mRegion = "";
    /**
     * Null until init. Record and detail reports read it once an api is set, so init must come
     * before setMetricsApi.
     */
    private YYServiceCore.NetworkMonitor mMonitor = null;
    private long mSaid = 0;
    private long mUid = 0;
    private IChannelListener.IServiceHiidoMetricsStatisApi mApi = null;

    public static StatisManager getInstance() {
        return sInstance;
    }

    public synchronized void init(int abTest, String region, YYServiceCore.NetworkMonitor monitor) {
        mAbTest = abTest;
        // Kept as given. A null region goes into records as null and into a detail's extra as
        // "null".
        mRegion = region;
        mMonitor = monitor;
    }

    /**
     * Forgets the api and the user.
     */
    public synchronized void release() {
        // Nothing is sent again until setMetricsApi. The settings from init stay.
        mApi = null;
        mSaid = 0;
        mUid = 0;
    }

    public synchronized void setSaid(long said) {
        mSaid = said;
    }

    /**
     * Set by a bind that succeeded.
     */
    public synchronized void setUid(long uid) {
        mUid = uid;
    }

    /**
     * The uid the last bind answered, narrowed to int for the reports.
     */
    public synchronized int getUid() {
        // The cast keeps the low 32 bits: a uid of 4294967297 (2^32+1) reads as 1.
        return (int) mUid;
    }

    public synchronized void setMetricsApi(IChannelListener.IServiceHiidoMetricsStatisApi api) {
        mApi = api;
    }

    /**
     * One record for each item, its int values with the network figures, its strings with the
     * region and the sdk type.
     */
    public synchronized void report(StatisInitPacket packet) {
        if (mApi == null) {
            return;
        }
        for (StatisInitBody.StatisInitItem item : packet.items) {
            // A copy, so the packet's maps stay as they are. Delayed values override int values of
            // the same key, and the SDK's figures override both.
            Map<String, Integer> ints = new HashMap<String, Integer>(item.intValues);
            ints.putAll(item.delayedValues);
            ints.put("nettype", mMonitor.detectNetworkType());
            ints.put("netstate", mMonitor.getNetworkState());
            ints.put("netchg", mMonitor.getChangeCount());
            ints.put("abtest", mAbTest);
            // Values that need 64 bits go in their own map rather than being narrowed to int.
            Map<String, Long> numbers = new HashMap<String, Long>();
            numbers.put("netchgtime", mMonitor.getLastChangeTime());
            numbers.put("bindsaid", mSaid);
            // region and sdktype override any of the item's strings with the same key.
            Map<String, String> strings = new HashMap<String, String>(item.stringValues);
            strings.put("region", mRegion);
            strings.put("sdktype", DeviceStore.INSTANCE.getSdkType());
            // One call per item, so a packet with no items sends nothing.
            mApi.reportStatisticContentTemporary(packet.name, ints, numbers, strings);
        }
    }

    public synchronized void report(StatisFlushPacket packet) {
        if (mApi != null) {
            mApi.reportCount(packet.category, packet.subCategory, packet.metricsName, packet.count);
        }
    }

    /**
     * The extra gets the same figures, as key=value pairs joined by '&'.
     */
    public synchronized void report(StatisDetailPacket packet) {
        if (mApi == null) {
            return;
        }
        // Read now, at report time, e.g. extra "k=v" becomes "k=v&nettype=…&sdktype=…".
        String figures = "nettype=" + mMonitor.detectNetworkType() + "&netstate=" + mMonitor.getNetworkState()
                + "&netchg=" + mMonitor.getChangeCount() + "&netchgtime=" + mMonitor.getLastChangeTime()
                + "&abtest=" + mAbTest + "&region=" + mRegion + "&bindsaid=" + mSaid
                + "&sdktype=" + DeviceStore.INSTANCE.getSdkType();
        // A null or empty extra gets no leading '&'.
        String extra = (packet.extra == null || packet.extra.isEmpty()) ? figures : packet.extra + "&" + figures;
        mApi.reportReturnCode(packet.category, packet.subCategory, packet.returnCode, extra);
    }

    public synchronized void report(StatisSummaryPacket packet) {
        if (mApi != null) {
            // The same as a counter, with conditionClz passed as an added argument.
            mApi.reportCount(packet.category, packet.subCategory, packet.metricsName, packet.count, packet.conditionClz);
        }
    }
}
