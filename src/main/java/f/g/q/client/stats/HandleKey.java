/*
 * StatKey that opens records per handleId but groups finished records by url, so handles sharing a
 * url land in one bucket.
 */
package f.g.q.client.stats;

public class HandleKey extends StatKey {
    public Long handleId = null;

    public HandleKey() {
    }

    @Override
    public String getUniqueKey() {
        // A bucket cannot be keyed without a url, so a null url fails at once, with the handle id
        // in the message.
        if (url == null) {
            throw new AssertionError("Url is null for hInternetHandle: " + handleId);
        }
        return HandleKey.class + "-" + url;
    }

    @Override
    public String getClassKey() {
        return HandleKey.class.getName() + "-" + handleId;
    }

    public HandleKey(Long handleId) {
        this.handleId = handleId;
    }
}
