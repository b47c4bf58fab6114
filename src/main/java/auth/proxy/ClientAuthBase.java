/*
 * Adds nothing to AuthSourceBase; DcpAuthContext casts auth sources to it to read prefs.
 */
package auth.proxy;

public abstract class ClientAuthBase extends AuthSourceBase {



}
