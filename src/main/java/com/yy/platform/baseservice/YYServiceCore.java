/*
 * Starts and stops a process-wide service channel built on native libraries, all through static
 * state. init loads the libraries, reads log and server settings from a profile factory, starts
 * the native library with the current network code and creates a Channel. When all of that
 * succeeds it also starts the connection and registers a NetworkMonitor for connectivity
 * broadcasts. When loading or native start fails it still returns a Channel, but one with no
 * native side and no connection. deInit undoes these steps in order and leaves a fallback Channel
 * for getInstance. The single YYServiceCore instance is the object handed to every native call.
 */
package com.yy.platform.baseservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.yy.gslbsdk.DnsResultInfo;
import com.yy.gslbsdk.HttpDnsService;
import com.yy.platform.baseservice.device.DeviceStore;
import com.yy.platform.baseservice.worker.WorkerThreads;
import com.yy.platform.baseservice.profile.DefaultServiceProfile;
import com.yy.platform.baseservice.profile.LogProfile;
import com.yy.platform.baseservice.profile.ServiceProfileFactory;
import com.yy.platform.baseservice.statis.StatisManager;
import com.yy.platform.baseservice.utils.LoadLibraryUtils;

public class YYServiceCore {
    public static String TAG = "YYSDK_S";

    private static HttpDnsService httpDnsService = null;
    private static DnsResultInfo dnsResult = null;
    /**
     * Non-null from the first init until deInit; init treats a non-null value as already
     * initialised and returns it unchanged.
     */
    private static Channel channel = null;
    /**
     * Assigned only by releaseChannel, so getInstance returns null before the first init and this
     * fallback after a deInit.
     */
    private static Channel fallbackChannel = null ;
    /**
     * -1 not initialised, 0 init running, 1 init finished, 2 deInit running; deInit refuses to run
     * while it is negative.
     */
    private static int initState = -1;
    /**
     * Set by init when the native side started, connection and network receiver with it.
     */
    private static boolean nativeStarted = false;

    private static Context context = null;
    private static ServiceProfileFactory profileFactory = null;
    private static Handler handler = null;
    /**
     * Writes to logcat until init replaces it with a custom logger from the profile; deInit does
     * not reset it.
     */
    private static LogProfile.ILog logger = new DefaultLogger();

    /**
     * Created eagerly, so its NetworkMonitor outlives deInit and is reused by a later init.
     */
    private static YYServiceCore instance = new YYServiceCore();
    private NetworkMonitor networkMonitor = null;


    private YYServiceCore() {
        networkMonitor = new NetworkMonitor();
    }

    /**
     * The gnustl_shared result is not checked; the first of the other two loads that fails makes
     * this return false, after logging to both logcat and the SDK log.
     */
    private static boolean loadLibraries(Context ctx) {
        LoadLibraryUtils.loadLibrary(ctx, "gnustl_shared");

        if (!LoadLibraryUtils.loadLibrary(ctx, "YYAccessTransSDK")) {
            Log.e(TAG, "load YYAccessTransSDK failed");
            log("load YYAccessTransSDK failed");
            return false;
        }

        if (!LoadLibraryUtils.loadLibrary(ctx, "yyservicesdk")) {
            Log.e(TAG, "load yyservicesdk failed");
            log("load yyservicesdk failed");
            return false;
        }

        return true;
    }

    private static native int initLibrary(Object core,
            byte[] appLabel,
            byte[] appVersion,
            byte[] sdkVersion,
            long appId,
            byte[] sdkKey,
            int networkType,
            byte[] logPath,
            boolean logcat,
            boolean useTrans,
            int abTest);

    /**
     * Same as initLibrary but without a log path; init uses it when the profile supplies its own
     * logger.
     */
    private static native int initLibraryLogger(Object core,
                                         byte[] appLabel,
                                         byte[] appVersion,
                                         byte[] sdkVersion,
                                         long appId,
                                         byte[] sdkKey,
                                         int networkType,
                                         boolean logcat,
                                         boolean useTrans,
                                         int abTest);

