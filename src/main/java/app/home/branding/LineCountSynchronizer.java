/*
 * Copies a label's line count to all four feature status names when the label spans more than one
 * line, so the row of names lines up. It does nothing when the activity is gone, finishing or
 * destroyed.
 */
package app.home.branding;

import android.widget.TextView;

public class LineCountSynchronizer implements Runnable {
    public final HomeFragment fragment;
    public final TextView label;

    public LineCountSynchronizer(HomeFragment fragment, TextView label) {
        this.fragment = fragment;
        this.label = label;
    }

    @Override
    public void run() {
        if (fragment.getActivity() != null) {
            if (!fragment.getActivity().isFinishing() && !fragment.getActivity().isDestroyed()) {
                int nbLinesTxtIndicator = label.getLineCount();
                // A count of 0 or 1 leaves the names' line settings unchanged.
                if (nbLinesTxtIndicator > 1) {
                    fragment.featureStatusName0.setLines(nbLinesTxtIndicator);
                    fragment.featureStatusName1.setLines(nbLinesTxtIndicator);
                    fragment.featureStatusName2.setLines(nbLinesTxtIndicator);
                    fragment.featureStatusName3.setLines(nbLinesTxtIndicator);
                }
            }
        }
    }
}
