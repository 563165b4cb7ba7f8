/*
 * Connects Java callers to a native connection layer through a set of native methods. Outgoing
 * calls such as rpcCall, bind, unBind and the subscribe methods each draw a sequence number, store
 * a task under it in mRequests, marshal the task and pass it to request. The private on* methods
 * are the entry points for results and pushes, and nothing inside this class calls them. Responses
 * are matched back to their task by that sequence number, while pushes are fanned out to listener
 * lists on the main handler and to listener maps on each listener's own handler. Server time
 * offsets live in fields guarded by mServerTimeLock. Every guarded method needs mInitSuccess to be
 * true, and within this class only the three-argument constructor can set it.
 */
package com.yy.platform.baseservice;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.yy.platform.baseservice.packet.BroadCastPacket;
import com.yy.platform.baseservice.packet.BroadCastV2Packet;
import com.yy.platform.baseservice.packet.ForceOutPacket;
import com.yy.platform.baseservice.packet.StatisDetailPacket;
import com.yy.platform.baseservice.packet.StatisFlushPacket;
import com.yy.platform.baseservice.packet.StatisInitBody;
import com.yy.platform.baseservice.packet.StatisInitPacket;
import com.yy.platform.baseservice.packet.StatisPairPacket;
import com.yy.platform.baseservice.packet.StatisSummaryPacket;
import com.yy.platform.baseservice.packet.UnicastPacket;
import com.yy.platform.baseservice.device.DeviceStore;
import com.yy.platform.baseservice.profile.LogProfile;
import com.yy.platform.baseservice.statis.StatisManager;
import com.yy.platform.baseservice.task.AbstractTask;
import com.yy.platform.baseservice.task.BindTask;
import com.yy.platform.baseservice.task.BroadSubOrUnSubTask;
import com.yy.platform.baseservice.task.BroadSubOrUnSubTaskV2;
import com.yy.platform.baseservice.task.RPCTask;
import com.yy.platform.baseservice.task.RequestDefaultArgs;
import com.yy.platform.baseservice.task.UnBindTask;
import com.yy.platform.baseservice.utils.UserGroupType;
import com.yy.platform.baseservice.utils.UserGroupTypeString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 连接通道
 */
public class Channel implements IChannel {
    /**
     * token提供器,可动态设置
     */
    private IChannelListener.ITokenProvider mProvider = null;
    /**
     * 状态通知器
     */
    private IChannelListener.IChannelStatusNotify mListener = null;
    /**
     * 强制下线通知器
     */
    private IChannelListener.IForceUnBindNotify mAuthNotify = null;
    /**
     * 广播通知器
     */
    private List<IChannelListener.IServiceBroadcastNotify> mBroadcastListeners
            = new CopyOnWriteArrayList<IChannelListener.IServiceBroadcastNotify>();

    /**
     * str广播通知器
     */
    private List<IChannelListener.IServiceStrGroupBroadcastNotify> mStrGroupBroadcastListeners
            = new CopyOnWriteArrayList<IChannelListener.IServiceStrGroupBroadcastNotify>();

    /**
     * 单播通知器
     */
    private List<IChannelListener.IServiceUnicastNotify> mUnicastListeners
            = new CopyOnWriteArrayList<IChannelListener.IServiceUnicastNotify>();

    /**
     * 请求构造器，用于rpc请求保持组包器
     */
    private Map<Integer, AbstractTask> mRequests = null;

    /**
     * 其他状态监控器
     */
    private Map<IChannelListener.IChannelStatusNotify, Handler> mOtherListener = null;

    /**
     * 其他数字组广播监控器
     */
    private Map<IChannelListener.IServiceBroadcastNotify, Handler> mOtherBroadListener = null;

    /**
     * 其他字符串组广播监控器
     */
    private Map<IChannelListener.IServiceStrGroupBroadcastNotify, Handler> mOtherStrBroadListener = null;

    /**
     * 其他单播监控器
     */
    private Map<IChannelListener.IServiceUnicastNotify, Handler> mOtherUniListener = null;

    /**
     * 实例Id
     */
    private int mId = -1;

    /**
     * 日志打印器，对外提供，目前返回字符串
     */
    private LogProfile.ILog mLogger = null;

    /**
     * 主线程handler
     */
    private Handler mMainHandler = null;

    /**
     * 服务器时间与本地时间的差值
     */
    private long mServerPongTimeDiff = 0;

    /**
     * 最后一次ping返回的时间戳
     */
    private long mServerPongTimeStamp = 0;

    /**
     * Offset in milliseconds that getAlignmentServerTS adds to the local clock. It is written only
     * by onSyncAlignedTimeDiff, under mServerTimeLock.
     */
    private long mAlignServerTimeDiff = 0l;
    /**
     * Stays false until the first onSyncAlignedTimeDiff, and nothing in this class sets it back to
     * false. While it is false, getAlignmentServerTS returns 0 instead of applying the offset.
     */
    private boolean mIsAlignment = false;
    /**
     * Guards the server time fields above.
     */
    private final Object mServerTimeLock = new Object();

    /**
     * 用于缓存上报基础信息，目前用于发统计初始化时使用
     */
    private StatisInitPacket mStatisInit = null;

    /**
     * 用于上报ipc包异常时做报警
     */
    IChannelListener.IReportPktApi mReportPktApi;

