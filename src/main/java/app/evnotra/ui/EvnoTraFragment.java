/*
 * Fragment that shows one feature highlight card. Its presenter is passed in through newInstance
 * rather than built here, so createPresenter only returns it. bindBackground looks up the views.
 * onViewCreated then attaches this view, starts the background stats load and runs the presenter's
 * label binding. Binders cast the view back to this class and write its public fields directly.
 * Two click areas send taps to the FeatureListener, either as a click or as a focus request,
 * depending on how much of the card is on screen.
 */
package app.evnotra.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import app.dimens.LayoutRes;
import app.dimens.ViewIds;
import app.feature.listener.FeatureListener;
import app.mvp.BackgroundPresenter;
import app.mvp.BaseFragment;
import app.prefs.FeatureType;

import java.lang.ref.WeakReference;

public class EvnoTraFragment extends BaseFragment implements EvnoTraView {

    /**
     * The id passed back to the listener on each click or focus request.
     */
    public int featureId;
    /**
     * Only OPTIMIZE changes behaviour here: for it, both click halves report a primary click.
     */
    public FeatureType featureType;
    public EvnoTraPresenter presenter;
    public FeatureListener listener;

    public TextView titleView;
    public TextView subLabelView;
    public ImageView iconView;
    public TextView lastTimeView;
    public TextView mainValueView;
    public TextView mainLabelView;
    public TextView mainUnitsView;
    public TextView subValueView;
    public TextView subUnitsView;

    public View topHalfClickView;
    public View bottomHalfClickView;

    /**
     * Read from the fragment the presenter currently holds; when it is false, taps are dropped.
     */
    public boolean clickEnabled = true;

    public static EvnoTraFragment newInstance(final int featureId, final FeatureType featureType, final EvnoTraPresenter presenter, final FeatureListener listener) {

        EvnoTraFragment fragment = new EvnoTraFragment();
        fragment.featureId = featureId;
        fragment.featureType = featureType;
        fragment.presenter = presenter;
        fragment.listener = listener;
        // Retaining the instance keeps the presenter, listener and ids across configuration
        // changes, because they are held only in fields and not in arguments.
        fragment.setRetainInstance(true);

        return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        // Attaching comes first because the stats task and getInstallAge read the view through the
        // presenter's weak reference, and fall back when there is none.
        getPresenter().attachView(this);
        // Starts loading stats off the main thread; the results reach the views later through
        // PresenterUpdateTask.
        getPresenter().onResume2();
        ((EvnoTraPresenter) getPresenter()).onResume();

        // Needs bindBackground to have filled the click views already. The top half is always
        // primary, and the bottom half is secondary except for OPTIMIZE.
        if (FeatureType.OPTIMIZE == featureType) {
            topHalfClickView.setOnClickListener(new FeatureClickListener(true));
            bottomHalfClickView.setOnClickListener(new FeatureClickListener(true));
        } else {
            topHalfClickView.setOnClickListener(new FeatureClickListener(true));
            bottomHalfClickView.setOnClickListener(new FeatureClickListener(false));
        }
    }

    /**
     * findViewById returns null for an id missing from the layout, which would fail later when
     * binders or the click setup use the field.
     */
    @Override
    public void bindBackground(View view) {
        super.bindBackground(view);
        titleView = view.findViewById(ViewIds.txt_feature_name);
        mainValueView = view.findViewById(ViewIds.txt_main_value);
        mainUnitsView = view.findViewById(ViewIds.txt_main_value_units);
        mainLabelView = view.findViewById(ViewIds.txt_main_label);
        subValueView = view.findViewById(ViewIds.txt_sub_value);
        subLabelView = view.findViewById(ViewIds.txt_sub_label);
        subUnitsView = view.findViewById(ViewIds.txt_sub_value_units);

        iconView = view.findViewById(ViewIds.img_feature_icon);

        lastTimeView = view.findViewById(ViewIds.lbl_in_last_time);

        topHalfClickView = view.findViewById(ViewIds.vClickTopHalf);
        bottomHalfClickView = view.findViewById(ViewIds.vClickBottomHalf);
    }

    @Override
    public BackgroundPresenter createPresenter() {
        return presenter;
    }


    /**
     * Main value, units and label get colorHex, and the time-frame line gets
     * focusedTimeBarTextColHex. Any other view, such as the title, gets topBar.
     */
    @Override
    public String pickColor(View view, String topBar, String colorHex, String focusedTimeBarTextColHex) {

        if (view.getId() == ViewIds.txt_main_value_units
                || view.getId() == ViewIds.txt_main_value
                || view.getId() == ViewIds.txt_main_label) {
            return colorHex;
        } else if (view.getId() == ViewIds.lbl_in_last_time) {
            return focusedTimeBarTextColHex;
        }
        return topBar;
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.fragment_feature_highlights;
    }

    /**
     * colorHex must be valid for Color.parseColor, or it throws IllegalArgumentException. SRC_ATOP
     * recolours the drawable's opaque pixels and keeps its shape.
     */
    public void setIconAndTint(@DrawableRes int resId, final String colorHex) {

        iconView.setImageResource(resId);
        iconView.setColorFilter(Color.parseColor(colorHex), PorterDuff.Mode.SRC_ATOP);
    }

    public class FeatureClickListener implements View.OnClickListener {

        public final boolean primary;

        public FeatureClickListener(final boolean primary) {
            this.primary = primary;
        }

        @Override
        public void onClick(View view) {
            Rect scrollBounds = new Rect();
            // For a card partly scrolled off screen, the visible rect is narrower than the view;
            // for example, a width of 300 with only 120 visible.
            view.getGlobalVisibleRect(scrollBounds);

            // A fully visible card handles the click, a partly visible one asks for focus instead
            if (view.getWidth() == scrollBounds.width()) {
                // The listener and id come from the fragment the presenter holds, not necessarily
                // this one. If the presenter holds no view or the reference is cleared, the tap is
                // ignored.
                EvnoTraPresenter highlightPresenter = (EvnoTraPresenter) getPresenter();
                WeakReference<EvnoTraView> viewRef = highlightPresenter.viewRef;
                EvnoTraView attachedView = null;
                if (viewRef != null) {
                    attachedView = viewRef.get();
                }
                if (attachedView != null) {
                    EvnoTraFragment fragment = (EvnoTraFragment) attachedView;
                    if (fragment.clickEnabled) {
                        fragment.listener.onFeatureClicked(fragment.featureId, primary);
                    }
                }
            } else {
                EvnoTraPresenter highlightPresenter = (EvnoTraPresenter) getPresenter();
                WeakReference<EvnoTraView> viewRef = highlightPresenter.viewRef;
                EvnoTraView attachedView = null;
                if (viewRef != null) {
                    attachedView = viewRef.get();
                }
                if (attachedView != null) {
                    EvnoTraFragment fragment = (EvnoTraFragment) attachedView;
                    if (fragment.clickEnabled) {
                        fragment.listener.onFeatureRequestFocus(fragment.featureId, primary);
                    }
                }
            }
        }
    }
}
