/*
 * Checks ByteDecoder on a fixed layout: a three-byte ASCII imei, one skipped byte, and a two-byte
 * big-endian rssi. Fields are read in the order they were appended, from a given offset. The
 * result comes either as a JSONObject or as a TrajectoryDO.
 */
package com.seltaren.star.atlas.driver.util;

import com.alibaba.fastjson.JSONObject;
import com.seltaren.star.atlas.driver.common.dataobject.TrajectoryDO;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ByteDecoderTest {

    /**
     * A null converter still uses up its byte but yields no value, as the assertNull below shows.
     */
    private final ByteDecoder decoder = ByteDecoder.build()
            .append("imei", 3, bytes -> new String(bytes, StandardCharsets.US_ASCII))
            .append("skipped", 1, null)
            .append("rssi", 2, bytes -> (int) ByteBuffer.wrap(bytes).getShort());

    /**
     * From offset 2: '8','6','1' give imei "861", 0x7F is skipped, and 0x01 0x02 read as a short
     * give 0x0102 = 258.
     */
    private final byte[] bytes = {9, 9, '8', '6', '1', 0x7F, 0x01, 0x02};

    @Test
    public void decodesNamedFieldsAtAnOffset() {
        JSONObject fields = decoder.decode(2, bytes);
        assertEquals("861", fields.getString("imei"));
        assertNull(fields.get("skipped"));
        assertEquals(258, (int) fields.getInteger("rssi"));

        TrajectoryDO trajectory = decoder.decode(2, bytes, TrajectoryDO.class);
        assertEquals("861", trajectory.getImei());
        assertEquals(258, (int) trajectory.getRssi());
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void tooFewBytesThrow() {
        // Offset 3 plus 6 bytes of fields needs index 8, but the array ends at index 7.
        decoder.decode(3, bytes);
    }
}
