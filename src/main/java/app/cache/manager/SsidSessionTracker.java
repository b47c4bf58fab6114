/*
 * Sessions are booked in two phases: recordSession merges per-SSID observations into the shared
 * pending state under the lock, and fixupSessions later drains a state's entries and turns each
 * one into increments and corrections on that SSID's row for today. Row reads and writes go
 * through the store cast to WifiSessionDao, and each database block is bracketed by flush and
 * close on its AbstractSqlDao view. The accelerated and deadzone flags only turn on, and each
 * change is booked by moving counts between counters. postSessionsBefore runs stored SQL for every
 * row up to a date in one transaction.
 */
package app.cache.manager;

import f.g.q.j.database.CombinedDb;
import f.g.q.j.database.DatabaseCommand;
import app.agent.db.mapping.AbstractSqlDao;
import app.agent.db.mapping.WifiSessionDao;
import app.cache.aggregate.IntermediateStorage;
import app.cache.stats2.RetryCounters;
import app.db.jdbc.RowValues;
import app.logging.LoggerProvider;
import app.prefs.Diagnostics;
import app.traffic.NetUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Tracks per-SSID Wi-Fi session counts (protected, accelerated, deadzone) for the current day.
 * If the day's db record already exists it is updated, else a new record is inserted.
 * Use {@link WifiSessionDao}
 */
public class SsidSessionTracker implements IntermediateStorage {
    public static final Logger LOG =
            LoggerProvider.INSTANCE.loggerFactory.getLogger(SsidSessionTracker.class.getSimpleName());

    /**
     * Guards pending, the state passed to fixupSessions and the entries' fields; database calls
     * run outside it.
     */
    public final Object lock = new Object();

    public final CombinedDb sessionStore;

    /**
     * Per-call results of fixupSessions, reset at its start; fixupWasDone starts true when
     * protection is unknown and, once set, stays true for later entries, while the other two are
     * recomputed per entry.
     */
    public boolean fixupWasDone;
    public boolean acceleratedChanged;


    public boolean deadzoneChanged;

    public SessionState pending = new SessionState();
    public final List<SessionState> ssidEntries = new ArrayList<>();

    public SsidSessionTracker(CombinedDb sessionStore) {
        this.sessionStore = sessionStore;
    }

