/*
 * Connection that creates messages from a type string, for which text, binary and multipart
 * constants are given, and sends them.
 */
package unnamed;

import java.io.InterruptedIOException;

public interface MessageConnector extends Connection
{
  public static final String TEXT_MESSAGE = "text";
  public static final String BINARY_MESSAGE = "binary";
  public static final String MULTIPART_MESSAGE = "multipart";
  
  public abstract Message newMessage(String messageType);
  public abstract void send(Message msg) throws InterruptedIOException;
}
