/*
 * Turns every click on a view into a long click on that same view; the constructor argument is not
 * kept.
 */
package app.view.listeners;

import android.view.View;

import com.velledex.cacheengine.app.view.CustomLegendLabelView;

public class LegendLabelClickListener implements View.OnClickListener {
    public LegendLabelClickListener(CustomLegendLabelView view) {
    }

    @Override
    public void onClick(View view) {
        view.performLongClick();
    }
}
