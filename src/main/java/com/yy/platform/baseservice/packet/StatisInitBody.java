package com.yy.platform.baseservice.packet;

import java.util.Map;

/**
 * The body of a StatisInitPacket.
 */
public class StatisInitBody {

    /**
     * One record: delayedValues are filled when it is sent, the others when it is made.
     */
    public static class StatisInitItem {
        /**
         * StatisManager lays these over intValues, so a key in both reports the delayed value.
         */
        public Map<String, Integer> delayedValues;
        public Map<String, Integer> intValues;
        public Map<String, String> stringValues;
    }
}
