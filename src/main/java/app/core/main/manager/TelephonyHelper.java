package app.core.main.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import app.cache.manager.ExclusionList;

import java.util.ArrayList;
import java.util.List;

/**
 * The telephony notifier of the component: reads the active SIMs' operators (MCC+MNC), leaving out
 * operators that the exclusion list names.
 */
public class TelephonyHelper {
    public final Context context;
    public final ExclusionList exclusionList;

    public TelephonyHelper(Context context, ExclusionList exclusionList) {
        this.context = context;
        this.exclusionList = exclusionList;
    }

    /**
     * MCC+MNC of every active subscription; empty without READ_PHONE_STATE or before API 22, so the
     * caller falls back to the default SIM.
     */
    @SuppressLint("MissingPermission")
    public List<String> getActiveSimOperators() {
        List<String> operators = new ArrayList<>();
        // SubscriptionManager exists only from API 22 (LOLLIPOP_MR1), so older devices always get
        // the empty list.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return operators;
        }
        SubscriptionManager manager =
                (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        if (manager == null) {
            return operators;
        }
        List<SubscriptionInfo> infos;
        // Without READ_PHONE_STATE this call throws SecurityException; the empty list is returned
        // instead of passing the error on.
        try {
            infos = manager.getActiveSubscriptionInfoList();
        } catch (SecurityException e) {
            return operators;
        }
        // A null list, as when no SIM is active, also gives the empty list.
        if (infos == null) {
            return operators;
        }
        for (SubscriptionInfo info : infos) {
            // The MNC is zero-padded to two digits, e.g. MCC 310 and MNC 4 give "31004".
            String mccMnc = String.format("%03d%02d", info.getMcc(), info.getMnc());
            // A null exclusion list keeps every operator; otherwise the entry must match the
            // formatted string exactly.
            if (exclusionList == null || !exclusionList.getEntries().contains(mccMnc)) {
                operators.add(mccMnc);
            }
        }
        return operators;
    }
}