    /**
     * A false result makes deInit return -1 without tearing anything down.
     */
    private static native boolean initEnd(Object core);
    private static native int deInitLibrary(Object core);
    protected static native long increaseId();



    /**
     * Read only inside init, so this and abTest take effect only when set before init; abTest also
     * goes to StatisManager.
     */
    private static boolean useTrans = true;
    private static int abTest = 0;

    public static synchronized void setUseTrans(boolean useTransFlag) {
        useTrans = useTransFlag;
    }

    public static synchronized void setABTest(int ab) {
        abTest = ab;
    }

    /**
     * A null region is stored as an empty string, so StatisManager never receives null.
     */
    private static String reportRegion = "";
    public static synchronized void setReportRegion(String region) {
        reportRegion = region;
        if (null == reportRegion) {
            reportRegion = "";
        }

    }


    public static synchronized IChannel init(Context ctx,
                                             long appId,
                                             String appKey,
                                             ServiceProfileFactory profile,
                                             IChannelListener.IChannelStatusNotify statusNotify)
    {
        /// init once
        if (channel == null) {
            // Marks init as running; deInit checks this state.
            initState = 0;
            context = ctx;
            instance.networkMonitor.setContext(context);

            // The worker thread must be running before its handler is read, because every Channel
            // created here is given that handler.
            WorkerThreads.start();
            handler = WorkerThreads.getHandler();

            DeviceStore.INSTANCE.init(context, appId);
            StatisManager.getInstance().init(abTest, reportRegion, instance.networkMonitor);

            // Starts an async lookup of the aplbs host early, so a later dnsResolve can answer
            // from this result.
            httpDnsService = HttpDnsService.getService();
            resolveAplbsHost();

            // logger
            if (profile == null) {
                profileFactory = new DefaultServiceProfile(context);
            } else {
                profileFactory = profile;
            }

            // Example: a profile with a logger gives 1 and ignores any path; no logger but path
            // "/x" gives 2 with "/x"; no profile, or an empty path, keeps 3 and uses the files
            // directory plus the default suffix.
            int logType = 3; //1: outer logger; 2: outer logPath; 3: default logPath
            String logPathStr = "";
            LogProfile.ILog customLogger = null;
            boolean openLogCat = false;
            String aplbsHost = "";
            int aplbsPort = 0;

            if (profileFactory.logProfile() != null) {

                if (profileFactory.logProfile().getLog() != null) {
                    logType = 1;
                    customLogger = profileFactory.logProfile().getLog();
                } else {
                    if (profileFactory.logProfile().logPath() != null && !profileFactory.logProfile().logPath().isEmpty()) {
                        logType = 2;
                        logPathStr = profileFactory.logProfile().logPath();
                    }
                }

                openLogCat = profileFactory.logProfile().isLogCat();
            }

            if (3 == logType) {
                //default log path: fstorage
                logPathStr = context.getFilesDir().getAbsolutePath() + DefaultServiceProfile.logPathSuffix;
            }

            // With no channel profile the host stays "" and the port 0.
            if (profileFactory.channelProfile() != null && profileFactory.channelProfile().ipAddress() != null) {
                aplbsHost = profileFactory.channelProfile().ipAddress();
            }

            if (profileFactory.channelProfile() != null) {
                aplbsPort = profileFactory.channelProfile().ipPort();
            }

            if (customLogger != null) {
                logger = customLogger;
            }

            // Strings go to native code as bytes in the platform default charset; a null appKey is
            // sent as an empty array.
            byte[] appLabel = getAppLabel(context).getBytes();
            byte[] appVersion = getAppVersion(context).getBytes();
            byte[] sdkVer = version().getBytes();
            byte[] appKeyStr = null;
            if (appKey == null) {
                appKeyStr = "".getBytes();
            } else {
                appKeyStr = appKey.getBytes();
            }

            boolean loadSuc = loadLibraries(ctx);

            // Without the libraries the Channel is built without native backing and with network
            // code 0; customLogger is null here unless the profile supplied one.
            if (!loadSuc) {
                channel = createChannel(appId, 0, customLogger, false);
            } else {
                try {
                    // networkType starts at -100, and only this first call refreshes it; without
                    // it toNetworkCode would always give 0. Example: on Wi-Fi the code is 1, on
                    // mobile 2, otherwise 0.
                    instance.networkMonitor.getNetworkType();//检测一次网络模式
                    int networkCode = instance.networkMonitor.toNetworkCode();
                    if (customLogger != null) {
                        initLibraryLogger(instance, appLabel, appVersion, sdkVer, appId, appKeyStr, networkCode, openLogCat, useTrans, abTest);
                    } else {
                        initLibrary(instance, appLabel, appVersion, sdkVer, appId, appKeyStr, networkCode, logPathStr.getBytes(), openLogCat, useTrans, abTest);
                    }
                    channel = createChannel(appId, networkCode, logger, true);
                } catch (Throwable e) {
                    loadSuc = false;
                    Log.e(TAG, "init yyservicesdk failed");
                    log("init yyservicesdk failed");
                    channel = createChannel(appId, 0, logger, false);
                }
            }

            // Runs on every path, so reporting is set up even for a fallback Channel.
            channel.initReport(appId, new String(appLabel), new String(appVersion), new String(sdkVer));

            if (loadSuc) {
                channel.startConnect(aplbsHost, aplbsPort, statusNotify);
                instance.networkMonitor.register();
            }

            // Lets deInit know whether there is native state and a registered receiver to undo.
            nativeStarted = loadSuc;
            initState = 1;
        }
        return channel;
    }