    /**
     * Drains state's entries and books each against today's row, returning how many were drained
     * (0 on an empty map, with nothing written). The snapshot copies the flags into newState
     * without entries, then clears the map, so entries added afterwards wait for a later call. SQL
     * errors are logged per entry and do not stop later entries or the final flag merge.
     */
    public final int fixupSessions(SessionState state) {
        fixupWasDone = false;
        acceleratedChanged = false;
        deadzoneChanged = false;

        List<SsidEntry> toFixup = new ArrayList<>();

        SessionState newState = new SessionState();
        boolean[] notAccelerated = {false};
        boolean[] notDeadzone = {false};

        synchronized (lock) {
            newState.protectedFlag = state.protectedFlag;
            newState.deadzoneFlag = state.deadzoneFlag;
            newState.acceleratedFlag = state.acceleratedFlag;

            fixupWasDone = (state.protectedFlag == null);

            // Read once, so every entry below is compared with the flags as they were before the
            // loop, even after an earlier entry sets them.
            readFlags(state, notAccelerated, notDeadzone);
            //NOTE: toFixUp is never null
            toFixup.addAll(state.ssidEntries.values());
            state.ssidEntries.clear();
        }

        //NOTE: toFixup is never null
        for (SsidEntry entry : toFixup) {
            boolean wasUnprotected = false;
            // Example: state not yet accelerated and entry.accelerated true gives true; if the
            // state was already accelerated it stays false whatever the entry says.
            acceleratedChanged = notAccelerated[0] && entry.accelerated;
            deadzoneChanged = notDeadzone[0] && entry.deadzone;
            synchronized (lock) {
                // Unknown protection on both sides with something to count: marking it false lets
                // saveSessionForDate below book it as unprotected instead of skipping it.
                if (state.protectedFlag == null && entry.protectedState == null &&
                        (entry.accelerated || entry.deadzone)) {
                    fixupWasDone = true;
                    entry.protectedState = false;
                    LOG.warn("SSID session: ssid={} protected state unknown, setting false",
                            entry.ssid);
                } else if (wasUnprotected(state, entry.protectedState)) {
                    fixupWasDone = true;
                    wasUnprotected = true;
                    LOG.warn("SSID session: ssid={} was unprotected, now protected");
                }
            }
            // Reverses a session booked as unprotected: one failures count is removed, and the
            // counter for the state's accelerated/deadzone combination moves from its unprotected
            // to its protected counterpart, the pairs updateSessionRow uses; saveSessionForDate
            // below adds the protected count.
            if (wasUnprotected) {
                Diagnostics.assertWithMessage(state.protectedFlag != null && !state.protectedFlag
                                && entry.protectedState != null && entry.protectedState,
                        "SSID session: invalid fixup " + state.protectedFlag + " -> " + entry.protectedState);
                try {
                    ((AbstractSqlDao) sessionStore).flush();
                    long date = NetUtils.truncateToDay(System.currentTimeMillis());

                    List<RetryCounters> intermediateStorages =
                            ((WifiSessionDao) sessionStore).selectBySsidAndDateRange(entry.ssid, date, date);

                    Diagnostics.assertWithMessage(intermediateStorages.size() == 1,
                            "Expected 1 row for ssid=" + entry.ssid + "/" + date);
                    // With zero or several rows the assertion reports it and the row is left
                    // unchanged.
                    if (intermediateStorages.size() == 1) {
                        RetryCounters counters = intermediateStorages.get(0);
                        counters.addFailures(-1);

                        synchronized (lock) {
                            if (state.acceleratedFlag && state.deadzoneFlag) {
                                counters.addAckCount(-1);
                                counters.addSentCount(1);
                            } else if (state.acceleratedFlag) {
                                counters.addRetries(-1);
                                counters.addSuccessCount(1);
                            } else if (state.deadzoneFlag) {
                                // failures is also updateSessionRow's protected-deadzone counter,
                                // so here it nets out: 3 becomes 2 then 3 again while cancelCount
                                // drops by one.
                                counters.addCancelCount(-1);
                                counters.addFailures(1);
                            }
                        }

                        ((WifiSessionDao) sessionStore).updateSessionCounts(counters.name, counters.attempts,
                                counters.failures, counters.pendingCount, counters.successCount,
                                counters.cancelCount, counters.retries, counters.sentCount,
                                counters.ackCount, counters.expiry, 0);
                        LOG.warn("SSID session: fixed ssid={}/{} from unprotected -> protected",
                                counters.name, date);
                    }
                } catch ( SQLException e) {
                    LOG.error("SSID session: error updating session", e);
                } finally {
                    ((AbstractSqlDao) sessionStore).close();
                }
            }

            boolean isProtectedChanged = fixupWasDone;
            boolean isAcceleratedChanged = acceleratedChanged;
            boolean isDeadzoneChanged = deadzoneChanged;
            String currentSsid = entry.ssid;
            Boolean curProtectedState = entry.protectedState;
            // Rows are keyed by the empty string for a null SSID, the same mapping recordSession
            // applies.
            if (currentSsid == null) {
                currentSsid = "";
            }

            long date = NetUtils.truncateToDay(System.currentTimeMillis());

            try {
                ((AbstractSqlDao) sessionStore).flush();
                // This must run first because it inserts today's row when missing, while
                // updateSessionRow writes only when exactly one row exists.
                if (isProtectedChanged && curProtectedState != null) {
                     saveSessionForDate(currentSsid, date, curProtectedState);
                }

                if (isAcceleratedChanged || isDeadzoneChanged) {
                    // Protected if either the pre-loop state or this entry says so; null counts as
                    // not protected.
                    boolean isProtectedFlag = newState.protectedFlag != null && newState.protectedFlag
                            || curProtectedState != null && curProtectedState;
                    updateSessionRow(newState, isAcceleratedChanged, isDeadzoneChanged,
                            isProtectedFlag, currentSsid, date);
                }

            } catch (SQLException error) {
                LOG.error("SSID session: enqueueSession error", error);
            } finally {
                ((AbstractSqlDao) sessionStore).close();

            }

            // Merges the results back so later calls see the new protection and keep the
            // accelerated and deadzone flags set.
            synchronized (lock) {
                if (fixupWasDone && entry.protectedState != null) {
                    state.protectedFlag = entry.protectedState;
                }
                if (acceleratedChanged) {
                    state.acceleratedFlag = true;
                }
                if (deadzoneChanged) {
                    state.deadzoneFlag = true;
                }
            }
        }
        return toFixup.size();
    }

