/*
 * Feeds every byte written to this sink into the given MessageDigest, either one byte or an array
 * slice per call, so written data ends up hashed.
 */
package fuck_you;

import java.security.MessageDigest;

public class DigestSink extends ByteSink
{
    private final MessageDigest digest;

    public DigestSink(MessageDigest digest)
    {

        this.digest = digest;
    }

    @Override
    void writeByte(int b)
    {

        // The int-to-byte cast keeps only the low eight bits; writing 0x1FF updates the digest
        // with 0xFF.
        this.digest.update((byte)b);
    }

    @Override
    void writeBytes(byte[] bytes, int offset, int length)
    {

        this.digest.update(bytes, offset, length);
    }
}
