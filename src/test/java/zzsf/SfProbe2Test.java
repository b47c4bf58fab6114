package zzsf;

import android.os.Looper;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import static org.robolectric.Shadows.shadowOf;
import app.prefs.FeatureType;
import app.feature.secondary.SecondaryFeatureFragment;
import com.velledex.cacheengine.vpn.VpnMainMoboActivity;

/** Temporary probe of the screens-features helper (deleted before the report). */
@RunWith(RobolectricTestRunner.class)
public class SfProbe2Test {
    private void feat(FeatureType f) throws Exception {
        VpnMainMoboActivity a = Robolectric.buildActivity(VpnMainMoboActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("PROBE order " + a.getPresenter().getGlobalConfig().getFeatureUI().getDisplayOrderAsUIFeatureList());
        boolean sel = a.getPresenter().selectFeature(f);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        androidx.fragment.app.Fragment fr = a.getSupportFragmentManager().findFragmentById(app.dimens.ViewIds.container);
        System.out.println("PROBE " + f + " sel=" + sel + " frag=" + fr);
        if (fr instanceof SecondaryFeatureFragment) {
            SecondaryFeatureFragment<?, ?> s = (SecondaryFeatureFragment<?, ?>) fr;
            System.out.println("PROBE " + f + " main=" + s.mainValueText.getText() + " units=" + s.mainValueUnitsText.getText() + " label=" + s.mainLabelText.getText()
                + " sub=" + s.subValueText.getText() + " second=" + s.mainSecondValueText.getText() + " status=" + s.generalStatusText.getText() + " nodata=" + s.noDataText.getText() + " pages=" + s.features);
            for (int k = 0; k < 20; k++) { Thread.sleep(200); org.robolectric.shadows.ShadowLooper.idleMainLooper(); }
            for (app.chart.timeframe.BaseGraphFragment g : s.features) {
                System.out.println("PROBE page " + g + " view=" + (g.getView() != null) + " parent=" + (g.chartParent == null ? "null" : g.chartParent.getChildCount() + " " + (g.chartParent.getChildCount() > 0 ? g.chartParent.getChildAt(0).getClass().getName() : ""))
                    + " nodata=" + (g.noDataView == null ? "null" : g.noDataView.getVisibility()) + " loading=" + (g.loadingView == null ? "null" : g.loadingView.getVisibility()));
            }
        }
    }
    @Test public void optimize() throws Exception { feat(FeatureType.OPTIMIZE); }
    @Test public void secure() throws Exception { feat(FeatureType.SECUREWIFI); }
    @Test public void bond() throws Exception { feat(FeatureType.BONDING); }
    @Test public void block() throws Exception { feat(FeatureType.SAFEWEB); }
}