    /**
     * Writes the negated flags into element 0 of each array, used as out-parameters; callers hold
     * the lock so both come from one consistent state.
     */
    public static void readFlags(SessionState state, boolean[] notAccelerated, boolean[] notDeadzone) {
        //NOTE: this assertion makes sure the arrays contains at least one element.
        Diagnostics.assertTrue(notAccelerated.length > 0 && notDeadzone.length > 0);
        notAccelerated[0] = !state.acceleratedFlag;
        notDeadzone[0] = !state.deadzoneFlag;
    }

    /**
     * Example: false then true gives true; null on either side, a true state, or false then false
     * give false.
     */
    public static boolean wasUnprotected(SessionState state, Boolean isProtected) {
        return state.protectedFlag != null && !state.protectedFlag && isProtected != null && isProtected;
    }

    /**
     * Merges one observation into pending, keyed by SSID with null stored as the empty string.
     * Calls that add nothing return early: protection already known and not an
     * unprotected-to-protected upgrade, and no accelerated or deadzone flag newly turned on. For
     * an existing entry, a null isProtected keeps the old value and the flags only turn on.
     */
    public final void recordSession(String ssid, Boolean isProtected,
                                    boolean accelerated, boolean deadzone) {
        boolean[] notAccelerated = {false};
        boolean[] notDeadzone = {false};
        boolean changed;
        synchronized (lock) {
            changed = (pending.protectedFlag == null) || wasUnprotected(pending, isProtected);
            readFlags(pending, notAccelerated, notDeadzone);
        }

        // Example: pending protected=true, accelerated=true, deadzone=false; a call with
        // accelerated=true, deadzone=false returns here, while deadzone=true goes on.
        if (!changed && (!notAccelerated[0] || !accelerated)
                && (!notDeadzone[0] || !deadzone)) {
            LOG.trace("SSID session: ssid={} nothing to update (protected/accelerated/deadzone={}/{}/{})",
                    ssid, isProtected, accelerated, deadzone);
            return;
        }

        if (ssid == null) {
            ssid = "";
        }
        synchronized (lock) {
            SsidEntry entry = pending.ssidEntries.get(ssid);
            if (entry == null) {
                entry = new SsidEntry(ssid, isProtected, accelerated, deadzone);
                LOG.debug("SSID Session: ssid={} isProtected/accelerated/deadzone={}/{}/{} created",
                        ssid, entry.protectedState, entry.accelerated, entry.deadzone);
            } else {
                if (isProtected != null) {
                    entry.protectedState = isProtected;
                }
                if (accelerated) {
                    entry.accelerated = true;
                }

                if (deadzone) {
                    entry.deadzone = true;
                }
                LOG.trace("SSID Session: ssid={} isProtected/accelerated/deadzone={}/{}/{} updated",
                        ssid, entry.protectedState, entry.accelerated, entry.deadzone);
            }
            // Needed for a new entry; for an existing one it re-stores the same object.
            pending.ssidEntries.put(ssid, entry);
        }
    }

