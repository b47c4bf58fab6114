package app.prefs;

import com.velledex.agent.messaging.model.ConnectionType;

import java.util.Objects;

/**
 * Describes a connection: its {@link ConnectionType}, subtype, security type and name.
 */
public class ConnectionTypeInfo {

  public final ConnectionType connectionType;
  public final String subType;
  public final String securityType;
  public String name;

  /**
   * Construct an instance with ConnectionType.NONE.
   */
	public ConnectionTypeInfo() {

    // Empty subtype, not applicable security, and a null name, so the name falls back to "NONE".
    this(ConnectionType.NONE, "", WifiSecurityType.NOT_APPLICABLE.toString(), null);
  }

  /**
   * Returns a boolean indicating if the current connection type is secure
   *
   * @return <code>true</code> if the connection is secure, <code>false</code> otherwise
   */
  public boolean isSecure() {
		// Only a WIFI connection whose subtype is not exactly "SECURED" counts as insecure; every
		// other connection type is secure.
		return !(this.connectionType == ConnectionType.WIFI && !this.subType.equals("SECURED"));
  }

  @Override
  public boolean equals(Object other) {

    boolean equal;

    if (this == other) {
      equal = true;
    } else if ((other == null) || (ConnectionTypeInfo.class != other.getClass())) {
      equal = false;
    } else {
      final ConnectionTypeInfo otherInfo = (ConnectionTypeInfo) other;

      // Compares all four fields, including the mutable name; hashCode uses the same ones.
      final app.util.EqualsBuilder eh = new app.util.EqualsBuilder();
      eh.append(this.connectionType, otherInfo.connectionType);
      eh.append(this.subType, otherInfo.subType);
      eh.append(this.securityType, otherInfo.securityType);
      eh.append(this.name, otherInfo.name);

      equal = eh.isEqual;
    }

    return equal;
  }

  @Override
  public int hashCode() {

    final app.util.HashBuilder builder = new app.util.HashBuilder(17, 37);
    builder.append(this.connectionType);
    builder.append(this.subType);
    builder.append(this.securityType);
    builder.append(this.name);

    return builder.total;
  }

  @Override
  public String toString() {

    return "ConnectionTypeInfo: connectionType=" + this.connectionType + " subType=" + this.subType
      + " name=" + this.name + " isSecure=" + this.isSecure()
      + " securityType=" + this.securityType;
  }

  /**
   * @param connectionType The ConnectionType.
   * @param subType The ConnectionSubType (can be null).
   * @param wifiSecuritySubType The WifiSecuritySubType.
   */
  public ConnectionTypeInfo(final ConnectionType connectionType, final String subType,
      final WifiSecurityType wifiSecuritySubType) {

    // Stores the security type by its label, e.g. WPA2 becomes "WPA2".
    this(connectionType, subType, wifiSecuritySubType.toString(), null);
  }

  /**
   * @param connectionType The ConnectionType.
   * @param subType The ConnectionSubType (can be null).
   * @param securityType The security type.
   * @param name The name of the network; the connection type's name is used when it is blank.
   */
  public ConnectionTypeInfo(final ConnectionType connectionType, final String subType,
      final String securityType, final String name) {

    this.connectionType = Objects.requireNonNull(connectionType, "ConnectionType cannot be null.");
    // A null subtype is stored as "UNKNOWN", so isSecure never sees null.
    this.subType = (subType != null) ? subType : "UNKNOWN";
    this.securityType = Objects.requireNonNull(securityType, "SecurityType cannot be null.");
    // When the name is blank the enum constant's name is used, e.g. WIFI gives "WIFI".
    if (app.util.StringUtils.isBlank(name)) {
      this.name = connectionType.name();
    } else {
      this.name = name;
    }
  }
}
