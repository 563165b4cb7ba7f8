package com.yy.platform.baseservice.profile;

import android.content.Context;

/**
 * Used when the app gives no profile: YYServiceCore then logs to the app's files folder plus
 * logPathSuffix, and the channel connects to the default access host.
 */
public class DefaultServiceProfile implements ServiceProfileFactory {
    /**
     * Appended to the app's files folder for the default log path.
     */
    public static String logPathSuffix = "/yyservicesdk/logs";

    /**
     * context is not kept.
     */
    public DefaultServiceProfile(Context context) {
    }

    @Override
    public LogProfile logProfile() {
        // null sends logging to the app's files folder plus logPathSuffix.
        return null;
    }

    @Override
    public ChannelProfile channelProfile() {
        // null connects to the default access host.
        return null;
    }
}