    /**
     * Moves one session's count on today's row after its accelerated or deadzone flag turned on,
     * given state's flags before the change; at least one change flag must be set. Each
     * combination has a protected/unprotected counter pair: successCount/retries for accelerated,
     * failures/cancelCount for deadzone, sentCount/ackCount for both.
     */
    public final void updateSessionRow(SessionState state, boolean isAcceleratedChanged, boolean isDeadzoneChanged,
                                       boolean isProtectedFlag, String currentSsid, long date) throws SQLException {
        Diagnostics.assertTrue(isAcceleratedChanged || isDeadzoneChanged);
        List<RetryCounters> intermediateStorages =
                ((WifiSessionDao) sessionStore).selectBySsidAndDateRange(currentSsid, date, date);
        if (intermediateStorages.size() == 1) {
            RetryCounters counters = intermediateStorages.get(0);
            if (isAcceleratedChanged && isDeadzoneChanged) {
                if (isProtectedFlag) {
                    counters.addSentCount(1);
                    if (state.acceleratedFlag) {
                        counters.addSuccessCount(-1);
                    }

                    if (state.deadzoneFlag) {
                        counters.addFailures(-1);
                    }
                } else {
                    counters.addAckCount(1);
                    if (state.acceleratedFlag) {
                        counters.addRetries(-1);
                    }
                    if (state.deadzoneFlag) {
                        counters.addCancelCount(-1);
                    }
                }
            } else if (isAcceleratedChanged) {
                // Example: protected, already deadzone, now accelerated: failures 4 to 3 and
                // sentCount 1 to 2, moving the session from deadzone-only to both.
                if (isProtectedFlag) {
                    if (state.deadzoneFlag) {
                        counters.addFailures(-1);
                        counters.addSentCount(1);
                    } else {
                        counters.addSuccessCount(1);
                    }
                } else {
                    if (state.deadzoneFlag) {
                        counters.addCancelCount(-1);
                        counters.addAckCount(1);
                    } else {
                        counters.addRetries(1);
                    }
                }
            } else if (isDeadzoneChanged) {
                if (isProtectedFlag) {
                    if (state.acceleratedFlag) {
                        counters.addSuccessCount(-1);
                        counters.addSentCount(1);
                    } else {
                        counters.addFailures(1);
                    }

                } else {
                    if (state.acceleratedFlag) {
                        counters.addRetries(-1);
                        counters.addAckCount(1);
                    } else {
                        counters.addCancelCount(1);
                    }
                }
            }
            ((WifiSessionDao) sessionStore).updateSessionCounts(counters.name, counters.attempts, counters.failures,
                    counters.pendingCount, counters.successCount, counters.cancelCount, counters.retries,
                    counters.sentCount, counters.ackCount, counters.expiry, 0);
            LOG.info("SSID session: updated ssid={}/{} protected/accelerated/deadzone={}/{}/{}",
                    currentSsid, date, isProtectedFlag, isAcceleratedChanged, isDeadzoneChanged);
        } else {
            Diagnostics.assertWithMessage(false, "Expected 1 row for ssid=" + currentSsid +
                    " date=" + date +
                    ", got " + intermediateStorages.size());
        }

    }