    /**
     * 是否初始化成功
     */
    private boolean mInitSuccess = false;

    /**
     * 构造器
     */
    public Channel(Handler mainHandler, LogProfile.ILog logger, boolean inited) {
        // This is the only constructor that can leave the instance usable: with inited true, the
        // guarded methods pass checkInit. Every map is a ConcurrentHashMap, so the notify methods
        // can iterate them while listeners are being registered or removed without a
        // ConcurrentModificationException.
        mLogger = logger;
        mInitSuccess = inited;
        mMainHandler = mainHandler;
        mListener = null;
        mRequests = new ConcurrentHashMap<Integer, AbstractTask>();
        mOtherListener = new ConcurrentHashMap<IChannelListener.IChannelStatusNotify, Handler>();
        mOtherBroadListener = new ConcurrentHashMap<IChannelListener.IServiceBroadcastNotify, Handler>();
        mOtherStrBroadListener = new ConcurrentHashMap<IChannelListener.IServiceStrGroupBroadcastNotify, Handler>();
        mOtherUniListener = new ConcurrentHashMap<IChannelListener.IServiceUnicastNotify, Handler>();
    }

    /**
     * Only sets the init flag. The handler, the logger and the ConcurrentHashMap fields stay null;
     * just the listener lists from their field initializers exist.
     */
    private Channel() {
        mInitSuccess = false;
    }

    /**
     * 构造器
     */
    public Channel(Handler mainHandler, LogProfile.ILog logger) {
        // Builds the same collections as the three-argument constructor but leaves the init flag
        // false. Nothing in this class sets it true afterwards, so guarded calls on this instance
        // return NOT_INITED or do nothing.
        mLogger = logger;
        mInitSuccess = false;
        mMainHandler = mainHandler;
        mListener = null;
        mRequests = new ConcurrentHashMap<Integer, AbstractTask>();
        mOtherListener = new ConcurrentHashMap<IChannelListener.IChannelStatusNotify, Handler>();
        mOtherBroadListener = new ConcurrentHashMap<IChannelListener.IServiceBroadcastNotify, Handler>();
        mOtherStrBroadListener = new ConcurrentHashMap<IChannelListener.IServiceStrGroupBroadcastNotify, Handler>();
        mOtherUniListener = new ConcurrentHashMap<IChannelListener.IServiceUnicastNotify, Handler>();
    }

    /**
     * Shared guard for the public entry points. It logs "not inited" when a logger is present and
     * returns false, and each caller then turns that into NOT_INITED or an early return.
     */
    private boolean checkInit() {
        if (!mInitSuccess) {
            if (mLogger != null) {
                mLogger.outputLog("not inited");
            }
            return false;
        }
        return true;
    }

    /**
     * 启动ipc
     */
    protected int startConnect(String serverArgs, int userGroupType, IChannelListener.IChannelStatusNotify listener) {
        // NOT_INITED is the shared return value for every entry point called before init
        // succeeded or after release.
        if (!checkInit()) {
            return ConstCode.SdkResCode.NOT_INITED;
        }
        // Each startConnect replaces the primary status listener. onChannelStatus reads this field
        // when its runnable runs, so status updates go to the latest one set. A null listener
        // simply turns off primary status delivery.
        mListener = listener;
        // A null argument becomes an empty string, so connect always receives a non-null byte
        // array. The bytes use the platform default charset.
        serverArgs = (null == serverArgs) ? "" : serverArgs;
        connect(serverArgs.getBytes(), userGroupType);
        // Returns 0 whenever the init check passed, whatever connect returned.
        return 0;
    }

    /**
     * 停止ipc
     */
    protected int stopConnect() {
        if (!checkInit()) {
            return ConstCode.SdkResCode.NOT_INITED;
        }
        // Unlike startConnect, this passes the native close result straight back to the caller.
        return close();
    }

    /**
     * 释放实例
     */
    protected void release() {
        // release only clears the init flag. After it, checkInit makes every guarded call return
        // NOT_INITED or do nothing. Listeners and pending requests are left in place.
        if (!mInitSuccess) {
            return;
        }
        mInitSuccess = false;
    }

    /**
     * 设置默认路由参数
     */
    @Override
    public void setDefaultRouteArgs(Map<String, String> args) {
        if (!checkInit()) {
            return;
        }
        // A null or empty map does nothing: no log line and no native call.
        if (args != null && !args.isEmpty()) {
            if (mLogger != null) {
                mLogger.outputLog("default route size:" + args.size());
            }
            // The key is drawn from the same counter as request sequence numbers but is never put
            // into mRequests, so nothing waits for a reply to it. The setDefaultArgs result is not
            // checked.
            int key = (int) YYServiceCore.increaseId();
            // Type 1 marks route args. setDefaultHeaders sends the same packet with TYPE_HEADERS
            // for headers.
            RequestDefaultArgs params = new RequestDefaultArgs(key, null, null, null, 1, args);
            setDefaultArgs(params.marshall());
        }
    }

    /**
     * 设置默认 http header
     */
    @Override
    public void setDefaultHeaders(Map<String, String> headers) {
        if (!checkInit()) {
            return;
        }
        if (headers != null && !headers.isEmpty()) {
            if (mLogger != null) {
                mLogger.outputLog("default header size:" + headers.size());
            }
            int key = (int) YYServiceCore.increaseId();
            // Same flow as setDefaultRouteArgs; only the type value differs, telling the native
            // side these are headers.
            RequestDefaultArgs params = new RequestDefaultArgs(key, null, null, null, RequestDefaultArgs.TYPE_HEADERS, headers);
            setDefaultArgs(params.marshall());
        }
    }

