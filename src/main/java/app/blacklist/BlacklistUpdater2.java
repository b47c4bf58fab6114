/*
 * Turns text change lines into operations on a BlacklistStore. Operation.parse reads one line into
 * a ChangeEntry and returns an AddOperation or a RemoveOperation, whose execute calls the store's
 * add or remove. Lines that don't match the format give null, so callers must check for null
 * before calling execute. BlacklistUpdater2 itself only holds a DatabaseWrapper and the store for
 * that work.
 */
package app.blacklist;

import app.device.identity.BlacklistStore;
import app.logging.LoggerProvider;

import java.sql.SQLException;

import org.slf4j.Logger;

public class BlacklistUpdater2 {

  public static final Logger logger;

  static {
    logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(BlacklistUpdater2.class.getName());
  }

  public final DatabaseWrapper cacheConnection;
  public final BlacklistStore connection;

  public BlacklistUpdater2(DatabaseWrapper connection, BlacklistStore store) {
    cacheConnection = connection;
    this.connection = store;
  }

  public static class AddOperation extends Operation {

    public AddOperation(BlacklistStore store, ChangeEntry changeEntry) {
      super(store, changeEntry);
    }

    @Override
    public void execute() throws SQLException {
      // The store receives the value first and the name second, the reverse of the line's
      // "name,value" order.
      this.connection.add(this.entry.value, this.entry.name);
    }
  }

  public static class RemoveOperation extends Operation {

    public RemoveOperation(BlacklistStore store, ChangeEntry changeEntry) {
      super(store, changeEntry);
    }

    @Override
    public void execute() throws SQLException {
      this.connection.remove(this.entry.value, this.entry.name);
    }
  }

  public static abstract class Operation {

    public final BlacklistStore connection;
    public final ChangeEntry entry;

    // Parses a line of the form "+ name,value" or "- name,value"; returns null for anything else.
    public static Operation parse(BlacklistStore store, String entry) {
      ChangeType type;
      // Only the exact two-character prefixes count, so "+x,y" without a space gives null.
      if (entry.startsWith("+ ")) {
        type = ChangeType.TYPE_ADD;
      } else if (entry.startsWith("- ")) {
        type = ChangeType.TYPE_REMOVE;
      } else {
        type = null;
      }

      ChangeEntry changeEntry;
      if (type != null) {
        // Both prefixes are two characters long, so one substring serves both. For example "+
        // ads,host1" leaves "ads,host1", which splits into name "ads" and value "host1". "+ a,b,c"
        // gives three parts and null. "+ a," gives one part, because split drops trailing empty
        // strings, and so also null. ",x" is accepted with an empty name.
        String[] split = entry.substring("+ ".length()).split(",");
        if (split.length == 2) {
          changeEntry = new ChangeEntry(type, split[0], split[1]);
        } else {
          changeEntry = null;
        }
      } else {
        changeEntry = null;
      }

      // A null type and a malformed body both reach this point as a null entry and return null.
      if (changeEntry != null) {
        if (changeEntry.type == ChangeType.TYPE_ADD) {
          return new AddOperation(store, changeEntry);
        } else {
          return new RemoveOperation(store, changeEntry);
        }
      }
      return null;
    }

    public abstract void execute() throws SQLException;

    public Operation(BlacklistStore store, ChangeEntry changeEntry) {
      this.connection = store;
      this.entry = changeEntry;
    }
  }

}
