package com.yy.platform.baseservice.packet;

import com.yy.platform.baseservice.marshal.Marshallable;

/**
 * A return code (type 57, and the first of a pair), reported as reportReturnCode.
 */
public class StatisDetailPacket extends Marshallable {
    public int category;
    public String subCategory;
    public long returnCode;
    public String extra;

    @Override
    public void unmarshall(byte[] data) {
        super.unmarshall(data);
        category = popInt();
        subCategory = popString();
        // returnCode takes 8 bytes. StatisPairPacket reads the summary from whatever this leaves
        // unread.
        returnCode = popInt64();
        extra = popString();
    }
}
