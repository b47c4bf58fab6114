/*
 * Matches user names against accounts and finds accounts that need a changed password. matchesUser
 * splits both sides on a backslash into domain and name, compares domains only when both are
 * present, then compares names using the case rule from the account's app config. needsPassword
 * checks a candidate's URL and label, then compares a Base64 form of the password with the
 * candidate's stored certificate. Instances only hold a normalized user name and domain.
 */
package app.account.match;

import account.store.Account2;
import account.store.AccountHelper;

public class Credentials {

    public final String username;
    public final String domain;

    /**
     * Null or empty username and domain become empty strings; extra and tag are not stored.
     */
    public Credentials(String username, String domain, String extra, Object tag) {
        this.username = username != null && username.length() > 0 ? username : "";
        this.domain = domain != null && domain.length() > 0 ? domain : "";
    }

    public static boolean matchesUser(String user, Account2 account) {
        // both values may have the form "domain\\user"
        String accountUser = account.getLabel();
        String userDomain = "";
        String accountDomain;
        if (accountUser != null && accountUser.length() > 0) {
            // 92 is the backslash character; text before the first one is the domain and text
            // after it is the name.
            int indexOf = accountUser.indexOf(92);
            if (indexOf != -1) {
                String name = indexOf < accountUser.length() ? accountUser.substring(indexOf + 1) : "";
                accountDomain = accountUser.substring(0, indexOf);
                accountUser = name;
            } else {
                accountDomain = "";
            }
        } else {
            accountUser = "";
            accountDomain = "";
        }
        if (user != null && user.length() > 0) {
            int indexOf2 = user.indexOf(92);
            if (indexOf2 != -1) {
                String name = "";
                if (indexOf2 < user.length()) {
                    name = user.substring(indexOf2 + 1);
                }
                userDomain = user.substring(0, indexOf2);
                user = name;
            }
        } else {
            user = "";
        }
        // A domain on only one side never causes a mismatch: "CORP\alice" against plain "alice"
        // skips this check and goes on to compare names.
        if (accountDomain.length() > 0 && userDomain.length() > 0 && !userDomain.equalsIgnoreCase(accountDomain)) {
            return false;
        }
        // Two empty names match without consulting the app config; otherwise the account's config
        // picks a case-insensitive or an exact comparison.
        return accountUser.length() <= 0 && user.length() <= 0 ? true : AccountHelper.resolveAppConfig(account).isUsernameIgnoreCase() ? user.equalsIgnoreCase(accountUser) : user.equals(accountUser);
    }

    public String getUsername() {
        return this.username;
    }


    /**
     * True when the candidate is another account for the same URL under the previous user name
     * whose stored password differs from the current one, so it needs the new password too.
     */
    public static boolean needsPassword(Account2 account, Account2 candidate, String prevUsername,
            String currentPassword) {
        if (candidate == null || candidate == account || candidate.url == null
                || !candidate.url.equals(account.url)) {
            return false;
        }
        String label = candidate.label == null ? "" : candidate.label;
        if (!label.equals(prevUsername == null ? "" : prevUsername)) {
            return false;
        }
        String encoded = currentPassword == null ? null : app.prefs.Base64Util.encode(
                currentPassword.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // With no current password, only a candidate that still has a certificate needs updating;
        // otherwise any certificate that differs from the encoded password, including null, does.
        return encoded == null ? candidate.certificate != null : !encoded.equals(candidate.certificate);
    }
}
