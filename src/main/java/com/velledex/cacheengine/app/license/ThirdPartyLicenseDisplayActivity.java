/*
 * Shows the third-party license text in a scrollable TextView, with a branded progress bar and a
 * loading label while the text is fetched. onCreate binds the views, sets the localized title and
 * label, and tints the progress bar's two drawable layers from the global branding colors.
 * onResume starts a LicenseLoadTask on a new thread, with a LicenseLoadCallback bound to this
 * activity, only when the text view is still empty and no load has begun. The textLock and
 * loadStarted fields are the state that keeps a second load from starting.
 */
package com.velledex.cacheengine.app.license;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velledex.cacheengine.app.main.base.BaseToolbarActivity;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.logging.LoggerProvider;
import app.mvp.Presenter;
import app.mvp.ToolbarPresenter;
import app.mvp.ToolbarView;
import app.license2.LicenseLoadCallback;
import app.license2.LicenseLoadTask;
import app.core.resources.R;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public class ThirdPartyLicenseDisplayActivity extends BaseToolbarActivity {
    public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(ThirdPartyLicenseDisplayActivity.class.getSimpleName());
    public View loadingView;
    public TextView licenseText;
    /**
     * Monitor held while onResume reads the license text length; it is public, so code given this
     * activity can take the same lock.
     */
    public final Object textLock = new Object();
    /**
     * Set when the first load is launched and never cleared here, so a later onResume that still
     * finds empty text does not start a second thread.
     */
    public AtomicBoolean loadStarted = new AtomicBoolean(false);
    @Override
    public Presenter createPresenter() {
        return new LicensePresenter();
    }

    @Override
    public int getLayoutId() {
        return R.layout.third_party_licenses;
    }

    @Override
    public void onCreate(Bundle in) {
        super.onCreate(in);
        setTitle(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.thirdPartyLicenses.name()));

        ProgressBar progressView = findViewById(R.id.progress);
        loadingView = findViewById(R.id.loading_view);
        TextView loadingLabel = findViewById(R.id.loading_text);
        licenseText = findViewById(R.id.third_party_licenses_text);

        loadingLabel.setText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.loadingPleaseWait.name()));
        // Lets the TextView scroll its own long content without a ScrollView.
        licenseText.setMovementMethod(new ScrollingMovementMethod());

        //update theme

        LayerDrawable ld = (LayerDrawable) progressView.getProgressDrawable();
        // Layer 0 is tinted as the track and layer 1 as the fill; the cast and the indexes require
        // a LayerDrawable with at least two layers, or this throws.
        Drawable backgroundDrawable = ld.getDrawable(0);
        Drawable progressDrawable = ld.getDrawable(1);


        BrandingConfig branding = MoboConfigInstance.get().getGlobal().getBrandingConfig();
        // SRC_IN keeps each layer's shape and alpha but replaces its color; Color.parseColor
        // throws IllegalArgumentException on a malformed hex string.
        backgroundDrawable.setColorFilter(Color.parseColor(branding.getForegroundLineDividerColorHex()), PorterDuff.Mode.SRC_IN);
        progressDrawable.setColorFilter(Color.parseColor(branding.getMainColorHex()), PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean textSet = false;
        synchronized (textLock) {
            // Text that is already present, as when returning to the activity, means no reload.
            if (licenseText != null && licenseText.getText().length() > 0) {
                textSet = true;
            }
        }

        if (!textSet && !loadStarted.get()) {
            loadStarted.set(true);
            // The loading overlay is made visible before the thread starts; nothing in this class
            // hides it again.
            loadingView.setVisibility(View.VISIBLE);

            LicenseLoadCallback callback = new LicenseLoadCallback(this);
            new Thread(new LicenseLoadTask(this, callback)).start();
        }
    }

    /**
     * Presenter whose only change is to show the toolbar back control.
     */
    public static class LicensePresenter extends ToolbarPresenter<ToolbarView> {
        @Override
        public boolean isBackVisible() {
            return true;
        }
    }
}
