/*
 * Decodes a fixed-layout byte record into named values: append registers fields in order, each
 * with a byte length and an optional decoder, and decode walks the array from an offset, giving
 * each field the next length bytes. Results go into a fastjson JSONObject keyed by field name,
 * which the typed overload converts to a bean. length reports the summed byte width of all
 * appended fields.
 */
package com.seltaren.star.atlas.driver.util;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.DecoderException;

/**
 * 字节解码器
 */
public class ByteDecoder {
    /**
     * Running total of appended field lengths; a record read from offset spans offset to
     * offset+length-1.
     */
    private int length = 0;
    private class Meta {
        private String name;
        private int length;
        private MetaDecoder decoder;
        public Meta(String name, int length, MetaDecoder decoder) {
            this.name = name;
            this.length = length;
            this.decoder = decoder;
        }
    }

    public int length() {
        return length;
    }

    private class ByteReader {
        private int i = 0;
        private byte[] bytes;

        public ByteReader(int offset, byte[] bytes) {
            this.i = offset;
            this.bytes = bytes;
        }

        /**
         * No bounds check of its own; a record running past the array end throws
         * ArrayIndexOutOfBoundsException here.
         */
        private byte read() {
            byte data = bytes[i];
            i++;
            return data;
        }
    }

    private List<Meta> metas = new ArrayList<>();

    public static ByteDecoder build() {
        return new ByteDecoder();
    }

    /**
     * Returns this so calls chain; a repeated name makes the later field's value replace the
     * earlier one in the result.
     */
    public ByteDecoder append(String name, int length, MetaDecoder decoder) {
        metas.add(new Meta(name, length, decoder));
        this.length += length;
        return this;
    }

    public JSONObject decode(int offset, byte[] bytes) {
        return decodeMap(offset, bytes);
    }

    public <T> T decode(int offset, byte[] bytes, Class<T> clazz) {
        JSONObject result = decodeMap(offset, bytes);
        return result.toJavaObject(clazz);
    }

    /**
     * Fields a(2) then b(1) read from offset 3 take bytes 3-4 for a and byte 5 for b. A null
     * decoder still consumes its bytes and maps the name to null; a decoder exception is rethrown
     * wrapped with the field name.
     */
    private JSONObject decodeMap(int offset, byte[] bytes) {
        JSONObject result = new JSONObject(metas.size());
        ByteReader reader = new ByteReader(offset, bytes);
        for(Meta meta : metas) {
            byte[] metaBytes = new byte[meta.length];
            for(int i=0; i < meta.length; i++) {
                metaBytes[i] = reader.read();
            }
            try {
                Object o = meta.decoder != null ? meta.decoder.decode(metaBytes) : null;
                result.put(meta.name, o);
            } catch (Exception e) {
                throw new RuntimeException("decode exception,name=" + meta.name, e);
            }
        }

        return result;
    }

    public interface MetaDecoder<T> {
        T decode(byte[] bytes);
    }

    public interface MetaDecoders{

    }

    public static void main(String[] args) throws DecoderException {
    }
}
