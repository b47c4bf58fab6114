package app.console;

import com.velledex.agent.messaging.model.ConnectionType;

/**
 * Holds the enabled flag and the current connection type.
 *
 */
public class ConnectionState
{
   /**
    * Starts enabled; both fields are volatile so that writes are seen by other threads.
    */
   public volatile boolean enabled = true;
   public volatile ConnectionType connectionType;
}
