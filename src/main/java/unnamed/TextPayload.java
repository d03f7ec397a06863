/*
 * Message carrying a String payload that can be read and replaced.
 */
package unnamed;

public interface TextPayload extends Message
{
  public abstract String getPayload();
  public abstract void setPayload(String data);
}
