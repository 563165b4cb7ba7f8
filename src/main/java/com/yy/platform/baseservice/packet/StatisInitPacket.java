/*
 * Decodes a named batch of statistic records: the name, an int item count, then for each item
 * three maps in a fixed order.
 */
package com.yy.platform.baseservice.packet;

import com.yy.platform.baseservice.marshal.Marshallable;

/**
 * Named records (type 55, and the init report), each reported as reportStatisticContentTemporary.
 */
public class StatisInitPacket extends Marshallable {
    public String name;
    public StatisInitBody.StatisInitItem[] items;

    @Override
    public void unmarshall(byte[] data) {
        super.unmarshall(data);
        name = popString();
        // A count of 0 leaves an empty array, and StatisManager.report then forwards no record.
        items = new StatisInitBody.StatisInitItem[popInt()];
        for (int i = 0; i < items.length; i++) {
            items[i] = new StatisInitBody.StatisInitItem();
            items[i].delayedValues = popIntMap();
            items[i].intValues = popIntMap();
            items[i].stringValues = popMap();
        }
    }
}
