/*
 * Immutable pair of a domain and a uid used as a lookup key.
 */
package app.account.store;

public class AccountLookupKey {

  public final String domain;
  public final Integer uid;

  public  AccountLookupKey(String domain, Integer uid) {
    this.domain = domain;
    this.uid = uid;
  }

}
