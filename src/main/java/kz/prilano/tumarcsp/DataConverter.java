/*
 * Converts between Java strings or byte arrays and zero-terminated byte buffers. Going to bytes
 * appends a single 0 terminator, and coming back cuts at the first zero byte, located by
 * getSizeWithoutNulls.
 */
package kz.prilano.tumarcsp;

import kz.prilano.core.UtilCM;

public class DataConverter {

    /**
     * Uses the default charset and adds a terminator, so "ab" becomes {97,98,0}; null in gives
     * null out.
     */
    public static byte[] stringToByteArray(String str) {
        byte[] result;
        if(str == null){
            result = null;
        } else {
            byte[] srcByte = str.getBytes();
            int srcLength = srcByte.length;
            result = new byte[srcLength + 1];
            System.arraycopy(srcByte, 0, result, 0, srcLength);
            result[srcLength] = 0;
        }
        return result;
    }

    /**
     * Copies into a buffer one byte longer so the source is left unchanged and the last byte is 0.
     */
    public static byte[] byteArrayToByteArray(byte[] srcByte) {
        byte[] result;
        if(srcByte == null){
            result = null;
        } else {
            int srcLength = srcByte.length;
            result = new byte[srcLength + 1];
            System.arraycopy(srcByte, 0, result, 0, srcLength);
            result[srcLength] = 0;
        }
        return result;
    }

    /**
     * Конвертация bytes в string.
     *
     * @param array - Ссылка на массив bytes
     * @return string или null
     */
    public static String byteArrayToString(byte[] array) {
        String s;
        // new String never yields null, so null is returned only for a null array.
        if ((array != null) && ((s = new String(array)) != null)) {
            return s;
        } else {
            return null;
        }
    }

    /**
     * Decodes only the bytes before the first zero: {72,105,0,7} with "US-ASCII" gives "Hi"; an
     * unsupported charset is caught, printed and yields null.
     */
    public static String byteArrayToStringWithoutNulls(byte[] array, String charEnc) {
        String temString = null;
        try {
            if (array == null) {
                return null;
            }

            // With no zero byte the whole array is decoded without copying.
            if (getSizeWithoutNulls(array, 0) == array.length) {
                temString = new String(array, charEnc);
            } else {
                temString = new String(UtilCM.copyByte(array, 0, getSizeWithoutNulls(array, 0)), charEnc);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        if (temString != null) {
            return temString;
        } else {
            return null;
        }
    }

    /**
     * Определяет размер массива byte[]
     *
     * @param data   - массив bytes
     * @param offset - начальный индекс
     * @return размер массива без нулей, начиная с offset и до первого нулевого
     * значения
     */
    public static int getSizeWithoutNulls(byte[] data, int offset) {
        int size = 0;

        // Counting stops at the first zero or the array end: {0x41,0x42,0,0x43} from offset 0
        // gives 2, and an offset at or past the length gives 0.
        for (int i = offset; i < data.length; i++) {
            if (data[i] == 0) {
                break;
            } else {
                size++;
            }
        }

        return size;
    }
}
