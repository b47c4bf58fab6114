/*
 * Adds a custom toolbar to the base screen, with a title TextView plus optional background and
 * line-break views found in bindViews. The presenter supplies the toolbar's colors and the
 * visibility of the back arrow, info item and settings item. Menu taps, the back key and the arrow
 * all go to the presenter, passing currentFeature where a feature applies. The goTo methods open
 * feature settings, settings, more or web screens through startActivity(intent, false), so this
 * activity stays on the back stack.
 */
package com.velledex.cacheengine.app.main.base;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;

import app.core.R;
import app.prefs.FeatureType;
import app.prefs.ResultCallback;
import app.mvp.HomeLogoClickListener;
import app.mvp.HomeTitleClickListener;
import app.mvp.ToolbarPresenter;
import app.mvp.ToolbarView;

import com.velledex.cacheengine.app.main.more.MoreActivity;
import com.velledex.cacheengine.app.main.settings.SettingsActivity;
import com.velledex.cacheengine.app.main.settings.feature.FeatureSettingsActivity;
import com.velledex.cacheengine.app.main.web.WebViewActivity;

public abstract class BaseToolbarActivity<V extends ToolbarView, P extends ToolbarPresenter<V>>
        extends BaseActivity<V, P>
        implements ToolbarView {

    public static final int NONE = 0;
    private static final int MENU_ID_INFO = R.id.action_info;
    private static final int MENU_ID_SETTINGS = R.id.action_settings;
    private static final int MENU_ID_MORE = R.id.action_more;

    /**
     * Stays null if the layout has no R.id.toolbar, in which case setupToolbar and
     * updateToolbarBackButton throw.
     */
    public Toolbar toolbar;
    /**
     * setupToolbar checks this for null, but the setTitle overloads do not, so they need a layout
     * with txt_title.
     */
    private TextView txtTitle;
    /**
     * This field and vLineBreakTop are optional; their color setters simply return when the layout
     * lacks them.
     */
    private View vBackground;
    private View vLineBreakTop;
    /**
     * Passed to the presenter by the info and settings menu items; it stays HOME unless a subclass
     * assigns it.
     */
    public FeatureType currentFeature = FeatureType.HOME;

    @Override
    public void bindViews() {
        super.bindViews();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        txtTitle = (TextView) findViewById(R.id.txt_title);
        vBackground = findViewById(R.id.v_background);
        vLineBreakTop = findViewById(R.id.v_line_break_top);
    }

    @Override
    public void closeView() {
        finishThisActivity(RESULT_OK);
    }

    public FeatureType getCurrentFeature() {
        return currentFeature;
    }

    /**
     * This and the other goTo methods pass false, so the launched screen returns here on back.
     */
    @Override
    public void goToBlockSettings() {
        Intent intent = FeatureSettingsActivity.createIntent(this, FeatureType.SAFEWEB);
        startActivity(intent, false);
    }

    @Override
    public void goToBondSettings() {
        Intent intent = FeatureSettingsActivity.createIntent(this, FeatureType.BONDING);
        startActivity(intent, false);
    }

    @Override
    public void goToMoreActivity() {
        Intent intent = new Intent(this, MoreActivity.class);
        startActivity(intent, false);
    }

    @Override
    public void goToOptimizeSettings() {
        Intent intent = FeatureSettingsActivity.createIntent(this, FeatureType.OPTIMIZE);
        startActivity(intent, false);
    }

    @Override
    public void goToSecureSettings() {
        Intent intent = FeatureSettingsActivity.createIntent(this, FeatureType.SECUREWIFI);
        startActivity(intent, false);
    }

    @Override
    public void goToSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent, false);
    }

    @Override
    public void goToUrl(String url, String title) {
        Intent intent = WebViewActivity.createIntent(getApplicationContext(), url, title);
        startActivity(intent, false);
    }

    /**
     * super is not called, so the presenter's closeView2 alone decides whether the screen closes.
     */
    @Override
    public void onBackPressed() {
        getPresenter().closeView2();
    }

    /**
     * Because showToolbarMenu returns false by default, no menu appears unless a subclass
     * overrides it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!showToolbarMenu()) {
            return false;
        }

        // Info and settings visibility comes from the presenter, while the more item keeps its
        // inflated state.
        getMenuInflater().inflate(R.menu.activity_home, menu);

        //info
        menu.findItem(MENU_ID_INFO).setVisible(showToolbarInfo());
        //settings
        menu.findItem(MENU_ID_SETTINGS).setVisible(showToolbarSettings());

        // tint every menu icon with the presenter's icon color
        String iconColor = getPresenter().getIconColor();
        // mutate gives each icon its own state so tinting does not leak into other users of the
        // same drawable; parseColor throws IllegalArgumentException on an unparseable color
        // string.
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                icon.mutate();
                icon.setColorFilter(Color.parseColor(iconColor), PorterDuff.Mode.SRC_ATOP);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Back arrow
        if (item.getItemId() == android.R.id.home) {
            getPresenter().closeView2();
            return true;
        }

        // Info button
        if (id == MENU_ID_INFO) {
            getPresenter().openFeatureWebsite(getCurrentFeature());
            return true;
        }

        // Settings button
        if (id == MENU_ID_SETTINGS) {
            getPresenter().openSettings(getCurrentFeature());
            return true;
        }
        // Reached only when the menu was shown, since all three ids come from activity_home.
        if (id == MENU_ID_MORE) {
            getPresenter().goToMore();
            return true;
        }

        // Returning false for any other item lets the framework keep looking for a handler.
        return false;
    }

    //region set view
    public boolean showToolbarBack() {
        return getPresenter().isBackVisible();
    }

    public boolean showToolbarInfo() {
        return getPresenter().isInfoVisible();
    }

    public boolean showToolbarSettings() {
        return getPresenter().isSettingsVisible();
    }

    /**
     * Subclasses override this and return true to get the options menu.
     */
    public boolean showToolbarMenu() {
        return false;
    }
    //endregion

    @Override
    public void setBackgroundColor(String backgroundColor) {
        if(vBackground == null) {
            return;
        }
        vBackground.setBackgroundColor(Color.parseColor(backgroundColor));
    }

    @Override
    public void setLineBreakColor(String color) {
        if(vLineBreakTop == null) {
            return;
        }
        vLineBreakTop.setBackgroundColor(Color.parseColor(color));
    }

    public void setTitle(String title) {
        txtTitle.setText(title);
    }

    @Override
    public void setTitle(@StringRes int res) {
        txtTitle.setText(res);
    }

    /**
     * For example, a string "Step %d of %d" with args 2 and 5 shows "Step 2 of 5".
     */
    public void setTitle(@StringRes int res, Object ... args) {
        txtTitle.setText(String.format(getString(res), args));
    }

    /**
     * setSupportActionBar must run first or getSupportActionBar returns null; the built-in title
     * is hidden because txtTitle displays it instead.
     */
    @Override
    public void setupToolbar(String backgroundColor, String titleColor) {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setElevation(0f);

        toolbar.setBackgroundColor(Color.parseColor(backgroundColor));
        if (txtTitle != null) {
            txtTitle.setTextColor(Color.parseColor(titleColor));
        }

        //fix color status bar.
        int androidVersion = Build.VERSION.SDK_INT;
        // Replaces the transparent color set in BaseActivity.onCreate with the toolbar's
        // background color.
        getWindow().setStatusBarColor(Color.parseColor(backgroundColor));
        // The light-status-bar flag exists from API 23 (M); it is added when Y returns false for
        // the parsed background color and removed when it returns true.
        if (androidVersion >= Build.VERSION_CODES.M) {
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            if (!f.e.a.d.d.o.r.b.Y(Color.parseColor(backgroundColor))) {
                flags = flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags = flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * The presenter's isBackVisible decides the arrow, and both the arrow and the whole toolbar
     * report taps to the same callBack.
     */
    @Override
    public void updateToolbarBackButton(int backIcon, String backColor, String backIconColor, ResultCallback<?> callBack) {
        if (!showToolbarBack()) {
            toolbar.setNavigationIcon(null);
        } else {
            Drawable icon = getResources().getDrawable(backIcon);
            icon = f.e.a.d.d.o.r.b.y0(icon, Color.parseColor(backIconColor));

            toolbar.setNavigationIcon(icon);
            toolbar.setNavigationOnClickListener(new HomeLogoClickListener(callBack));

            toolbar.setOnClickListener(new HomeTitleClickListener(callBack));
        }
    }
}
