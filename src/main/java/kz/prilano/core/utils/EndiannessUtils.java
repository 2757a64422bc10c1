/*
 * Detects UTF-16 byte order from a two-byte order mark and swaps adjacent byte pairs to flip
 * endianness.
 */
package kz.prilano.core.utils;

import java.nio.ByteOrder;

public class EndiannessUtils {

    /**
     * Only the first two bytes are read: FE FF gives big-endian, FF FE little-endian, anything
     * else throws.
     */
    public ByteOrder getEndianness(byte[] bytes){
        ByteOrder result;
        if((bytes[0] == (byte)0xFE) && (bytes[1] == (byte)0xFF)){
            result = ByteOrder.BIG_ENDIAN;
        } else if ((bytes[0] == (byte)0xFF) && (bytes[1] == (byte)0xFE)){
            result = ByteOrder.LITTLE_ENDIAN;
        } else {
            throw new IllegalArgumentException("Bytes not contains byte order mask");
        }
        return result;
    }

    public byte[] changeEndianness(byte[] array){
        byte[] result;
        if(array == null){
            result = null;
        } else {
            result = new byte[array.length];
            // Steps by two and swaps each pair, so input is expected to have even length;
            // {1,2,3,4} becomes {2,1,4,3}.
            for(int i = 0; i < array.length; i=i+2){
                result[i+1] = array[i];
                result[i] = array[i+1];
            }
        }
        return result;
    }
}