    /**
     * init calls the no-argument HttpDnsService.getService and uses its result, so this first
     * creates the service under the "servicesdk" name when none exists yet.
     */
    public static synchronized IChannel initWithGSLB(Context ctx,
                                                    long appId,
                                                    String appKey,
                                                    ServiceProfileFactory profile,
                                                    IChannelListener.IChannelStatusNotify statusNotify)
    {
        if(channel == null) {
            if (HttpDnsService.getService() == null) {
                HttpDnsService.getService(ctx, "servicesdk", null, "", "");
            }

            return init(ctx, appId, appKey, profile, statusNotify);
        }
        return channel;
    }

    public static synchronized int deInit() {
        // Short-circuit: initEnd is called only once init has set initState to 0 or higher and
        // started the native side.
        if (initState < 0 || (nativeStarted && initEnd(instance) == false)) {
            return -1;
        }

        // Marks teardown as running until the final reset.
        initState = 2;
        // Native teardown and the network receiver's removal run before the Java channel is
        // released and the worker thread is stopped.
        if (nativeStarted) {
            deInitLibrary(instance);
            context.unregisterReceiver(instance.networkMonitor);
            nativeStarted = false;
        }
        // Swaps in a fallback Channel so getInstance keeps returning a usable object after deInit.
        releaseChannel();
        StatisManager.getInstance().release();
        WorkerThreads.stop();
        // Back to -1 with channel now null, so a later init runs its full setup again.
        initState = -1;
        return 0;
    }

    /**
     * Any failure, such as a missing label resource, gives an empty string instead of an
     * exception.
     */
    private static String getAppLabel(Context ctx) {
        try {
            ApplicationInfo ai = ctx.getApplicationInfo();
            String name = ctx.getResources().getString(ai.labelRes);
            if (name != null) {
                return name;
            }
        } catch (Throwable e) {
        }

        return "";
    }

    private static String getAppVersion(Context ctx) {
        try {
            PackageInfo i = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            if (i.versionName != null) {
                return i.versionName;
            }
        } catch (Throwable e) {
        }

        return "";
    }

    /**
     * Also sent to the native library as the SDK version bytes.
     */
    public static String version() {
        return "2.8.26";
    }

