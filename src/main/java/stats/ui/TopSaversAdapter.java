/*
 * List adapter with one row per TransferStats, each showing the icon of the package named in
 * address, a colored box, a label and a byte amount. The first five rows use the passed colors and
 * the rest are gray. The label is the installed app's name, the first token of address, or
 * version, depending on a preference and on whether version is UNKNOWN. showSavings chooses which
 * TransferStats value is shown as bytes.
 */
package stats.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velledex.cacheengine.app.welviza.WelviZaActivity;

import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.TransferStats;
import app.ui.tint.StrokedDrawable;
import app.dimens.LayoutRes;
import app.dimens.ViewIds;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

//用于列出按总节省排头的应用程序
public class TopSaversAdapter extends BaseAdapter {

    public final List<TransferStats> stats;
    public final PreferencesApi settings;
    public final Context context;
    public final PackageManager packageManager;
    public final int [] colors;
    public final boolean showSavings;

    public TopSaversAdapter(Context ctx,
                            PreferencesApi settings,
                            List<TransferStats> stats,
                            int[] colors,
                            boolean savings) {
        // Without a context, both context and packageManager stay null. The icon lookup checks
        // packageManager, but getView needs a non-null context to get its inflater.
        if (ctx != null) {
            this.context = ctx;
            this.packageManager = ctx.getPackageManager();
        }
        else {
            this.context = null;
            this.packageManager = null;
        }
        this.settings = settings;
        this.stats = stats;
        this.colors = colors;
        this.showSavings = savings;
    }

    @Override
    public int getCount() {
        return stats.size();
    }

    @Override
    public Object getItem(int position) {
        return stats.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getView(final int position,
                        final View convertView,
                        final ViewGroup parent) {
        // 获取布局扩充器生效
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        // A fresh row is inflated on every call with no parent and convertView is not reused, so
        // each row starts from the layout's defaults.
        View row = inflater.inflate(LayoutRes.top_savers_view, null);

        TransferStats stat = stats.get(position);
        // 尝试设置应用程序图标
        String packageName = stat.address;
        if (packageName != null && packageManager != null) {
            try {
                // getApplicationIcon throws NameNotFoundException for a package that is not
                // installed, and the ImageView then keeps what the layout defines.
                Drawable appDrawable = packageManager.getApplicationIcon(packageName);
                ImageView image = (ImageView) row.findViewById(ViewIds.app_icon);
                image.setImageDrawable(appDrawable);
            }
            catch (PackageManager.NameNotFoundException e) {
                // 找不到应用时不显示图标
            }
        }

        // Positions 0 to 4 index colors directly, so colors needs an entry for each shown row, up
        // to five.
        if (position < 5) {
            ImageView toDraw = (ImageView) row.findViewById(ViewIds.rectangle_shape);
            toDraw.setImageDrawable(new StrokedDrawable(colors[position]));
        } else {
            ImageView toDraw = (ImageView) row.findViewById(ViewIds.rectangle_shape);
            toDraw.setImageDrawable(new StrokedDrawable(Color.GRAY));
        }

        // Locale.ENGLISH keeps the case mapping the same whatever the device locale is.
        String localLabel = stats.get(position).version.toUpperCase(Locale.ENGLISH);

        // 根据用户首选项设置根域或包名称
        if (!settings.getBoolean(PrefKey.GUI_PER_SITE_SHOWING) &&
                !localLabel.equalsIgnoreCase("UNKNOWN")) {
            String txt = stats.get(position).address;
            String [] parts = txt.split(" ");
            try {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo
                        (txt, 0);

                final String applicationName = (String)
                        (applicationInfo != null ? packageManager.getApplicationLabel
                                (applicationInfo) : "");

                ((TextView) row.findViewById(ViewIds.app_name)).setText
                        (applicationName.toUpperCase(Locale.ENGLISH));
            }
            catch (PackageManager.NameNotFoundException e) {
                ((TextView) row.findViewById(ViewIds.app_name)).setText(parts[0].toUpperCase(Locale.ENGLISH));
            }
        }
        else {
            ((TextView) row.findViewById(ViewIds.app_name)).setText(localLabel);
        }

        // With showSavings set, the value comes from getElapsedTime(); otherwise startTime is
        // used. Either is then formatted through readableBytes with a "0.00" pattern.
        long savings = showSavings ? stats.get(position).getElapsedTime() : stats.get(position).startTime;
        String bytesSaved = WelviZaActivity.readableBytes(savings, new
                DecimalFormat("0.00"), true);
        ((TextView) row.findViewById(ViewIds.bytes_saved)).setText(bytesSaved);

        return row;
    }
}
