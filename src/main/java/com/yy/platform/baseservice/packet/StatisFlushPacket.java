/*
 * Decodes a counter report from an int category, two UTF-8 strings and an 8-byte count, in that
 * order; StatisSummaryPacket reads one int more after them.
 */
package com.yy.platform.baseservice.packet;

import com.yy.platform.baseservice.marshal.Marshallable;

/**
 * A counter (type 56), reported as reportCount.
 */
public class StatisFlushPacket extends Marshallable {
    public int category;
    public String subCategory;
    public String metricsName;
    public long count;

    @Override
    public void unmarshall(byte[] data) {
        super.unmarshall(data);
        category = popInt();
        subCategory = popString();
        metricsName = popString();
        count = popInt64();
    }
}
