/*
 * Declares only close, so code holding an open file can release it.
 */
package unnamed;

import java.io.IOException;

/**
 * An open connection, as FileAccess.openFile returns it.
 */
public interface Connection
{
  public abstract void close() throws IOException;
}
