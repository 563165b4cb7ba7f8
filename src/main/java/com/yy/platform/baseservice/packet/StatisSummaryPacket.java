package com.yy.platform.baseservice.packet;

/**
 * A classified counter (type 58, and the second of a pair): a counter's fields, then its
 * conditionClz; reported as reportCount with conditionClz.
 */
public class StatisSummaryPacket extends StatisFlushPacket {
    public int conditionClz;

    @Override
    public void unmarshall(byte[] data) {
        // The counter fields come first, so conditionClz is the last 4 bytes read.
        super.unmarshall(data);
        conditionClz = popInt();
    }
}
