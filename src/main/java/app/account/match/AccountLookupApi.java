package app.account.match;

/**
 * Declares no methods; AccountLookup implements it.
 */
public interface AccountLookupApi {
}
