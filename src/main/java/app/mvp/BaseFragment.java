package app.mvp;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import app.dimens.ViewIds;

import java.lang.ref.WeakReference;

/**
 * Base class for fragment
 *
 * @param <V> View interface extending BackgroundView
 * @param <P> Presenter for given V
 */
public abstract class BaseFragment<V extends BackgroundView, P extends BackgroundPresenter<V>> extends Fragment implements BackgroundView {

    public View contentView;
    public P presenter;

    /**
     * Attaching the same view again is a no-op in BasePresenter, so repeated calls do not re-run
     * onViewAttached.
     */
    @Override
    public void onStart() {
        getPresenter().attachView((V) this);
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getPresenter().attachView((V) this);
        getPresenter().onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPresenter().onResume2();
    }

    @Override
    public void onPause() {
        super.onPause();
        getPresenter().onPause();
    }

    /**
     * Creates a new presenter for this view.
     * This should be called only once per View.
     *
     * @return New presenter
     */
    public abstract P createPresenter();

    /**
     * @return Presenter for this view
     */
    public P getPresenter() {
        // Created lazily and at most once per fragment, unless the field is reset.
        if (presenter == null) {
            presenter = createPresenter();
        }
        return presenter;
    }

    @Override
    public void runOnUi(Runnable runnable) {
        // Does nothing when getActivity() returns null.
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

    @Override
    public void applyTextColors(String foreground, String accent, String muted) {
        applyColors(getView(), foreground, accent, muted);
    }

    /**
     * Applies colors to the view
     *
     * @param view       Root view
     * @param foreground Foreground color
     * @param accent     Accent color
     * @param muted      Subtext color
     */
    public final void applyColors(View view, String foreground, String accent, String muted) {
        // A null view is skipped.
        if (view == null) {
            return;
        }
        else if (view instanceof ViewGroup) {
            ViewGroup groupView = (ViewGroup) view;
            for (int i = 0; i < groupView.getChildCount(); i++) {
                View innerView = groupView.getChildAt(i);
                applyColors(innerView, foreground, accent, muted);
            }
        }
        else {
            String color = pickColor(view, foreground, accent, muted);
            // A null color from pickColor leaves the view unchanged.
            if (color != null) {
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(Color.parseColor(color));
                }
                else if (view instanceof ImageView) {
                    ImageView imageView = (ImageView) view;
                    Drawable drawable = imageView.getDrawable();
                    if (drawable != null) {
                        // Mutates before tinting so the change does not spread to other users of
                        // the same drawable state.
                        drawable.mutate();
                        imageView.setImageDrawable(f.e.a.d.d.o.r.b.y0(drawable, Color.parseColor(color)));
                    }
                }
            }
        }
    }

    /**
     * Picks what foreground color to use for a view. Defaults to the foreground color.
     *
     * @param view       View
     * @param foreground Foreground color
     * @param accent     Accent color
     * @param muted      Subtext color
     * @return Return foreground color by default
     */
    public String pickColor(View view, String foreground, String accent, String muted) {
        return foreground;
    }

    @Override
    public void setBackgroundColor(String color) {
        View content = contentView;
        // CardView sets its color through setCardBackgroundColor rather than plain
        // setBackgroundColor.
        if (content instanceof CardView) {
            ((CardView) content).setCardBackgroundColor(Color.parseColor(color));
        }
        else {
            // Requires bindBackground to have found the background view. Otherwise contentView is
            // null here.
            content.setBackgroundColor(Color.parseColor(color));
        }
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds the background view before the layout is returned, so color calls can find it.
        View layout = getLayoutInflater().inflate(getLayoutId(), container, false);
        bindBackground(layout);
        return layout;
    }

    /**
     * Clears the presenter's weak reference so later presenter calls skip this view. The presenter
     * itself is kept.
     */
    @Override
    public void onDestroyView() {
        // Drop the presenter's reference to this view
        P currentPresenter = getPresenter();
        if (currentPresenter != null) {
            WeakReference currentViewRef = currentPresenter.viewRef;
            if (currentViewRef != null) {
                currentViewRef.clear();
            }
        }
        super.onDestroyView();
    }

    /**
     * @return Layout ID for this view
     */
    public abstract int getLayoutId();

    public void bindBackground(View root) {
        // The layout must contain ViewIds.v_background.
        contentView = root.findViewById(ViewIds.v_background);
    }

}
