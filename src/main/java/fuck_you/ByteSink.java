/*
 * Abstract target that accepts one byte, or a slice of a byte array.
 */
package fuck_you;

public abstract class ByteSink
{
    abstract void writeByte(int b);

    abstract void writeBytes(byte[] bytes, int offset, int length);
}
