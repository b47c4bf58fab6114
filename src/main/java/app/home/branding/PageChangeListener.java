package app.home.branding;

import androidx.viewpager.widget.ViewPager;

import java.util.Objects;

/**
 * Page change callbacks for the home pager; only the selection callback does anything.
 */
public class PageChangeListener implements ViewPager.i_2 {

    public final HomeFragment homeFragment;

    public PageChangeListener(HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
    }

    @Override
    public void a(int i, float v, int i1) {
    }

    @Override
    public void c(int i) {
        HomeFragment fragment = homeFragment;
        HomePresenter homePresenter = (HomePresenter) fragment.getPresenter();
        Objects.requireNonNull(homePresenter);
    }

    @Override
    public void b(int i) {
    }
}
