package app.core.engine;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * What the kernel socket tables need to be named: the package manager that names an app's uid and
 * the names of the shared system uids (below 10000), which own sockets but have no package of
 * their own. The proc reader (app.net.stats.ProcNetUidResolver) is built from it.
 */
public class ProcStatsReader {
    /** Android's fixed system uids that own sockets (root, system, phone, media, dns, shell ...). */
    public static final int[] SYSTEM_UIDS = {1000, 1001, 1002, 1010, 1013, 1016, 1019, 1020, 1021, 1027,
            1037, 1041, 1046, 1051, 1052, 1073, 2000};

    public final Context context;

    public ProcStatsReader(Context context) {
        this.context = context;
    }

    public PackageManager getPackageManager() {
        return context.getPackageManager();
    }

    /** uid -> the name the package manager gives the shared uid ("android.uid.system:1000" ...). */
    public Map<Integer, String> getSharedUidNames() {
        Map<Integer, String> names = new HashMap<>();
        // Uid 0 is named directly without asking the package manager, because it is not in
        // SYSTEM_UIDS.
        names.put(0, "root");
        PackageManager pm = getPackageManager();
        for (int uid : SYSTEM_UIDS) {
            String name = pm.getNameForUid(uid);
            // A uid the package manager has no name for is left out of the map. Callers must
            // handle a uid that has no entry.
            if (name != null) {
                names.put(uid, name);
            }
        }
        return names;
    }
}
