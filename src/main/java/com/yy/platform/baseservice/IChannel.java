package com.yy.platform.baseservice;

import android.os.Handler;

import com.yy.platform.baseservice.task.BindTask;
import com.yy.platform.baseservice.task.BroadSubOrUnSubTask;
import com.yy.platform.baseservice.task.BroadSubOrUnSubTaskV2;
import com.yy.platform.baseservice.task.UnBindTask;
import com.yy.platform.baseservice.utils.UserGroupType;
import com.yy.platform.baseservice.utils.UserGroupTypeString;

import java.util.ArrayList;
import java.util.Set;

/**
 * Channel returned by YYServiceCore.init; when the native libraries fail to load it is still
 * returned, but no connection is started for it.
 */
public interface IChannel extends IRPCChannel {
    /**
     * Offset between server clock and local clock.
     */
    long getServerTimeStampDiff();
    /**
     * Server timestamp from the most recent clock sync.
     */
    long getLastSyncServerTS();
    /**
     * Server time derived by applying the stored offset to the local clock.
     */
    long getAlignmentServerTS();

    /**
     * Kept for the bindType=0 overloads; newer callers pass a provider to bind directly.
     */
    @Deprecated
    void setTokenProvider(IChannelListener.ITokenProvider tokenProvider);

    /**
     * bindType=0
     * @param appid
     * @param pToken if pToken is empty, get token by TokenProvider.
     * @param callback
     * @return
     */
    @Deprecated
    int bind(long appid, byte[] pToken, RPCCallback<BindTask.ResponseParam> callback);

    /**
     * bindType=0
     * @param appid
     * @param tokenProvider
     * @param callback
     * @return
     */
    @Deprecated
    int bind(long appid, IChannelListener.ITokenProvider tokenProvider, RPCCallback<BindTask.ResponseParam> callback);

    /**
     * @param appid
     * @param bindType must set to 2
     * @param tokenProvider
     * @param callback
     * @return
     */
    int bind(long appid, int bindType, IChannelListener.ITokenProvider tokenProvider, RPCCallback<BindTask.ResponseParam> callback);

    /**
     * 解绑
     * @param callback
     * @return
     */
    int unBind(RPCCallback<UnBindTask.ResponseParam> callback);

    /**
     * 用来订阅相应的组播的消息
     * @param gids
     * @param callback
     * @return
     */
    int subscribeBroadcast(ArrayList<UserGroupType> gids, RPCCallback<BroadSubOrUnSubTask.ResponseParam> callback);

    /**
     * 用来取消订阅相应的组播的消息
     * @param gids
     * @param callback
     * @return
     */
    int unSubscribeBroadcast(ArrayList<UserGroupType> gids, RPCCallback<BroadSubOrUnSubTask.ResponseParam> callback);

    /**
     * 用来订阅相应的组播的消息
     * @param gids
     * @param callback
     * @return
     */
    int subscribeStrBroadcast(Set<UserGroupTypeString> gids, RPCCallback<BroadSubOrUnSubTaskV2.ResponseParam> callback);

    /**
     * 用来取消订阅相应的组播的消息
     * @param gids
     * @param callback
     * @return
     */
    int unSubscribeStrBroadcast(Set<UserGroupTypeString> gids, RPCCallback<BroadSubOrUnSubTaskV2.ResponseParam> callback);

    /**
     * 设置被强踢下线的消息处理
     * @param listener
     */
    void setForceUnBindListener(IChannelListener.IForceUnBindNotify listener);

    /**
     * 注册单播消息的handler到该链路中
     * @param handler
     */
    void registUnicastListener(IChannelListener.IServiceUnicastNotify handler);

    /**
     * Same as the single-argument form, but notifications run on thread.
     */
    void registUnicastListener(IChannelListener.IServiceUnicastNotify handler, Handler thread);

    /**
     * 取消单播消息的监听
     * @param handler
     */
    void unregistUnicastListener(IChannelListener.IServiceUnicastNotify handler);

    /**
     * 注册组播消息的handler到该链路中
     * @param handler
     */
    void registBroadcastListener(IChannelListener.IServiceBroadcastNotify handler);

    /**
     * 注册组播消息的handler到该链路中
     * @param handler
     * @param thread
     */
    void registBroadcastListener(IChannelListener.IServiceBroadcastNotify handler, Handler thread);

    /**
     * 取消组播消息的监听
     * @param handler
     */
    void unregistBroadcastListener(IChannelListener.IServiceBroadcastNotify handler);

    /**
     * 注册组播消息的handler到该链路中
     * @param handler
     */
    void registBroadcastListener(IChannelListener.IServiceStrGroupBroadcastNotify handler);

    /**
     * 注册组播消息的handler到该链路中
     * @param handler
     * @param thread
     */
    void registBroadcastListener(IChannelListener.IServiceStrGroupBroadcastNotify handler,Handler thread);

    /**
     * 取消组播消息的监听
     * @param handler
     */
    void unregistBroadcastListener(IChannelListener.IServiceStrGroupBroadcastNotify handler);

    /**
     * 返回当前的实例id
     * @return
     */
    int getInstId();

    /**
     * 设置上报的mertics api
     * @param sdkType
     * @param api
     */
    void setHiidoMetricsApi(String sdkType,IChannelListener.IServiceHiidoMetricsStatisApi api);

    /**
     * 注册链路的状态变化监听函数
     * @param handler 状态监听函数
     * @param thread 状态监听函数的执行线程。若为null,则执行线程为该函数注册时所在的线程
     */
    void registChannelStatusListener(IChannelListener.IChannelStatusNotify handler, Handler thread);

    /**
     * 取消链路的状态变化监听
     * @param handler 状态监听函数
     */
    void unregistChannelStatusListener(IChannelListener.IChannelStatusNotify handler);

    /**
     * Receives packet errors as a key plus the packet and data strings.
     */
    void setReportPktApi(IChannelListener.IReportPktApi api);

    /**
     * Network optimisation switch value reported by the channel.
     */
    public int getNetOptimizeSwitch();

}
