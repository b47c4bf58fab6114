/*
 * Rebuilds the home screen's row of up to four feature status slots. It asks the presenter's
 * connection monitor for each configured feature's status, wraps each in a StatusInfo, and then
 * writes labels, icons, icon tint and click listeners into the fragment's fixed label and image
 * views, indexed by slot. Label and separator visibility depends on how many features were
 * collected. Once labels are set, it posts a LineCountSynchronizer to the longest label's
 * TextView.
 */
package app.home.branding;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.util.StringUtils;
import app.dimens.DrawableIds;
import app.mvp.Presenter;
import app.prefs.Diagnostics;
import app.prefs.FeatureType;
import app.prefs.ServiceState2;
import app.setup.model.StatusInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class HomeFeaturesBinder implements Presenter.Callback2
{
    public final BrandingConfig branding;
    public final HomePresenter presenter;
    
    public HomeFeaturesBinder(final HomePresenter homePresenter, final BrandingConfig branding) {
        this.presenter = homePresenter;
        this.branding = branding;
    }
    
    @Override
    public final void apply(final Object o) {
        final HomePresenter presenter = this.presenter;
        final BrandingConfig brandingConfig2 = this.branding;
        final ArrayList<StatusInfo> features = new ArrayList<>();
        // Iteration follows the display order from the global feature UI config, so slot i on
        // screen is the i-th feature kept from this list.
        final Iterator<FeatureType> iterator = MoboConfigInstance.get().getGlobal().getFeatureUI().getDisplayOrderAsUIFeatureList().iterator();
        while (iterator.hasNext()) {
            final FeatureType featureType = iterator.next();
            final ConnectionType connectionType = presenter.userSession.connectionType;
            final ServiceState2 serviceState = presenter.notificationHelper.getConnectionState();
            // Status is looked up with the feature from the config list. The texts below use the
            // feature chosen by the switch, so both must stay in step.
            final StatusInfo.Status status = presenter.connectionMonitor.getStatus(featureType, connectionType, serviceState);
            final FeatureType feature;
            // Ordinals 0 to 3 map onto fixed constants. Any other ordinal raises the diagnostic
            // assertion and the continue skips it, so it takes no slot.
            switch (featureType.ordinal()) {
                case 0:
                    feature = FeatureType.SECUREWIFI;
                    break;
                case 1:
                    feature = FeatureType.OPTIMIZE;
                    break;
                case 2:
                    feature = FeatureType.SAFEWEB;
                    break;
                case 3:
                    feature = FeatureType.BONDING;
                    break;
                default:
                    Diagnostics.assertWithMessage(false, "Unknown feature");
                    continue;
            }
            final String featureDisplayName = FeatureUIConfig.getFeatureDisplayName(feature);
            final String featureHomeStatusTitle = FeatureUIConfig.getFeatureHomeStatusTitle(feature);
            final String featureDescription = FeatureUIConfig.getFeatureDescription(feature);
            final String statusText = presenter.connectionMonitor.getStatusText(feature, status);
            features.add(new StatusInfo(feature, featureDisplayName, featureHomeStatusTitle, featureDescription, status, statusText));
        }
        // Every index from here on reads this copy, not the list being built.
        final List<StatusInfo> statuses = new ArrayList<>(features);
        final String backgroundColorHex = brandingConfig2.getBackgroundColorHex();
        final String foregroundColorHex = brandingConfig2.getForegroundColorHex();
        final String settingActiveColorHex = brandingConfig2.getSettingActiveColorHex();
        final String settingInactiveColorHex = brandingConfig2.getSettingInactiveColorHex();
        final boolean shouldOverrideFeatureStatusIconColor = brandingConfig2.isShouldOverrideFeatureStatusIconColor();
        final HomeFragment homeFragment = (HomeFragment)o;
        // The adapter is cleared before the slots are rebound, so no items from an earlier run
        // remain.
        homeFragment.adapter.clear();
        final int size = statuses.size();
        // The four label views and four image views are paired by index. Slot i uses list.get(i)
        // and asList2.get(i).
        final List<TextView> list = Arrays.asList(homeFragment.featureStatusName0, homeFragment.featureStatusName1, homeFragment.featureStatusName2, homeFragment.featureStatusName3);
        final List<ImageView> asList2 = Arrays.asList(homeFragment.featureStatusImage0, homeFragment.featureStatusImage1, homeFragment.featureStatusImage2, homeFragment.featureStatusImage3);
        // Label 0 and its image are never hidden here. Sizes 1 to 4 show exactly size labels and
        // size minus one separators. For size 2, label 1 and separator 1 are shown and slots 2 and
        // 3 are gone. A size of 0 matches no branch and leaves every visibility as it was.
        if (size == 1) {
            homeFragment.featureStatusName3.setVisibility(8);
            homeFragment.featureStatusName2.setVisibility(8);
            homeFragment.featureStatusName1.setVisibility(8);
            homeFragment.featureStatusSeparator3.setVisibility(8);
            homeFragment.featureStatusSeparator2.setVisibility(8);
            homeFragment.featureStatusSeparator1.setVisibility(8);
        }
        else if (size == 2) {
            homeFragment.featureStatusName3.setVisibility(8);
            homeFragment.featureStatusName2.setVisibility(8);
            homeFragment.featureStatusSeparator3.setVisibility(8);
            homeFragment.featureStatusSeparator2.setVisibility(8);
            homeFragment.featureStatusName1.setVisibility(0);
            homeFragment.featureStatusSeparator1.setVisibility(0);
        }
        else if (size == 3) {
            homeFragment.featureStatusName3.setVisibility(8);
            homeFragment.featureStatusSeparator3.setVisibility(8);
            homeFragment.featureStatusName2.setVisibility(0);
            homeFragment.featureStatusName1.setVisibility(0);
            homeFragment.featureStatusSeparator2.setVisibility(0);
            homeFragment.featureStatusSeparator1.setVisibility(0);
        }
        else if (size == 4) {
            homeFragment.featureStatusName3.setVisibility(0);
            homeFragment.featureStatusName2.setVisibility(0);
            homeFragment.featureStatusName1.setVisibility(0);
            homeFragment.featureStatusSeparator3.setVisibility(0);
            homeFragment.featureStatusSeparator2.setVisibility(0);
            homeFragment.featureStatusSeparator1.setVisibility(0);
        }
        // the longest label is remembered so the line counts can be synchronized afterwards
        int longestIndex = -1;
        int longestLength = 0;
        for (int i = 0; i < size; i++) {
            String title = statuses.get(i).subtitle;
            // A blank subtitle falls back to the title, so the short home status title wins when
            // it exists.
            if (StringUtils.isBlank(title)) {
                title = statuses.get(i).title;
            }
            // With several slots, only the first space becomes a line break, for example "Secure
            // Wifi" becomes "Secure\nWifi". The length is unchanged, since one character replaces
            // one.
            if (size > 1) {
                title = title.replaceFirst(" ", "\n");
            }
            if (title.length() > longestLength) {
                longestLength = title.length();
                longestIndex = i;
            }
            list.get(i).setText(title);
            final ImageView imageView = asList2.get(i);
            // Status ordinal 0 gets the disabled icon and the inactive colour. Ordinal 1 gets the
            // "on" icon and ordinal 2 the "enabled not running" icon. Both of those, and any
            // higher ordinal, use the active colour.
            final int ordinal = statuses.get(i).status.ordinal();
            String iconColorHex;
            if (ordinal != 0) {
                if (ordinal != 1) {
                    if (ordinal == 2) {
                        imageView.setImageResource(DrawableIds.ic_status_enabled_not_running);
                    }
                }
                else {
                    imageView.setImageResource(DrawableIds.ic_status_on);
                }
                iconColorHex = settingActiveColorHex;
            }
            else {
                imageView.setImageResource(DrawableIds.ic_status_disabled);
                iconColorHex = settingInactiveColorHex;
            }
            // The tint is parsed only when the branding asks for an override. Color.parseColor
            // throws IllegalArgumentException on a malformed hex string.
            if (shouldOverrideFeatureStatusIconColor) {
                imageView.setColorFilter(Color.parseColor(iconColorHex));
            }
            final FeatureType feature = statuses.get(i).connection;
            final String description = statuses.get(i).description;
            final View imageView2 = asList2.get(i);
            // The tooltip listener gets the branding background and foreground colours along with
            // the feature and its description.
            imageView2.setOnClickListener(new FeatureTooltipClickListener(homeFragment, feature, imageView2, description, backgroundColorHex, foregroundColorHex));
            // The label's listener is built around the image view of the same slot.
            list.get(i).setOnClickListener(new ClickForwarder(homeFragment, imageView2));
        }
        // longestIndex is still -1 when no slots exist or every label is empty, and then no
        // synchronizer is posted.
        if (longestIndex != -1) {
            final TextView textView = list.get(longestIndex);
            // View.post queues the synchronizer on the view's message queue, so it runs after this
            // binding pass.
            textView.post(new LineCountSynchronizer(homeFragment, textView));
        }
    }
}
