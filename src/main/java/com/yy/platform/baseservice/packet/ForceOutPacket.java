package com.yy.platform.baseservice.packet;

import com.yy.platform.baseservice.marshal.Marshallable;

/**
 * The service put the user out, fields in the order of IForceUnBindNotify.onForceOut.
 */
public class ForceOutPacket extends Marshallable {
    public long user;
    public int reasonType;
    public String reason;

    @Override
    public void unmarshall(byte[] data) {
        super.unmarshall(data);
        // user takes 8 bytes and reasonType 4. Swapping the pops would misalign reason.
        user = popInt64();
        reasonType = popInt();
        reason = popString();
    }
}
