/*
 * Binds the row for the global switch and forwards each checked change to toggleListener, which is
 * read at event time and skipped while null.
 */
package app.settings.feature;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import app.dimens.ViewIds;

/**
 * View holder for the global enable switch.
 */
public class GlobalFeatureViewHolder {
    public final TextView titleView;
    public final Switch enableSwitch;

    public final View topDivider;
    public final View bottomDivider;
    /**
     * The only non-final field, so the listener can be attached after the views are bound.
     */
    public ToggleListener toggleListener;

    public GlobalFeatureViewHolder(View view) {
        titleView = view.findViewById(ViewIds.txt_global);
        // Unlike FeatureViewHolder there is no silent setter, so a programmatic setChecked that
        // changes the state also reaches toggleListener.
        enableSwitch = view.findViewById(ViewIds.switch_enabled);
        topDivider = view.findViewById(ViewIds.v_line_break_top);
        bottomDivider = view.findViewById(ViewIds.line_break_bottom);

        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean toggleValue) {
                ToggleListener toggleListener = GlobalFeatureViewHolder.this.toggleListener;
                if (toggleListener == null) {
                    return;
                }
                toggleListener.onChanged(toggleValue);
            }
        });
    }
}