    /**
     * Counts one session as protected or unprotected: one row gets attempts or failures
     * incremented, no row gets an insert with secured or unsecured count 1 and all other counts 0.
     * isProtected is unboxed, so it must be non-null; fixupSessions checks this first.
     */
    public final void saveSessionForDate(String ssid, long date, Boolean isProtected) throws SQLException {
        int secured = 0;
        int unsecured = 0;
        Diagnostics.assertTrue(true);

        List<RetryCounters> intermediateStorages = ((WifiSessionDao) sessionStore).selectBySsidAndDateRange(ssid,
                date, date);

        if (intermediateStorages.size() == 1) {
            RetryCounters counters = intermediateStorages.get(0);
            if (isProtected) {
                counters.addAttempts(1);
            } else {
                counters.addFailures(1);
            }
            ((WifiSessionDao) sessionStore).updateSessionCounts(counters.name, counters.attempts, counters.failures,
                    counters.pendingCount, counters.successCount, counters.cancelCount, counters.retries,
                    counters.sentCount, counters.ackCount, counters.expiry, 0);
            LOG.info("SSID session: updated ssid={} date={} isProtected={} newTotal={}",
                    ssid, date, isProtected, (isProtected ? counters.attempts : counters.failures));
        } else if (intermediateStorages.isEmpty()) {
            if (isProtected) {
                secured = 1;
            } else {
                unsecured = 1;
            }

            // The insert goes straight through the DAO's connection into wifi_session_count, with
            // each column's type registered beside its value.
            AbstractSqlDao dao = (WifiSessionDao) sessionStore;
            Integer zero = 0;
            RowValues row = new RowValues();
            row.types.put("ssid", String.class);
            row.values.put("ssid", ssid);
            row.types.put("secured_count", Integer.class);
            row.values.put("secured_count", secured);
            row.types.put("unsecured_count", Integer.class);
            row.values.put("unsecured_count", unsecured);
            row.types.put("protected_boosted_count", Integer.class);
            row.values.put("protected_boosted_count", zero);
            row.types.put("unprotected_boosted_count", Integer.class);
            row.values.put("unprotected_boosted_count", zero);
            row.types.put("date", Long.class);
            row.values.put("date", date);
            row.types.put("posted_to_mmc", Integer.class);
            row.values.put("posted_to_mmc", zero);
            row.types.put("attempt_post_to_mmc_date", Integer.class);
            row.values.put("attempt_post_to_mmc_date", zero);
            row.types.put("boosted_session_state", Integer.class);
            row.values.put("boosted_session_state", zero);
            row.types.put("protected_deadzone_count", Integer.class);
            row.values.put("protected_deadzone_count", zero);
            row.types.put("unprotected_deadzone_count", Integer.class);
            row.values.put("unprotected_deadzone_count", zero);
            row.types.put("protected_deadzone_accelerated_count", Integer.class);
            row.values.put("protected_deadzone_accelerated_count", zero);
            row.types.put("unprotected_deadzone_accelerated_count", Integer.class);
            row.values.put("unprotected_deadzone_accelerated_count", zero);
            dao.connection.insert("wifi_session_count", row);
            LOG.info("SSID session: created ssid={} date={} isProtected={}",
                    ssid, date, isProtected);
        } else {
            Diagnostics.assertWithMessage(false, "Expected 0 or 1 rows for ssid=" + ssid +
                    " date=" + date +
                    ", got " + intermediateStorages.size());

        }
    }

    /**
     * Selects every row dated 0 through date, then in one transaction fetches the SQL text stored
     * under each row's timestamp and executes it; any SQLException propagates after the store is
     * closed.
     */
    public void postSessionsBefore(final long date) throws SQLException {
        try {
            ((AbstractSqlDao) sessionStore).flush();
            final List<RetryCounters> intermediateStorages =
                    ((WifiSessionDao) sessionStore).selectByDateRange(0, date);

            // Runs the statement built for each selected row within one transaction.
            DatabaseCommand cmd = new DatabaseCommand() {
                @Override
                public void execute() throws SQLException {
                    for (RetryCounters s : intermediateStorages) {
                        String sql = ((WifiSessionDao) sessionStore).getStringById(s.getTimestamp());
                        ((WifiSessionDao) sessionStore).connection.executeScript(sql);
                    }
                }
            };
            ((AbstractSqlDao) sessionStore).runInTransaction(cmd);
        } catch (SQLException e) {
            throw e;
        } finally {
            ((AbstractSqlDao) sessionStore).close();
        }
    }

    /**
     * Session-wide flags plus per-SSID entries; protectedFlag null means unknown, and this class
     * only ever turns the two boolean flags on.
     */
    public static class SessionState {
        public final Map<String, SsidEntry> ssidEntries = new HashMap<>();
        public Boolean protectedFlag;
        public boolean acceleratedFlag;
        public boolean deadzoneFlag;
    }

    /**
     * One SSID's pending observation; protectedState stays null until known, and fixupSessions may
     * set it to false.
     */
    public static class SsidEntry {
        public final String ssid;
        public Boolean protectedState;
        public boolean accelerated;
        public boolean deadzone;

        public SsidEntry(String ssid, Boolean isProtected, boolean accelerated, boolean deadzone) {
            this.ssid = ssid;
            this.protectedState = isProtected;
            this.accelerated = accelerated;
            this.deadzone = deadzone;
        }
    }
}
