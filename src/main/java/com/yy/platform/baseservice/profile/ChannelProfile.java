package com.yy.platform.baseservice.profile;

/**
 * The access point the channel connects to.
 */
public interface ChannelProfile {
    /**
     * null or empty: the default access host.
     */
    String ipAddress();

    /**
     * The port of the access point whose host ipAddress gives.
     */
    int ipPort();
}
