/*
 * StatKey whose class key is the same for every instance, so only one DefaultKey record can be
 * open at a time, while buckets are still split by url.
 */
package f.g.q.client.stats;

public class DefaultKey extends StatKey {

    @Override
    public String getUniqueKey() {
        return DefaultKey.class + "-" + url;
    }

    @Override
    public String getClassKey() {
        return DefaultKey.class.getName() + "-" + null;
    }
}
