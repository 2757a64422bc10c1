package kz.prilano.util.encoders;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Кодировщик, записывающий результат кодирования или декодирования в выходной поток.
 */


public interface Encoder
{
    /**
     * Encode the input data, writing the result to the output stream.
     *
     * @return the number of bytes produced.
     */
    int encode(byte[] data, int off, int length, OutputStream out)
            throws IOException;

    /**
     * Decode the encoded data in input and write the resulting
     * bytes to the output stream.
     *
     * @param data input array of encoded data.
     * @param off start point in data for decoding.
     * @param length the number of bytes in data to be processed.
     * @param out the stream to write decoded bytes to.
     * @return the number of bytes produced.
     */
    int decode(byte[] data, int off, int length, OutputStream out)
            throws IOException;

    /**
     * Decode the encoded String data writing it to the given output stream.
     *
     * @return the number of bytes produced.
     */
    int decode(String data, OutputStream out) throws IOException;
}
