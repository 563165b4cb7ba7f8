package com.yy.platform.baseservice;

import java.util.Map;

/**
 * Callback and provider interfaces used by IChannel registration methods.
 */
public interface IChannelListener {

    /**
     *  通道状态的通知
     */
    public interface IChannelStatusNotify {

        /**
         * 通道状态的通知
         * @param status, 0 连接丢失 ,1 连接成功
         */
        public void onStatus(int status);
    }

    /**
     * bean token 用来获取用户的认证信息
     */
    public interface ITokenProvider {
        /**
         * 返回相应的认证信息。
         * @param uid
         * @return 返回null表示失败
         */
        byte[] getToken(long uid);
    }

    /**
     * 单播的信息给异步进行通知
     */
    public interface IServiceUnicastNotify {

        /**
         * 单播信息的处理函数
         * @param int64SrcUid 源发送者
         * @param srcRegion 源发送者的区域(可为空)
         * @param channelName 发送者使用的通道name(可为空)
         * @param msgName 消息名
         * @param content 消息体
         */
        public void onUnicast(long int64SrcUid, String srcRegion, String channelName, String msgName, byte[] content);

    }
    /**
     * 组播的信息给异步的进行通知
     */
    public interface IServiceBroadcastNotify {

        /**
         * 组播的处理函数
         * @param int64SenderUid 发送者id
         * @param int64Subscribe 订阅组id
         * @param int64SendSource 发送者源信息
         * @param uri 消息uri
         * @param region 发送者区域
         * @param channelName 发送者使用的通道name
         * @param content
         */
        public void onBroadCast(long int64SenderUid, long int64Subscribe, long int64SendSource, String uri, String region,
                                String channelName, byte[] content);

    }

    /**
     * String-keyed counterpart of IServiceBroadcastNotify, paired with subscribeStrBroadcast and
     * UserGroupTypeString groups.
     */
    public interface IServiceStrGroupBroadcastNotify {

        /**
         * 组播的处理函数
         * @param int64SenderUid 发送者id
         * @param strSubscribe 订阅组id(字符串通道)
         * @param strSendSource 发送者源信息
         * @param region 发送者区域
         * @param channelName 组播使用的通道name
         * @param uri 消息uri(字符串方式)
         * @param content
         */
        public void onBroadCastFromStrGroup(long int64SenderUid, String strSubscribe, String strSendSource,
                                            String region, String channelName, String uri, byte[] content);

    }

    /**
     * 异常端口消息通知
     */
    public interface IForceUnBindNotify {
        /**
         * 异常端口消息通知
         * @param reason
         */
        public void onForceOut(long user, int reasonType,String reason);

    }

    /**
     * 性能数据上报
     */
    interface IServiceHiidoMetricsStatisApi{
        /**
         * Metrics sink set through IChannel.setHiidoMetricsApi; category and subCategory group the
         * reports.
         */
        void reportReturnCode(int category, String subCategory, long returnCode, String extra);
        /**
         * Counter report; count is the increment for metricsName.
         */
        void reportCount(int category, String subCategory, String metricsName, long count);
        /**
         * Same as the counter above, with an extra conditionClz classifier.
         */
        void reportCount(int category, String subCategory, String metricsName,
                         long count, int conditionClz);
        /**
         * One ad hoc record split into three typed property maps.
         */
        void reportStatisticContentTemporary(String metricsName,
                                             Map<String, Integer> longProperties,
                                             Map<String, Long> numberProperties,
                                             Map<String, String> stateProperties);
    }

    /**
     * Packet error sink set through IChannel.setReportPktApi.
     */
    interface IReportPktApi{
        void reportPktError(int iKey, String pkt, String data);
    }
}
