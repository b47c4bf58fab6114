/*
 * StatKey for one url. Its class key ends in a fixed 0, so there is at most one open record per
 * url, and StatisticsManager keeps that record open across ends.
 */
package f.g.q.client.stats;

public class UrlStatKey extends StatKey {

    @Override
    public int hashCode() {
        // Hashes by url, so the url must be set first.
        return url.hashCode();
    }

    @Override
    public String getUniqueKey() {
        return UrlStatKey.class + "-" + url;
    }

    @Override
    public String getClassKey() {
        return UrlStatKey.class.getName() + "-" + url + "-" + 0;
    }
}
