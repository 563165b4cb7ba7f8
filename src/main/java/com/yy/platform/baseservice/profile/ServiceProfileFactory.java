package com.yy.platform.baseservice.profile;

/**
 * What the app gives YYServiceCore.init: where to log and where to connect.
 */
public interface ServiceProfileFactory {
    /**
     * null: log to the default path.
     */
    LogProfile logProfile();

    /**
     * null: connect to the default access host.
     */
    ChannelProfile channelProfile();
}
