/*
 * Checks Proto's framing, where a frame cut short at the end is dropped, and its field parser,
 * which stops at the first incomplete field.
 */
package com.calvatra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

public class ProtoTest {
    private static final Proto PROTO = Proto.INSTANCE;

    @Test
    public void framesCarryALengthAndATruncatedLastFrameIsDropped() {
        // A frame is a zero byte, then the payload length as four big-endian bytes, then the
        // payload.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 3, 7, 8, 9}, PROTO.frame(new byte[]{7, 8, 9}));

        // The third frame keeps 7 of its 8 bytes: the whole 5-byte header but only two of its
        // three payload bytes, so unframe returns just the first two frames.
        byte[] body = PROTO.message(PROTO.frame(new byte[]{1}), PROTO.frame(new byte[]{2, 3}),
                Arrays.copyOf(PROTO.frame(new byte[]{4, 5, 6}), 7));
        List<byte[]> frames = PROTO.unframe(body);
        assertEquals(2, frames.size());
        assertArrayEquals(new byte[]{2, 3}, frames.get(1));
    }

    @Test
    public void parseReadsEachWireTypeAndStopsAtTruncatedInput() {
        byte[] message = PROTO.message(PROTO.stringField(1, "space-1"), PROTO.intField(2, 300),
                PROTO.doubleField(3, 48.5), PROTO.stringField(4, ""), PROTO.stringField(5, "fin"));
        List<ProtoField> fields = PROTO.parse(message);
        assertEquals("space-1", PROTO.string(fields, 1));
        assertEquals(300L, fields.get(1).getLongValue());
        assertEquals(48.5, ByteBuffer.wrap(fields.get(2).getBytes()).order(ByteOrder.LITTLE_ENDIAN).getDouble(), 0);
        // The empty string in field 4 gives no entry, so the five written fields parse as four,
        // with the double at index 2.
        assertEquals(4, fields.size());

        List<ProtoField> truncated = PROTO.parse(Arrays.copyOf(message, message.length - 1));
        assertEquals(3, truncated.size());
        // Fourteen bytes hold field 1 (tag, length and seven bytes: 9) and field 2 (tag and a
        // two-byte varint for 300: 3), then end inside the double, so two fields remain.
        assertEquals(2, PROTO.parse(Arrays.copyOf(message, 14)).size());
    }
}
