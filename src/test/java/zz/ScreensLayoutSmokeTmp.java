package zz;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScreensLayoutSmokeTmp {
    @Test
    public void inflateAll() throws Exception {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).get();
        a.setTheme(com.velledex.cacheengine.R.style.AppTheme_NoActionBar);
        Robolectric.buildActivity(AppCompatActivity.class);
        String[] names = {"simple_cache_front_activity","vpn_activity","activity_home","activity_back","activity_title_and_fragment","activity_settings_main","item_setting_global","item_setting_main","activity_splash_simple","fragment_home","fragment_feature_highlights","fragment_feature_secondary","fragment_graph_bar_chart","custom_graph_legend_label_and_col","custom_graph_legend_app_side","activity_connection_monitor","list_header","list_domain_item","debug_totals_row","top_savers_view","radio_preferences","setup_wizard","setup_wizard_input_field_and_label","activity_simple_icon_text","battery_saver_disabled_dialog","data_whitelist_update_activity","vpn_prompt_activity"};
        StringBuilder failures = new StringBuilder();
        for (String n : names) {
            int id = a.getResources().getIdentifier(n, "layout", "com.velledex.cacheengine");
            try {
                LayoutInflater.from(a).inflate(id, new FrameLayout(a), false);
            } catch (Throwable t) {
                failures.append(n).append(": ").append(t).append(" / ").append(t.getCause()).append('\n');
            }
        }
        for (String n : new String[]{"activity_welviza","help_only","pr_only","activity_home"}) {
            int id = a.getResources().getIdentifier(n, "menu", "com.velledex.cacheengine");
            try {
                Menu m = new PopupMenu(a, new FrameLayout(a)).getMenu();
                new MenuInflater(a).inflate(id, m);
            } catch (Throwable t) {
                failures.append(n).append(": ").append(t).append('\n');
            }
        }
        if (failures.length() > 0) throw new AssertionError(failures.toString());
    }
}
