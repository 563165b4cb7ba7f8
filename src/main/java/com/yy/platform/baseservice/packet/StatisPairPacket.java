package com.yy.platform.baseservice.packet;

import com.yy.platform.baseservice.marshal.Marshallable;

/**
 * A detail and a summary (type 59): the detail's fields, then the summary's.
 */
public class StatisPairPacket extends Marshallable {
    public StatisDetailPacket first = new StatisDetailPacket();
    public StatisSummaryPacket second = new StatisSummaryPacket();

    @Override
    public void unmarshall(byte[] data) {
        first.unmarshall(data);
        // The summary starts where the detail's fields end. remaining() hands over only those
        // unread bytes.
        second.unmarshall(first.remaining());
    }
}
