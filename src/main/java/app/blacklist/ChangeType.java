package app.blacklist;

/**
 * Whether a parsed change line adds an entry or removes one.
 */
public enum ChangeType {
  TYPE_ADD,
  TYPE_REMOVE
}
