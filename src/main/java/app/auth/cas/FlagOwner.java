package app.auth.cas;

/**
 * A scheduled refresh step that knows its authenticator, so that its completion callback can
 * release the authenticator's refresh flag.
 */
public abstract class FlagOwner implements Runnable {
    /**
     * The authenticator whose refresh flag the completion callback releases.
     */
    public final CasAuthenticator outer;

    public FlagOwner(CasAuthenticator outer) {
        this.outer = outer;
    }
}
