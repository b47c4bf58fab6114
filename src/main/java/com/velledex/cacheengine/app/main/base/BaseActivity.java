/*
 * Base screen for the app's MVP activities, tying each one to a presenter that is created lazily
 * and kept in a field. onCreate sets the layout, calls bindViews, calls injectDependencies and
 * makes the status bar transparent. onStart attaches this activity to the presenter and onStop
 * clears the presenter's weak view reference. The start and finish helpers add slide animations to
 * every screen change: launches slide left, and finishes slide right.
 */
package com.velledex.cacheengine.app.main.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.core.R;
import app.logging.LoggerProvider;
import app.cache.manager.ProxyControlBase;
import app.mvp.BasePresenter;
import app.mvp.MvpView;
import app.mvp.Presenter;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

import org.slf4j.Logger;

public abstract class BaseActivity<V extends MvpView, P extends Presenter<V>>
        extends AppCompatActivity
        implements MvpView {

    /**
     * The logger is static, so every subclass logs under the simple name of BaseActivity, not its
     * own class name.
     */
    private static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(BaseActivity.class.getSimpleName());

    /**
     * Only getPresenter sets this field, so one presenter survives each stop and start cycle of
     * the activity.
     */
    private P presenter;

    /**
     * getAppName dereferences this without a null check, so it must be injected before that call.
     */
    @Inject
    public ProxyControlBase uiHelper;

    /**
     * Passed to setContentView in onCreate, before any view lookups.
     */
    public abstract int getLayoutId();

    /**
     * getPresenter calls this only while no presenter is cached, so a null return makes every
     * later getPresenter call create one again.
     */
    public abstract P createPresenter();

    /**
     * Runs in onCreate right after bindViews, so views found there are already set.
     */
    public void injectDependencies() {

    }

    /**
     * Runs right after setContentView, so findViewById can reach the layout's views here.
     */
    public void bindViews() {

    }

    public P getPresenter() {
        if (presenter == null) {
            presenter = createPresenter();
        }
        return presenter;
    }

    /**
     * The new screen slides in from the right while this one slides out to the left; the finish
     * helpers use the mirrored pair.
     */
    private void overrideTransition() {
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    /**
     * setResult comes before finish so the caller receives the code and data; the transition set
     * afterwards replaces the default close animation.
     */
    public void finishThisActivity(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    public void finishThisActivity(int resultCode) {
        setResult(resultCode);
        finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    public String getAppName() {
        return uiHelper.getAppName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());
        bindViews();
        injectDependencies();

        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for setStatusBarColor to take effect;
        // toolbar screens later overwrite this transparent color in setupToolbar.
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
    }

    /**
     * The view is attached before super.onStart, and the cast means the presenter must extend
     * BasePresenter or a ClassCastException is thrown.
     */
    @Override
    public void onStart() {
        ((BasePresenter) getPresenter()).attachView(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        // Only the weak reference's target is cleared; the presenter itself stays cached and the
        // next onStart attaches again.
        WeakReference viewRef = ((BasePresenter) getPresenter()).viewRef;
        if (viewRef != null) {
            viewRef.clear();
        }
        super.onStop();
    }

    @Override
    public void startActivity(Intent intent) {
        // A NullPointerException from the launch is logged and swallowed, and the transition is
        // then skipped because it comes after the launch.
        try {
            super.startActivity(intent);
            overrideTransition();
        } catch (NullPointerException e) {
            LOGGER.error("startActivity Error: ", e);
        }
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        try {
            super.startActivity(intent, options);
            overrideTransition();
        } catch (NullPointerException e) {
            LOGGER.error("startActivity Error: ", e);
        }
    }

    /**
     * Builds an explicit intent for the class, then delegates so the same transition applies.
     */
    public <A extends Activity> void startAnotherActivityForResult(Class<A> activityClass, int requestCode) {
        Intent intent = new Intent(this, activityClass);
        startAnotherActivityForResult(intent, requestCode);
    }

    public void startAnotherActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
        overrideTransition();
    }

    /**
     * Delegates to the one-argument overload, which already catches NullPointerException; with
     * finishPrevious true this activity closes after the launch.
     */
    public void startActivity(Intent intent, boolean finishPrevious) {
        try {
            startActivity(intent);
            overrideTransition();
            if (finishPrevious) {
                finish();
            }
        } catch (NullPointerException e) {
            LOGGER.error("startActivity Error: ", e);
        }
    }
}
