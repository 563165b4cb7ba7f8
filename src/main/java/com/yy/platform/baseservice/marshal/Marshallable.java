package com.yy.platform.baseservice.marshal;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Packs and unpacks the packets exchanged with the native side, little-endian: ints of 4 bytes,
 * longs of 8, byte arrays and strings (UTF-8) after an int length, maps after an int count.
 * A subclass's marshall pushes its fields and returns super.marshall(); its unmarshall calls
 * super.unmarshall(data) and pops them in the same order.
 */
public class Marshallable {
    /**
     * marshall empties this, so each call yields only what was pushed since the last call.
     */
    private ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    /**
     * Empty until unmarshall. A pop before then throws BufferUnderflowException.
     */
    private ByteBuffer mIn = ByteBuffer.allocate(0);

    public byte[] marshall() {
        byte[] data = mOut.toByteArray();
        mOut.reset();
        return data;
    }

    public void unmarshall(byte[] data) {
        // null reads as no bytes. The order is set each time, since wrap gives a big-endian
        // buffer.
        mIn = ByteBuffer.wrap(data == null ? new byte[0] : data).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * What unmarshall has not read: the packet that follows this one in the same data.
     */
    public byte[] remaining() {
        // Consumes the rest, so a second call returns an empty array.
        byte[] rest = new byte[mIn.remaining()];
        mIn.get(rest);
        return rest;
    }

    protected void pushInt(int value) {
        // e.g. 1 is written 01 00 00 00.
        mOut.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array(), 0, 4);
    }

    protected void pushInt64(long value) {
        mOut.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array(), 0, 8);
    }

    protected void pushBytes(byte[] value) {
        byte[] bytes = (value == null) ? new byte[0] : value;
        // A null array goes out as length 0 and pops back as an empty array, not null.
        pushInt(bytes.length);
        mOut.write(bytes, 0, bytes.length);
    }

    protected void pushString(String value) {
        // The length is the UTF-8 byte count, not the char count.
        pushBytes(value == null ? null : value.getBytes(StandardCharsets.UTF_8));
    }

    protected void pushMap(Map<String, String> map) {
        // A null map goes out as count 0 and pops back as an empty map.
        pushInt(map == null ? 0 : map.size());
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                pushString(entry.getKey());
                pushString(entry.getValue());
            }
        }
    }

    protected int popInt() {
        return mIn.getInt();
    }

    protected long popInt64() {
        return mIn.getLong();
    }

    protected byte[] popBytes() {
        // A negative length throws NegativeArraySizeException. A length past the data throws
        // BufferUnderflowException.
        byte[] bytes = new byte[mIn.getInt()];
        mIn.get(bytes);
        return bytes;
    }

    protected String popString() {
        return new String(popBytes(), StandardCharsets.UTF_8);
    }

    protected Map<String, String> popMap() {
        Map<String, String> map = new HashMap<String, String>();
        // A count of 0 or less gives an empty map. A key sent twice keeps its last value.
        for (int i = popInt(); i > 0; i--) {
            // Arguments are evaluated left to right, so the key is popped before the value.
            map.put(popString(), popString());
        }
        return map;
    }

    protected Map<String, Integer> popIntMap() {
        Map<String, Integer> map = new HashMap<String, Integer>();
        for (int i = popInt(); i > 0; i--) {
            // Key first, then a 4-byte value, by the same left-to-right evaluation.
            map.put(popString(), popInt());
        }
        return map;
    }
}
