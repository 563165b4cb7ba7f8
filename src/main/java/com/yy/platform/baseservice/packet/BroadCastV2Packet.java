/*
 * Decodes a string-group broadcast into public fields: one 8-byte sender uid, five length-prefixed
 * UTF-8 strings, then the raw payload, in this order.
 */
package com.yy.platform.baseservice.packet;

import com.yy.platform.baseservice.marshal.Marshallable;

/**
 * A broadcast to a string group, fields in the order of
 * IServiceStrGroupBroadcastNotify.onBroadCastFromStrGroup.
 */
public class BroadCastV2Packet extends Marshallable {
    public long int64SenderUid;
    public String strSubscribe;
    public String strSendSource;
    public String region;
    public String channelName;
    public String uri;
    public byte[] content;

    @Override
    public void unmarshall(byte[] data) {
        super.unmarshall(data);
        // Unlike BroadCastPacket, subscribe and source are strings and uri follows channelName, so
        // the two layouts are not interchangeable.
        int64SenderUid = popInt64();
        strSubscribe = popString();
        strSendSource = popString();
        region = popString();
        channelName = popString();
        uri = popString();
        content = popBytes();
    }
}
