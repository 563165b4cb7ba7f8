package com.yy.platform.baseservice.profile;

/**
 * Where the SDK logs: a custom logger wins over a path.
 */
public interface LogProfile {

    interface ILog {
        /**
         * Gets the log content in place of the file at logPath.
         */
        void outputLog(String content);
    }

    /**
     * null: log to logPath.
     */
    ILog getLog();

    /**
     * null or empty: the default path.
     */
    String logPath();

    boolean isLogCat();
}
