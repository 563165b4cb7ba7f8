package com.yy.platform.baseservice;

/**
 * Result codes of the SDK.
 */
public class ConstCode {

    public static class SdkResCode {
        public static final int SUCCESS = 0;
        /** the request was not sent */
        public static final int NOT_SENT = -1;
        /** the service answered and refused the request */
        public static final int SRV_REFUSED = -2;
        /** bind with appid 0 */
        public static final int INVALID_APPID = -5;
        /** bind with an empty token */
        public static final int EMPTY_TOKEN = -6;
        /** the channel is not initialised */
        public static final int NOT_INITED = -100;
        /** the srvResCode of a failure found before sending */
        public static final int LOCAL_FAIL = -255;

        /**
         * Text for a result code, used in the message of the Exception that a failed callback
         * gets. A code not listed still yields a string, never null.
         */
        public static String desc(int code) {
            switch (code) {
                case SUCCESS:
                    return "success";
                case NOT_SENT:
                    return "request not sent";
                case SRV_REFUSED:
                    return "refused by the service";
                case INVALID_APPID:
                    return "invalid appid";
                case EMPTY_TOKEN:
                    return "empty token";
                case NOT_INITED:
                    return "not inited";
                case LOCAL_FAIL:
                    return "local failure";
                // Any other value, such as a service's own code, lands here with its number kept.
                default:
                    return "unknown code " + code;
            }
        }
    }
}