    @Override
    public int rpcCall(RPCTask.RequestParam request, Bundle bundle, IRPCChannel.RPCCallback<RPCTask.ResponseParam> cbk) {
        // Uses the main handler as the delivery thread, so the callback of this overload runs
        // there.
        return rpcCall(request, bundle, mMainHandler, cbk);
    }

    /**
     * rpc请求
     */
    @Override
    public int rpcCall(RPCTask.RequestParam request, Bundle bundle, Handler handler, IRPCChannel.RPCCallback<RPCTask.ResponseParam> cbk) {
        if (!checkInit()) {
            return ConstCode.SdkResCode.NOT_INITED;
        }
        // Holding mRequests makes put, send and possible removal one step with respect to
        // onResponseSuccess and onResponseFail, which lock the same map. A reply for this seq
        // cannot be handled before the task is stored, or between a failed send and its removal.
        synchronized (mRequests) {
            // The counter value is narrowed to int. That int is both the map key and the return
            // value, so callers can match a later callback to this call. Success is always a seq,
            // and failures are the negative-style SdkResCode constants.
            int seq = (int) YYServiceCore.increaseId();
            // A null handler falls back to the main handler. The task keeps this handler for
            // delivering its callback.
            RPCTask task = new RPCTask(seq, request, cbk, bundle, (null == handler) ? mMainHandler : handler);
            mRequests.put(seq, task);
            // A non-zero result from request means the packet was not sent. The task is taken back
            // out and NOT_SENT is returned, so no callback will ever fire for this seq.
            if (request(task.marshall()) == 0) {
                return seq;
            }
            mRequests.remove(seq);
            return ConstCode.SdkResCode.NOT_SENT;
        }
    }

    /**
     * 带trace回调的rpc请求
     */
    @Override
    public int rpcCall(RPCTask.RequestParam request, Bundle bundle, Handler handler, IRPCChannel.RPCCallbackWithTrace<RPCTask.ResponseParam> cbk) {
        // Same flow as the overload above; only the callback type, which also carries trace data,
        // differs.
        if (!checkInit()) {
            return ConstCode.SdkResCode.NOT_INITED;
        }
        synchronized (mRequests) {
            int seq = (int) YYServiceCore.increaseId();
            RPCTask task = new RPCTask(seq, request, cbk, bundle, (null == handler) ? mMainHandler : handler);
            mRequests.put(seq, task);
            if (request(task.marshall()) == 0) {
                return seq;
            }
            mRequests.remove(seq);
            return ConstCode.SdkResCode.NOT_SENT;
        }
    }

    /**
     * 绑定SAID(for old api),等待认证回调
     */
    @Override
    @Deprecated
    public int bind(final long said, IChannelListener.ITokenProvider provider, final IRPCChannel.RPCCallback<BindTask.ResponseParam> cbk) {
        if (!checkInit()) {
            return ConstCode.SdkResCode.NOT_INITED;
        }
        // The said is recorded for statistics and the provider stored before anything is sent. The
        // call then delegates with clientType 0 to the four-argument bind, which gets the token
        // from the provider itself.
        StatisManager.getInstance().setSaid(said);
        mProvider = provider;
        mProvider.getToken(said);
        return bind(said, 0, provider, cbk);
    }

