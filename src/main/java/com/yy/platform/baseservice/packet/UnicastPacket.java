package com.yy.platform.baseservice.packet;

import com.yy.platform.baseservice.marshal.Marshallable;

/**
 * A unicast pushed by the service, fields in the order of IServiceUnicastNotify.onUnicast.
 */
public class UnicastPacket extends Marshallable {
    public long int64SrcUid;
    public String srcRegion;
    public String channelName;
    public String msgName;
    public byte[] content;

    @Override
    public void unmarshall(byte[] data) {
        super.unmarshall(data);
        // Only the uid has a fixed 8 bytes. Each string and content carries its own 4-byte length
        // first.
        int64SrcUid = popInt64();
        srcRegion = popString();
        channelName = popString();
        msgName = popString();
        content = popBytes();
    }
}
