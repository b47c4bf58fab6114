/*
 * Wraps a single ConnectionType, fixed at construction, in a final public field.
 */
package app.prefs;

import com.velledex.agent.messaging.model.ConnectionType;

/*
* A class encapsulating a ConnectionType.
*/
public class ConnectionTypeHolder {

  public final ConnectionType connectionType;

  public ConnectionTypeHolder(final ConnectionType connectionType) {

    this.connectionType = connectionType;
  }
}
