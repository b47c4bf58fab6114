/*
 * A legend entry that shows an application's icon beside a color bar and exposes the app's label
 * as a tooltip. setLegendApp looks up the icon and label through PackageManager, then updateLabel
 * publishes legendText as the tooltip, replacing it with a localized "other" string when
 * useOtherLabel is set. Child views are looked up again on demand, because the constructor lookups
 * return null when the children are added after construction.
 */
package com.velledex.cacheengine.app.view;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velledex.common.config.LocalizedTextConfig;

import androidx.appcompat.widget.TooltipCompat;

import app.dimens.ViewIds;

public class CustomAppLegendLabelView extends RelativeLayout {

    public View colorBar;
    public ImageView appIcon;
    public String legendText;
    /**
     * When true, updateLabel overwrites any app label with the localized singular "other" text, so
     * it must be set before setLegendApp or updateLabel runs.
     */
    public boolean useOtherLabel = false;

    public CustomAppLegendLabelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.findViews();
    }

    public CustomAppLegendLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.findViews();
    }

    public CustomAppLegendLabelView(Context context) {
        super(context);
        this.findViews();
    }

    public final void findViews() {
        this.colorBar = this.findViewById(ViewIds.v_app_col);
        this.appIcon = (ImageView) findViewById(ViewIds.img_app_icon);
    }

    public final void updateLabel() {

        if(this.useOtherLabel) {
            this.legendText = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.otherSingular.name());
        }

        TooltipCompat.setTooltipText(this, this.legendText);

        // A tap is turned into a long click, so the tooltip label is reached by a plain
        // tap as well.
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performLongClick();
                return;
            }
        });
    }

    public void setColorHex(String hexColor) {
        if(this.colorBar == null) {
            findViews();
        }

        // Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException on anything it cannot parse.
        colorBar.setBackgroundColor(Color.parseColor(hexColor));
    }

    public void setLegendApp(String packageName) {
        if(this.appIcon == null) {
            this.findViews();
        }

        try {
            PackageManager packageManager = getContext().getPackageManager();
            Drawable icon = packageManager.getApplicationIcon(packageName);
            this.appIcon.setImageDrawable( icon );
            ApplicationInfo applicationInfo = getContext().getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // The label is the app's display label, or "Unknown" if no ApplicationInfo came back.
            this.legendText = (String) (applicationInfo != null ? getContext().getPackageManager().getApplicationLabel(applicationInfo) : "Unknown");
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed gets the system default app icon, and its package
            // name itself, e.g. "com.example.app", becomes the tooltip text.
            this.appIcon.setImageResource(android.R.drawable.sym_def_app_icon);
            this.legendText = packageName;
        }

        // Runs on both the found and not-found paths, so the tooltip and tap handler are set
        // either way.
        this.updateLabel();
    }
}
