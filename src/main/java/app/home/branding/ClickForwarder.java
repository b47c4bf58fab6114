/*
 * Forwards each click it receives to the stored target view by calling that view's performClick.
 */
package app.home.branding;

import android.view.View;

public class ClickForwarder implements View.OnClickListener {
    public final View target;

    public ClickForwarder(HomeFragment fragment, View target) {
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        target.performClick();
    }
}
