package kz.prilano.util.encoders;

/**
 * Translators are low level converters for binary-to-text and othe binary encodings
 */


public interface Translator
{
    /**
     * Returns the size of a block in an encoded array
     *
     */
    int getEncodedBlockSize();

    /**
     * Encode the input data into the output byte array.
     *
     * @return the number of bytes produced.
     */
    int encode(byte[] in, int inOff, int length, byte[] out, int outOff);

    /**
     * Returns the size of a block in a decoded array
     *
     */
    int getDecodedBlockSize();

    /**
     * Decode the encoded input data into the output byte array.
     *
     * @return the number of bytes produced.
     */
    int decode(byte[] in, int inOff, int length, byte[] out, int outOff);
}