    /**
     * 绑定SAID,等待认证回调
     */
    @Override
    public int bind(final long said, final int clientType, IChannelListener.ITokenProvider provider, final IRPCChannel.RPCCallback<BindTask.ResponseParam> cbk) {
        if (!checkInit()) {
            return ConstCode.SdkResCode.NOT_INITED;
        }
        // Set before validation, so even a bind that fails with INVALID_APPID or EMPTY_TOKEN still
        // updates the statistics said.
        StatisManager.getInstance().setSaid(said);
        // Kept so that requestToken can ask this provider again later with the same said.
        mProvider = provider;
        byte[] token = mProvider.getToken(said);
        // 参数校验
        int err = 0;
        // Checks run in order: a zero said gives INVALID_APPID before the token is looked at, and
        // only then does an empty or null token give EMPTY_TOKEN.
        if (0 == said) {
            err = ConstCode.SdkResCode.INVALID_APPID;
        } else if (null == token || token.length == 0) {
            err = ConstCode.SdkResCode.EMPTY_TOKEN;
        }
        // Validation failures are still reported through cbk.onFail, posted to the main handler
        // with a fresh seq. The caller always gets its callback asynchronously, while this call
        // returns NOT_SENT.
        if (err < 0) {
            // The error value is copied into a final local so the posted runnable can use it. A
            // separate seq is drawn even though no task is stored, which gives the failure
            // callback an id of its own.
            final int code = err;
            final int seq = (int) YYServiceCore.increaseId();
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // LOCAL_FAIL is passed as the second error code for all local validation failures.
                    cbk.onFail(seq, code, ConstCode.SdkResCode.LOCAL_FAIL, new Exception(ConstCode.SdkResCode.desc(code)));
                }
            });
            return ConstCode.SdkResCode.NOT_SENT;
        }
        // 加到请求池
        synchronized (mRequests) {
            // The seq is written into the request body with setSeqId as well as used as the map
            // key. Bind callbacks always go to the main handler, because this method takes no
            // handler.
            int seq = (int) YYServiceCore.increaseId();
            BindTask.RequestParam request = new BindTask.RequestParam(said, token, clientType);
            request.setSeqId(seq);
            BindTask task = new BindTask(seq, request, cbk, null, mMainHandler);
            mRequests.put(seq, task);
            if (request(task.marshall()) == 0) {
                return seq;
            }
            mRequests.remove(seq);
            return ConstCode.SdkResCode.NOT_SENT;
        }
    }

    /**
     * 绑定SAID,等待认证回调
     */
    @Override
    @Deprecated
    public int bind(final long said, byte[] token, final IRPCChannel.RPCCallback<BindTask.ResponseParam> cbk) {
        // Unlike the provider overloads, this bind takes the token directly and leaves mProvider
        // unchanged. A later requestToken therefore still uses whatever provider was set before.
        if (!checkInit()) {
            return ConstCode.SdkResCode.NOT_INITED;
        }
        StatisManager.getInstance().setSaid(said);
        // 参数校验
        int err = 0;
        if (0 == said) {
            err = ConstCode.SdkResCode.INVALID_APPID;
        } else if (null == token || token.length == 0) {
            err = ConstCode.SdkResCode.EMPTY_TOKEN;
        }
        if (err < 0) {
            final int code = err;
            final int seq = (int) YYServiceCore.increaseId();
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    cbk.onFail(seq, code, ConstCode.SdkResCode.LOCAL_FAIL, new Exception(ConstCode.SdkResCode.desc(code)));
                }
            });
            return ConstCode.SdkResCode.NOT_SENT;
        }
        // 加到请求池
        synchronized (mRequests) {
            int seq = (int) YYServiceCore.increaseId();
            // Sends client type 0, the same value the deprecated provider overload passes.
            BindTask.RequestParam request = new BindTask.RequestParam(said, token, 0);
            request.setSeqId(seq);
            BindTask task = new BindTask(seq, request, cbk, null, mMainHandler);
            mRequests.put(seq, task);
            if (request(task.marshall()) == 0) {
                return seq;
            }
            mRequests.remove(seq);
            return ConstCode.SdkResCode.NOT_SENT;
        }
    }

    /**
     * 解除绑定SAID ,等待认证回调
     */
    @Override
    public int unBind(final IRPCChannel.RPCCallback<UnBindTask.ResponseParam> cbk) {
        if (!checkInit()) {
            return ConstCode.SdkResCode.NOT_INITED;
        }
        // 加到请求池
        synchronized (mRequests) {
            int seq = (int) YYServiceCore.increaseId();
            // The request is built with an empty string and 0, so no said or token is sent with an
            // unbind.
            UnBindTask.RequestParam request = new UnBindTask.RequestParam("", 0L);
            UnBindTask task = new UnBindTask(seq, request, cbk, null, mMainHandler);
            mRequests.put(seq, task);
            if (request(task.marshall()) == 0) {
                return seq;
            }
            mRequests.remove(seq);
            return ConstCode.SdkResCode.NOT_SENT;
        }
    }

    /**
     * 订阅广播
     */
    @Override
    public int subscribeBroadcast(ArrayList<UserGroupType> sids, final IRPCChannel.RPCCallback<BroadSubOrUnSubTask.ResponseParam> cbk) {
        // Passes 1 for subscribe, while unSubscribeBroadcast passes 0. Both send an empty uuid and
        // share one request path.
        return subOrUnSubBroadCast((byte) 1, "", sids, cbk);
    }

    /**
     * 反订阅广播
     */
    @Override
    public int unSubscribeBroadcast(ArrayList<UserGroupType> sids, final IRPCChannel.RPCCallback<BroadSubOrUnSubTask.ResponseParam> cbk) {
        return subOrUnSubBroadCast((byte) 0, "", sids, cbk);
    }

    /**
     * 订阅/反订阅广播
     */
    private int subOrUnSubBroadCast(byte subOrUnSub, String uuid, ArrayList<UserGroupType> sids, final IRPCChannel.RPCCallback<BroadSubOrUnSubTask.ResponseParam> cbk) {
        // Same store-then-send pattern as rpcCall, with the result always delivered on the main
        // handler.
        if (!checkInit()) {
            return ConstCode.SdkResCode.NOT_INITED;
        }
        synchronized (mRequests) {
            int seq = (int) YYServiceCore.increaseId();
            BroadSubOrUnSubTask.RequestParam request = new BroadSubOrUnSubTask.RequestParam(uuid, sids, subOrUnSub);
            BroadSubOrUnSubTask task = new BroadSubOrUnSubTask(seq, request, cbk, null, mMainHandler);
            mRequests.put(seq, task);
            if (request(task.marshall()) == 0) {
                return seq;
            }
            mRequests.remove(seq);
            return ConstCode.SdkResCode.NOT_SENT;
        }
    }

    /**
     * 订阅广播
     */
    @Override
    public int subscribeStrBroadcast(Set<UserGroupTypeString> sids, final IRPCChannel.RPCCallback<BroadSubOrUnSubTaskV2.ResponseParam> cbk) {
        // Same 1/0 convention as the numeric-group methods, but for string groups through the V2
        // task.
        return subOrUnSubStrBroadCast((byte) 1, "", sids, cbk);
    }

    /**
     * 反订阅广播
     */
    @Override
    public int unSubscribeStrBroadcast(Set<UserGroupTypeString> sids, final IRPCChannel.RPCCallback<BroadSubOrUnSubTaskV2.ResponseParam> cbk) {
        return subOrUnSubStrBroadCast((byte) 0, "", sids, cbk);
    }

    /**
     * 订阅/反订阅广播
     */
    private int subOrUnSubStrBroadCast(byte subOrUnSub, String uuid, Set<UserGroupTypeString> sids, final IRPCChannel.RPCCallback<BroadSubOrUnSubTaskV2.ResponseParam> cbk) {
        // Mirrors subOrUnSubBroadCast, using a Set of string group ids and the V2 task type.
        if (!checkInit()) {
            return ConstCode.SdkResCode.NOT_INITED;
        }
        synchronized (mRequests) {
            int seq = (int) YYServiceCore.increaseId();
            BroadSubOrUnSubTaskV2.RequestParam request = new BroadSubOrUnSubTaskV2.RequestParam(uuid, sids, subOrUnSub);
            BroadSubOrUnSubTaskV2 task = new BroadSubOrUnSubTaskV2(seq, request, cbk, null, mMainHandler);
            mRequests.put(seq, task);
            if (request(task.marshall()) == 0) {
                return seq;
            }
            mRequests.remove(seq);
            return ConstCode.SdkResCode.NOT_SENT;
        }
    }

    /**
     * 获取自过去一次ping返回的时间戳做校正的时间戳的差值
     */
    @Override
    public long getServerTimeStampDiff() {
        // Server time minus local time at the last sync, in milliseconds. It is 0 before any sync.
        synchronized (mServerTimeLock) {
            return mServerPongTimeDiff;
        }
    }

    /**
     * 获取最后一次ping返回的时间戳
     */
    @Override
    public long getLastSyncServerTS() {
        // Raw server timestamp from the last sync. It is 0 until onSyncServerTime has run.
        synchronized (mServerTimeLock) {
            return mServerPongTimeStamp;
        }
    }

    /**
     * 获取服务器校时的时间戳，如果没有校时过，则其值为0
     */
    @Override
    public long getAlignmentServerTS() {
        synchronized (mServerTimeLock) {
            // Before any alignment the result is 0, not the local time. After alignment it is
            // local now plus the offset; for example, local 2000000 with an offset of 300 gives
            // 2000300.
            if(!mIsAlignment) {
                return 0l;
            } else {
                return System.currentTimeMillis() + mAlignServerTimeDiff;
            }
        }
    }

    /**
     * 设置token提供器
     */
    @Override
    @Deprecated
    public void setTokenProvider(IChannelListener.ITokenProvider provider) {
        // Has no init check, so a provider can be set before init or after release. requestToken
        // uses whichever provider was set last.
        mProvider = provider;
    }

    /**
     * 设置被踢通知器
     */
    @Override
    public void setForceUnBindListener(IChannelListener.IForceUnBindNotify notifyCallback) {
        // Setting null is accepted, and onForceOutNotify then drops force-out notices without
        // calling anything.
        mAuthNotify = notifyCallback;
    }

    /**
     * 注册接口，用于接受服务器推送的单播
     */
    @Override
    public void registUnicastListener(IChannelListener.IServiceUnicastNotify listener) {
        // The list allows duplicates, so registering the same listener twice delivers each unicast
        // to it twice on the main handler. A listener added both here and through the handler
        // overload is called once on each path.
        mUnicastListeners.add(listener);
        if (mLogger != null) {
            mLogger.outputLog("regist unicastlistener size:" + mUnicastListeners.size());
        }
    }

    /**
     * 注销接口，用于接收服务器推送信息
     */
    @Override
    public void unregistUnicastListener(IChannelListener.IServiceUnicastNotify listener) {
        // One unregister call removes the listener from both the main-handler list and the
        // per-handler map. The list removal takes out only one occurrence of a duplicate.
        mUnicastListeners.remove(listener);
        mOtherUniListener.remove(listener);
        if (mLogger != null) {
            mLogger.outputLog("unregist unicastlistener size:" + mUnicastListeners.size() + ",other size:" + mOtherUniListener.size());
        }
    }


    /**
     * 注册接口，用于接受服务器推送的广播
     */
    @Override
    public void registBroadcastListener(IChannelListener.IServiceBroadcastNotify listener) {
        // Same duplicate behavior as the unicast list. These listeners are called on the main
        // handler from onBroadCastNotify.
        mBroadcastListeners.add(listener);
        if (mLogger != null) {
            mLogger.outputLog("regist broadcastlistener size:" + mBroadcastListeners.size());
        }
    }

    /**
     * 注销接口，用于接收服务器推送信息
     */
    @Override
    public void unregistBroadcastListener(IChannelListener.IServiceBroadcastNotify listener) {
        // Clears the listener from both the plain list and the handler map, so it is detached
        // whichever way it was registered.
        mBroadcastListeners.remove(listener);
        mOtherBroadListener.remove(listener);
        if (mLogger != null) {
            mLogger.outputLog("unregist broadcastlistener size:" + mBroadcastListeners.size() + ",other size:" + mOtherBroadListener.size());
        }
    }

    /**
     * 注册接口，用于接受服务器推送的广播
     */
    @Override
    public void registBroadcastListener(IChannelListener.IServiceStrGroupBroadcastNotify listener) {
        // String-group listeners get their calls from onBroadCastV2Notify on the main handler.
        mStrGroupBroadcastListeners.add(listener);
        if (mLogger != null) {
            mLogger.outputLog("regist str broadcastlistener size:" + mStrGroupBroadcastListeners.size());
        }
    }

    /**
     * 注销接口，用于接收服务器推送信息
     */
    @Override
    public void unregistBroadcastListener(IChannelListener.IServiceStrGroupBroadcastNotify listener) {
        // Clears the string-group listener from both registration paths in one call.
        mStrGroupBroadcastListeners.remove(listener);
        mOtherStrBroadListener.remove(listener);
        if (mLogger != null) {
            mLogger.outputLog("unregist str broadcastlistener size:" + mStrGroupBroadcastListeners.size() + ",other size:" + mOtherStrBroadListener.size());
        }
    }

    /**
     * 注册接口，用于接受服务器推送的单播
     */
    @Override
    public void registUnicastListener(IChannelListener.IServiceUnicastNotify listener, Handler handler) {
        // A null handler means delivery on the main handler.
        if (handler == null) {
            handler = mMainHandler;
        }
        // Map semantics: registering the same listener again replaces its handler instead of
        // adding a second delivery.
        mOtherUniListener.put(listener, handler);
        if (mLogger != null) {
            mLogger.outputLog("regist other unicastlistener size:" + mOtherUniListener.size());
        }
    }

    /**
     * 注册接口，用于接受服务器推送的广播
     */
    @Override
    public void registBroadcastListener(IChannelListener.IServiceBroadcastNotify listener, Handler handler) {
        // Falls back to the main handler when none is given. Re-registering a listener only
        // changes its handler.
        if (handler == null) {
            handler = mMainHandler;
        }
        mOtherBroadListener.put(listener, handler);
        if (mLogger != null) {
            mLogger.outputLog("regist other broadcastlistener size:" + mOtherBroadListener.size());
        }
    }

    /**
     * 注册接口，用于接受服务器推送的字符串组广播
     */
    @Override
    public void registBroadcastListener(IChannelListener.IServiceStrGroupBroadcastNotify listener, Handler handler) {
        // Same fallback and replace-on-repeat rules as the numeric broadcast overload.
        if (handler == null) {
            handler = mMainHandler;
        }
        mOtherStrBroadListener.put(listener, handler);
        if (mLogger != null) {
            mLogger.outputLog("regist other str broadcastlistener size:" + mOtherStrBroadListener.size());
        }
    }

    /**
     * 注册接口，用于接受状态监控
     */
    @Override
    public void registChannelStatusListener(IChannelListener.IChannelStatusNotify listener, Handler handler) {
        // These extra status listeners are separate from the primary listener set by startConnect.
        // Both kinds receive every status from onChannelStatus.
        if (handler == null) {
            handler = mMainHandler;
        }
        mOtherListener.put(listener, handler);
        if (mLogger != null) {
            mLogger.outputLog("regist more status listener size:" + mOtherListener.size());
        }
    }

    /**
     * 注销接口
     */
    @Override
    public void unregistChannelStatusListener(IChannelListener.IChannelStatusNotify listener) {
        // Removes only from the extra-listener map. The primary listener from startConnect is
        // unaffected.
        mOtherListener.remove(listener);
        if (mLogger != null) {
            mLogger.outputLog("unregist more status listener size:" + mOtherListener.size());
        }
    }

    /**
     * 获取实例Id
     */
    @Override
    public int getInstId() {
        // Returns the native instance id after the init check, and NOT_INITED before init or after
        // release.
        if (!checkInit()) {
            return ConstCode.SdkResCode.NOT_INITED;
        }
        return instId();
    }

    /**
     * Network type changes are forwarded to the native layer only while initialized; otherwise
     * they are dropped silently.
     */
    protected void onNetworkChange(final int type) {
        if (!checkInit()) {
            return;
        }
        networkChange(type);
    }

    /**
     * These natives are the only calls this class makes into the connection layer. They take or
     * return ints and marshalled byte arrays.
     */
    private native int instId();

    private native int connect(byte[] args, int type);

    private native int close();

    private native int setDefaultArgs(byte[] args);

    private native int request(byte[] args);

    private native int networkChange(int type);

    private native int getNetOptimize();

    /**
     * The primary listener is read inside the runnable, so a null listener at run time skips
     * delivery. Locking on the listener object serializes its onStatus calls.
     */
    private void onChannelStatus(final int status) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                synchronized (mListener) {
                    mListener.onStatus(status);
                }
            }
        });
        // Each extra listener gets its own runnable on its own handler. Because the handlers may
        // be on different threads, delivery order relative to the primary listener is not fixed.
        synchronized (mOtherListener) {
            for (final Map.Entry<IChannelListener.IChannelStatusNotify, Handler> entry : mOtherListener.entrySet()) {
                entry.getValue().post(new Runnable() {
                    @Override
                    public void run() {
                        entry.getKey().onStatus(status);
                    }
                });
            }
        }
    }

    /**
     * 服务器返回时间戳时此回调
     */
    private void onSyncServerTime(long serverTimeStamp) {
        // The stored offset is server minus local now. For example, server 1000500 at local
        // 1000000 stores 500.
        long timeDiff = serverTimeStamp - System.currentTimeMillis();
        // The timestamp and the offset are set in two locked steps, so a reader may see one
        // updated before the other.
        synchronized (mServerTimeLock) {
            mServerPongTimeStamp = serverTimeStamp;
        }
        synchronized (mServerTimeLock) {
            mServerPongTimeDiff = timeDiff;
        }
    }

    /**
     * Sets the flag and the offset under one lock, so getAlignmentServerTS never sees the flag set
     * without the matching offset. Later calls overwrite the offset.
     */
    private void onSyncAlignedTimeDiff(long diff) {
        synchronized (mServerTimeLock) {
            mIsAlignment = true;
            mAlignServerTimeDiff = diff;
        }
    }

    /**
     * 在此方法里请求token
     */
    private byte[] requestToken(long said) {
        // Never returns null: a missing provider or a null token both yield an empty array.
        // Locking on the provider serializes concurrent getToken calls to it.
        if (mProvider == null) {
            return "".getBytes();
        }
        synchronized (mProvider) {
            byte[] token = mProvider.getToken(said);
            if (token == null) {
                return "".getBytes();
            }
            return token;
        }
    }

    private void onResponseSuccess(final int seqId, final int cookie, byte[] body) {
        // Removing before handling means a second response with the same seq finds nothing and is
        // dropped. The body is unmarshalled into the task before its success hook runs, and that
        // hook runs while mRequests is still locked.
        synchronized (mRequests) {
            AbstractTask req = mRequests.remove(seqId);
            if (req != null) {
                req.unmarshall(body);
                req.onResponseSuccess(seqId, cookie);
            }
        }
    }

    /**
     * Mirrors onResponseSuccess, with the same remove-first rule, but calls the task's failure
     * hook after unmarshalling the body.
     */
    private void onResponseFail(final int seqId, final int cookie, byte[] body) {
        synchronized (mRequests) {
            AbstractTask req = mRequests.remove(seqId);
            if (req != null) {
                req.unmarshall(body);
                req.onResponseFail(seqId, cookie);
            }
        }
    }

    private void onForceOutNotify(long tack, byte[] pkt) {
        // The packet is decoded on the calling thread, and only the decoded object is handed to
        // the main handler.
        final ForceOutPacket packet = new ForceOutPacket();
        packet.unmarshall(pkt);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The null check is repeated inside the lock below because the field may be
                // cleared between the first check and the lock.
                if (mAuthNotify == null) {
                    return;
                }
                synchronized (mAuthNotify) {
                    if (mAuthNotify == null) {
                        return;
                    }
                    mAuthNotify.onForceOut(packet.user, packet.reasonType, packet.reason);
                }
            }
        });
    }

    private void onUnicastNotify(long tack, byte[] pkt) {
        // Decoded once, and the same packet object is shared by every listener on both delivery
        // paths.
        final UnicastPacket packet = new UnicastPacket();
        packet.unmarshall(pkt);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The main-handler listeners are all called inside a single runnable, in list
                // order. Iterating the copy-on-write list walks a snapshot, so a listener
                // registered mid-loop waits for the next push.
                synchronized (mUnicastListeners) {
                    for (IChannelListener.IServiceUnicastNotify notify : mUnicastListeners) {
                        notify.onUnicast(packet.int64SrcUid, packet.srcRegion, packet.channelName, packet.msgName, packet.content);
                    }
                }
            }
        });
        // Handler-map listeners are each posted separately to their own handler, so one slow
        // listener does not hold up the others.
        synchronized (mOtherUniListener) {
            for (final Map.Entry<IChannelListener.IServiceUnicastNotify, Handler> entry : mOtherUniListener.entrySet()) {
                entry.getValue().post(new Runnable() {
                    @Override
                    public void run() {
                        entry.getKey().onUnicast(packet.int64SrcUid, packet.srcRegion, packet.channelName, packet.msgName, packet.content);
                    }
                });
            }
        }
    }

    private void onBroadCastNotify(long tack, byte[] pkt) {
        // Same two-path fan-out as unicast: the list on the main handler and the map entries on
        // their own handlers.
        final BroadCastPacket packet = new BroadCastPacket();
        packet.unmarshall(pkt);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mBroadcastListeners) {
                    for (IChannelListener.IServiceBroadcastNotify notify : mBroadcastListeners) {
                        notify.onBroadCast(packet.int64SenderUid, packet.int64Subscribe, packet.int64SendSource, packet.uri, packet.region, packet.channelName, packet.content);
                    }
                }
            }
        });
        synchronized (mOtherBroadListener) {
            for (final Map.Entry<IChannelListener.IServiceBroadcastNotify, Handler> entry : mOtherBroadListener.entrySet()) {
                entry.getValue().post(new Runnable() {
                    @Override
                    public void run() {
                        entry.getKey().onBroadCast(packet.int64SenderUid, packet.int64Subscribe, packet.int64SendSource, packet.uri, packet.region, packet.channelName, packet.content);
                    }
                });
            }
        }
    }

    /**
     * String-group broadcasts use the V2 packet. Here region and channelName come before uri,
     * while onBroadCastNotify passes uri before region.
     */
    private void onBroadCastV2Notify(long tack, byte[] pkt) {
        final BroadCastV2Packet packet = new BroadCastV2Packet();
        packet.unmarshall(pkt);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mBroadcastListeners) {
                    for (IChannelListener.IServiceStrGroupBroadcastNotify notify : mStrGroupBroadcastListeners) {
                        notify.onBroadCastFromStrGroup(packet.int64SenderUid, packet.strSubscribe, packet.strSendSource, packet.region, packet.channelName, packet.uri, packet.content);
                    }
                }
            }
        });
        synchronized (mOtherStrBroadListener) {
            for (final Map.Entry<IChannelListener.IServiceStrGroupBroadcastNotify, Handler> entry : mOtherStrBroadListener.entrySet()) {
                entry.getValue().post(new Runnable() {
                    @Override
                    public void run() {
                        entry.getKey().onBroadCastFromStrGroup(packet.int64SenderUid, packet.strSubscribe, packet.strSendSource, packet.region, packet.channelName, packet.uri, packet.content);
                    }
                });
            }
        }
    }

    /**
     * 设置统计上报
     */
    @Override
    public void setHiidoMetricsApi(final String sdkType, final IChannelListener.IServiceHiidoMetricsStatisApi api) {
    	// A null api does nothing at all; the sdkType is not stored either.
    	if(api != null) {
            StatisManager.getInstance().setMetricsApi(api);
            DeviceStore.INSTANCE.setSdkType(sdkType);
        }
    }

    /**
     * 发送初始化统计
     */
    protected void initReport(long appId, String appName, String appVer, String sdkVer) {
        // The packet is kept in a field and the posted runnable reads it through that field. If
        // initReport runs twice within the delay, both runnables report the second packet.
        mStatisInit = new StatisInitPacket();
        mStatisInit.name = "ystinit";
        // The packet always holds exactly one item. The delayed runnable reaches it as items[0].
        mStatisInit.items = new StatisInitBody.StatisInitItem[1];
        StatisInitBody.StatisInitItem item = new StatisInitBody.StatisInitItem();
        item.delayedValues = new HashMap<String, Integer>();
        item.intValues = new HashMap<String, Integer>();
        // The app id is narrowed to int and reported as said.
        item.intValues.put("said", (int)appId);
        item.stringValues = new HashMap<String, String>();
        item.stringValues.put("appn", appName);
        item.stringValues.put("appv", appVer);
        item.stringValues.put("sdkv", sdkVer);
        item.stringValues.put("osver", "And-" + Build.VERSION.RELEASE);
        item.stringValues.put("model", Build.MODEL);
        item.stringValues.put("lang", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
        mStatisInit.items[0] = item;
        // The report is sent 10 * 1000 ms, that is 10 seconds, later on the main handler rather
        // than right away.
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The uid is read when the runnable runs, so a uid set during those 10 seconds is
                // included. The packet is reported only if the core instance exists at that
                // moment.
                mStatisInit.items[0].delayedValues.put("uid", StatisManager.getInstance().getUid());
                if (YYServiceCore.getInstance() != null) {
                    StatisManager.getInstance().report(mStatisInit);
                }
            }
        }, 10 * 1000);
    }

    /**
     * 处理统计上报包
     */
    private void onReport(long type, byte[]pkt) {
        // type selects the packet class to decode. Values other than 55 to 59 are ignored.
        if(type == 55) {
            StatisInitPacket packet = new StatisInitPacket();
            packet.unmarshall(pkt);
            StatisManager.getInstance().report(packet);
        } else if(type == 56) {
            StatisFlushPacket packet = new StatisFlushPacket();
            packet.unmarshall(pkt);
            StatisManager.getInstance().report(packet);
        } else if(type == 57) {
            StatisDetailPacket packet = new StatisDetailPacket();
            packet.unmarshall(pkt);
            StatisManager.getInstance().report(packet);
        } else if(type == 58) {
            StatisSummaryPacket packet = new StatisSummaryPacket();
            packet.unmarshall(pkt);
            StatisManager.getInstance().report(packet);
        } else if(type == 59) {
            // A pair packet carries two packets, which are reported separately, first and then
            // second.
            StatisPairPacket packet = new StatisPairPacket();
            packet.unmarshall(pkt);
            StatisManager.getInstance().report(packet.first);
            StatisManager.getInstance().report(packet.second);
        }
    }

    /**
     * 设置监控api
     */
    @Override
    public void setReportPktApi(final IChannelListener.IReportPktApi api) {
        // A null api is ignored and any earlier api stays in place.
        if(api!=null) {
            mReportPktApi = api;
        }
    }

    /**
     * 响应数据异常
     */
    private void onReportPktErr(final int code, final byte[]pkt, final byte[]body) {
    	// The error is logged even when no report api is set. The early return below only skips
    	// the api call.
    	YYServiceCore.log("error pkt,code:" + code + ",pkt len:" + pkt.length);
        if (null == mReportPktApi) {
            return;
        }
        // Both byte arrays are turned into strings with the platform default charset on the main
        // handler before reportPktError is called.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mReportPktApi.reportPktError(code, new String(pkt), new String(body));
            }
        });
    }

    @Override
    public int getNetOptimizeSwitch() {
        if (!checkInit()) {
            return ConstCode.SdkResCode.NOT_INITED;
        }
        // Returns the native switch value directly, or NOT_INITED before init.
        return getNetOptimize();
    }
}
