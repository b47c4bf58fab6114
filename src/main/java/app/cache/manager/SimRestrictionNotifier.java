/*
 * Tracks a restricted SIM through the PAUSED_DISALLOWED_SIM preference and notifies once per
 * restriction. notifySimRestricted sets the flag, may start a user notification built from the
 * config's title and body, and sends one broadcast per configured action with the reason, operator
 * and carrier. Calls made while the flag is set only log. clearSimRestriction resets the flag so
 * the next restriction notifies again.
 */
package app.cache.manager;

import android.content.Context;
import android.content.Intent;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SimRestrictionConfig;

import app.util.FormatHelper;
import app.logging.LoggerProvider;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.util.StringUtils;

import org.slf4j.Logger;

public class SimRestrictionNotifier implements SimRestrictionListener {

    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(SimRestrictionNotifier.class.getSimpleName());

    public final Context context;
    public final PreferencesApi settings;
    public final ExclusionList notificationActions;
    public final ProxyControlBase notificationSender;

    public SimRestrictionNotifier(Context context, PreferencesApi settings, ExclusionList notificationActions, ProxyControlBase notificationSender) {

        this.context = context;
        this.settings = settings;
        this.notificationActions = notificationActions;
        this.notificationSender = notificationSender;
    }

    @Override
    public void clearSimRestriction() {

        // Resetting the flag re-arms notifySimRestricted for the next restriction.
        settings.setBoolean(PrefKey.PAUSED_DISALLOWED_SIM, false);
    }

    @Override
    public void notifySimRestricted(String simOperator, String simCarrierName) {

        // The flag is set before anything is sent, so any later call finds it true and only logs.
        if (!settings.getBoolean(PrefKey.PAUSED_DISALLOWED_SIM)) {

            settings.setBoolean(PrefKey.PAUSED_DISALLOWED_SIM, true);

            SimRestrictionConfig simRestrictionConfig = MoboConfigInstance.get().getGlobal().getSimRestrictionConfig();

            // show a user notification when the config provides its texts
            if (simRestrictionConfig != null && !StringUtils.isEmpty(simRestrictionConfig.getUserNotificationTitle()) && !StringUtils.isEmpty(simRestrictionConfig.getUserNotificationBody())) {
                notificationSender.startSession(13,
                        simRestrictionConfig.getUserNotificationTitle(), simRestrictionConfig.getUserNotificationBody(),
                        true, true);
            }


            // notify via broadcast intents
            Intent intent = new Intent();

            intent.putExtra("notification_reason", 1)
                    .putExtra("network_operator", simOperator)
                    .putExtra("carrier_name", simCarrierName);

            // One broadcast is sent per entry in the exclusion list, and an empty list sends none.
            for (String action : notificationActions.getEntries()) {
                intent.setAction(action);
                f.e.a.d.d.o.r.b.v0(context, intent);
                FormatHelper.logMessage(new StringBuilder().append("Sent notification to ").append(action)
                                .append(" restricted SIM/CarrierName: ").append(simOperator).append(", "),
                        simCarrierName, logger);
            }

        } else {
            // The debug check avoids building the message string when debug logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug("Skipping notification for restricted SIM, already sent "
                        + simOperator + ", " + simCarrierName);
            }
        }
    }
}
