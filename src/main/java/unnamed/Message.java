/*
 * Gives a created message its destination address before it is sent.
 */
package unnamed;

/**
 * A message that a MessageConnector creates and sends to its address.
 */
public interface Message
{
  public abstract void setAddress(String address);
}