    /**
     * 获取HDID
     * @return byte[]
     */
    public byte[] hdid() {
        // Any failure is logged and gives an empty array, never null.
        try {
            return DeviceStore.INSTANCE.getHdid().getBytes();
        } catch (Throwable ex) {
            log("ex:" + ex.getMessage());
        }
        return "".getBytes();
    }

    private static void resolveAplbsHost() {
        dnsResult = httpDnsService.getIpsByHostAsync("aplbs.service.example");
    }

    /**
     * Uses the IPs from the last async lookup when it has any; otherwise it does a blocking lookup
     * of hostName and returns an empty array if that finds nothing. Either way it then starts a
     * new async lookup for hostName, and the next call answers from that result.
     */
    public String[] dnsResolve(byte[] hostName) {
        String[] ips = new String[0];
        if (dnsResult==null || dnsResult.mIps==null || dnsResult.mIps.length==0) {
            DnsResultInfo dnsInfo = httpDnsService.getIpsByHost(new String(hostName), true);
            if (dnsInfo!=null && dnsInfo.mIps!=null) {
                ips = dnsInfo.mIps;
            }
        } else {
            ips = dnsResult.mIps;
        }
        dnsResult  = httpDnsService.getIpsByHostAsync(new String(hostName));

        return ips;
    }

    public String[] dnsStoreLoad() {
        return DeviceStore.INSTANCE.loadDnsStore();
    }

    public int dnsStoreFlush(String[] ips) {
        return DeviceStore.INSTANCE.flushDnsStore(ips);
    }

    /**
     * Posts to the worker thread, so output leaves the caller's thread and keeps post order;
     * logger is read when the task runs, and a throwing logger is reported to logcat.
     */
    public static void log(final String format) {
        WorkerThreads.post(new Runnable() {
            @Override
            public void run() {
                try {
                    logger.outputLog(format);
                } catch (Throwable e) {
                    Log.e(TAG,"ex:"+e.getLocalizedMessage());
                }
            }
        });
    }

    public void nativeLog(byte[] slog) {
        log(new String(slog));
    }

    /**
     * Null before the first init; after deInit it is the fallback channel.
     */
    public static synchronized IChannel getInstance() {
        if (channel == null) {
            return fallbackChannel;
        }
        return channel;
    }

    private static native int newChannel(Channel channel, int nType);

    /**
     * Only a channel with isForce set is also registered with the native side through newChannel.
     */
    private static Channel createChannel(long appId, int networkCode, LogProfile.ILog logger, boolean isForce) {
        Channel channel = new Channel(handler, logger, isForce);
        if (isForce) {
            newChannel(channel, networkCode);
        }
        return channel;
    }

    /**
     * Returns -1 when there is no channel; otherwise it releases it and installs a fallback that
     * uses the current logger.
     */
    private static int releaseChannel() {
        if (channel == null) {
            return -1;
        }
        channel.release();
        channel = null;
        fallbackChannel = new Channel(handler,logger);
        return 0;
    }

    private static class DefaultLogger implements LogProfile.ILog {
        @Override
        public void outputLog(String content) {
            Log.i(TAG, content);
        }
    }

    /**
     * networkType -100 means never checked and -1 means checked with no connected network; other
     * values are ConnectivityManager types.
     */
    public static class NetworkMonitor extends BroadcastReceiver {

        private int networkType = -100;
        private long lastChangeTime = 0;
        private int changeCount = 0;
        private int networkState = -100;
        private Context context = null;

        public void setContext(Context ctx){
            context = ctx;
        }

        /**
         * Checks the network on the first call only; later calls return the cached type, which
         * onReceive keeps up to date.
         */
        public int getNetworkType(){
            if(networkType==-100){
                log("init to check Network");
                refreshNetworkState(context);
            }
            return networkType;
        }

