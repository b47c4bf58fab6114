/*
 * Fixed set of four special account categories, with no data or behavior attached.
 */
package app.account.store;

public enum AccountType {
  SYNC_PENDING,
  CONN_TESTER,
  NON_MOBOLIZED,
  INTERNAL_URL,
}
