/*
 * Decodes a numeric-group broadcast into public fields: three 8-byte ids, three UTF-8 strings,
 * then a length-prefixed payload, read in exactly this order.
 */
package com.yy.platform.baseservice.packet;

import com.yy.platform.baseservice.marshal.Marshallable;

/**
 * A broadcast to a numeric group, fields in the order of IServiceBroadcastNotify.onBroadCast.
 */
public class BroadCastPacket extends Marshallable {
    public long int64SenderUid;
    public long int64Subscribe;
    public long int64SendSource;
    public String uri;
    public String region;
    public String channelName;
    public byte[] content;

    @Override
    public void unmarshall(byte[] data) {
        // Must come first: it wraps the data as little-endian, and each pop below reads from that
        // buffer.
        super.unmarshall(data);
        int64SenderUid = popInt64();
        int64Subscribe = popInt64();
        int64SendSource = popInt64();
        uri = popString();
        region = popString();
        channelName = popString();
        content = popBytes();
    }
}
