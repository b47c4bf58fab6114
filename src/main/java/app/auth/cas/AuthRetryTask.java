/*
 * A Runnable that asks the refresher's authenticator to fetch configuration, passing 0, null and a
 * ClearSecondFlagCallback built around this task.
 */
package app.auth.cas;

public class AuthRetryTask implements Runnable {

    public final CasAuthenticator.DefaultAuthRefresher owner;

    public AuthRetryTask(CasAuthenticator.DefaultAuthRefresher refresher) {
        this.owner = refresher;
    }

    @Override
    public void run() {
        owner.authenticator.fetchConfiguration(0, null, new ClearSecondFlagCallback(this));
    }
}
