/*
 * Listener that HomeViewBinder attaches to the home pager; of its three callbacks, only
 * onPageSelected has a body.
 */
package app.home.branding;

import androidx.viewpager.widget.ViewPager;

import java.util.Objects;

public class PageChangeListener implements ViewPager.OnPageChangeListener {

    public final HomeFragment homeFragment;

    public PageChangeListener(HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    /**
     * Only requires the fragment's presenter to be non-null; a null presenter throws
     * NullPointerException.
     */
    @Override
    public void onPageSelected(int i) {
        HomeFragment fragment = homeFragment;
        HomePresenter homePresenter = (HomePresenter) fragment.getPresenter();
        Objects.requireNonNull(homePresenter);
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }
}
