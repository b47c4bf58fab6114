package app.blacklist;

/**
 * Holds one parsed change: its kind, and the name and value taken from the line.
 */
public class ChangeEntry {
  public ChangeEntry(ChangeType changeType, String name, String value) {
    this.type = changeType;
    this.name = name;
    this.value = value;
  }

  public final ChangeType type;
  public final String name;
  public final String value;
}
