package com.yy.platform.baseservice.packet;

import com.yy.platform.baseservice.marshal.Marshallable;

/**
 * A classified counter (tack 58, and the second of a pair), reported as reportCount with
 * conditionClz.
 */
public class StatisSummaryPacket extends Marshallable {
    public int category;
    public String subCategory;
    public String metricsName;
    public long count;
    public int conditionClz;

    @Override
    public void unmarshall(byte[] data) {
        super.unmarshall(data);
        category = popInt();
        subCategory = popString();
        metricsName = popString();
        count = popInt64();
        conditionClz = popInt();
    }
}
