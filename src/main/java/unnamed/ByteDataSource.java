/*
 * Message whose content is exposed as a raw byte array.
 */
package unnamed;

public interface ByteDataSource extends Message
{
  public abstract byte[] getBytes();
}