        /**
         * Reads the active network without changing networkType, only networkState; when no
         * network info is available or the check throws, it returns the last known type and sets
         * networkState to -1.
         */
        public int detectNetworkType(){
            int ret = networkType;
            try {
                ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    NetworkInfo info = cm.getActiveNetworkInfo();
                    if (info!=null && info.getState()!=null) {
                        networkState = info.getState().ordinal();
                        ret = info.getType();

                        if (ret!=networkType) {
                            log("Network state type changed,previous status:" + networkType + ",now status:" + ret);
                        }

                        return ret;
                    }
                }
            } catch (Throwable ex1) {
                log("Network state ex:" + ex1.getMessage());
            }

            networkState = -1;
            log("Network state is invalidate,last type:" + ret);
            return ret;
        }

        public int getNetworkState() {
            return networkState;
        }

        public long getLastChangeTime(){
            return lastChangeTime;
        }

        public int getChangeCount(){
            return changeCount;
        }

        /**
         * Maps the cached type to the code native code expects: Wi-Fi 1, mobile 2, anything else,
         * including -1 and -100, gives 0.
         */
        private int toNetworkCode() {
            if (networkType == ConnectivityManager.TYPE_WIFI) {
                return 1;
            } else if(networkType == ConnectivityManager.TYPE_MOBILE) {
                return 2;
            }
            return 0;
        }

        /**
         * Changes networkType only when the active network is CONNECTED; any other state, such as
         * CONNECTING, a missing network or an exception, sets both type and state to -1.
         */
        private void refreshNetworkState(Context context) {
            try {
                ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    NetworkInfo info = cm.getActiveNetworkInfo();
                    if (info!=null && info.getState()!=null) {
                        NetworkInfo.State state = info.getState();
                        networkState = state.ordinal();
                        log("Network value is " + info.getType() + ",state=" + state);

                        if (state == NetworkInfo.State.CONNECTED){

                            if (networkType == info.getType()) {
                                log("Network type not changed:"+networkType);
                                return;
                            }

                            if (info.getType()==ConnectivityManager.TYPE_WIFI) {
                                log("Network is TYPE_WIFI");
                                networkType = ConnectivityManager.TYPE_WIFI;
                            } else if(info.getType()==ConnectivityManager.TYPE_MOBILE) {
                                log("Network is TYPE_MOBILE");
                                networkType = ConnectivityManager.TYPE_MOBILE;
                            } else {
                                networkType = info.getType();
                                log("Network is :"+networkType);
                            }
                            return;
                        }
                    }
                }
            } catch (Throwable ex1) {
                log("Network ex:" + ex1.getMessage());
            }
            networkState = -1;
            networkType = -1;
            log("Network is invalidate");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            log("receive Network broadcast");
            notifyIfChanged();
        }

        /**
         * Compares the type before and after a refresh; on a change it bumps the counter, records
         * the time in seconds and tells the channel: Wi-Fi gives 1, any other type of 0 or more
         * gives 2, and -1 gives 0. Example: moving from Wi-Fi (1) to mobile (0) gives a change and
         * onNetworkChange(2).
         */
        private void notifyIfChanged(){

            int previousType = networkType;
            refreshNetworkState(context);

            try{
                if (previousType!=networkType){
                    changeCount++;
                    lastChangeTime = System.currentTimeMillis()/1000;
                    log("Network type changed,previous status:" + previousType);
                    if(channel!=null){
                        if(networkType == ConnectivityManager.TYPE_WIFI){
                            channel.onNetworkChange(1);
                        } else if(networkType >= 0){
                            channel.onNetworkChange(2);
                        } else {
                            channel.onNetworkChange(0);
                        }
                    }
                }
            } catch (Throwable ex) {
                log("Network checkNotifyNetworkChange ex:"+ex.getMessage());
            }
        }

        /**
         * Registered by init after a successful native start; deInit unregisters it.
         */
        protected void register(){
            IntentFilter intentFilter = new IntentFilter();
            // The system's connectivity-change broadcast action, which drives onReceive.
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            context.registerReceiver(this, intentFilter);
        }
    }
}
