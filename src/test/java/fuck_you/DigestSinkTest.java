/*
 * Checks that a single byte and an array slice both reach the digest in order, giving the same
 * SHA-256 as hashing "abc" in one call.
 */
package fuck_you;

import static org.junit.jupiter.api.Assertions.*;

import java.security.MessageDigest;
import org.junit.jupiter.api.Test;

class DigestSinkTest
{
    @Test
    void writtenBytesGoIntoTheDigest() throws Exception
    {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        DigestSink sink = new DigestSink(digest);
        sink.writeByte('a');
        // Offset 1 and length 2 take only 'b' and 'c', leaving out 'x' and 'y'.
        sink.writeBytes(new byte[] { 'x', 'b', 'c', 'y' }, 1, 2);

        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(new byte[] { 'a', 'b', 'c' }), digest.digest());
    }
}
