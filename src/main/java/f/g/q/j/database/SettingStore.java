/*
 * Empty marker over DbOperations for settings storage.
 */
package f.g.q.j.database;

public interface SettingStore extends DbOperations {
}
