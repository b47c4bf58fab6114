/*
 * List adapter that shows a mixed list in four layouts: String section headers, TotalStats totals,
 * and TransferStats rows split by label into account rows and per-domain rows. getItemViewType
 * picks a RowType number from each row object's class and label. getView maps that number back to
 * the enum and binds the matching layout, reusing recycled views through a ViewHolder tag for
 * every type except headers. Callers fill rows and set context before the list is shown. Account
 * rows derive speed and cache-percent figures from byte and duration fields of TransferStats.
 */
package stats.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.prefs.TextUtils2;
import app.prefs.TransferStats;
import app.datausage.stats.DataUsageStats;
import app.core.engine.totals.TotalStats;
import app.dimens.LayoutRes;
import app.dimens.ViewIds;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class StatsListAdapter extends BaseAdapter {

    /**
     * viewType values run from 0 to 3 without gaps, because ListView requires every type to lie in
     * 0..getViewTypeCount()-1. A new constant needs the next free number.
     */
    public enum RowType {
        HEADER(0),
        ACCOUNT_ROW(1),
        DOMAIN_ROW(2),
        TOTAL_ROW(3);

        public final int viewType;

        RowType(int viewType) {
            this.viewType = viewType;
        }
    }

    /**
     * Used for the speedup ratio: one decimal place with grouping, so 3.333 prints as "3.3".
     */
    public final DecimalFormat bytesFormat = new DecimalFormat("#,##0.0");
    /**
     * Formats the whole-number cachePercent, so 40 prints as "40" with no decimals.
     */
    public final DecimalFormat percentFormat = new DecimalFormat("###.##");
    /**
     * Shared scratch value that each account row recomputes before reading it.
     */
    public long cachePercent = 0;


    //数据
    public List<Object> rows = new ArrayList<>();
    /**
     * Must be set before the first getView, because every inflation goes through
     * LayoutInflater.from(context).
     */
    public Context context;

    @Override
    public int getCount() {
        // A null list reads as empty here, while the other accessors index rows without that
        // check.
        return (rows != null) ? rows.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        Object row = rows.get(position);
        // A TransferStats whose label equals "(a) ", including the trailing space, is an account
        // row, and any other label makes it a domain row.
        if (row instanceof String) {
            return RowType.HEADER.viewType;
        }
        if (row instanceof TotalStats) {
            return RowType.TOTAL_ROW.viewType;
        }
        if (row instanceof TransferStats) {
            TransferStats transferStats = (TransferStats)row;
            return "(a) ".equals(transferStats.label)
                    ? RowType.ACCOUNT_ROW.viewType
                    : RowType.DOMAIN_ROW.viewType;
        }
        // BaseAdapter's default returns 0, which is HEADER's viewType, so any other row object is
        // bound as a header.
        return super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        // Four types, one per RowType, so ListView keeps a separate recycle pool for each and only
        // hands back a convertView from a row of the same type.
        return RowType.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);
        RowType rowType = null;
        // Linear scan from the type number back to its enum constant. With the four constants
        // defined, every value getItemViewType returns has a match.
        for (RowType row : RowType.values()) {
            if (row.viewType == type) {
                rowType = row;
                break;
            }
        }

        switch (rowType) {
            case HEADER:
                // 标题行每次都重新创建
                convertView = LayoutInflater.from(context).inflate(LayoutRes.list_header, parent, false);

                // A new holder is made, set as the tag and read straight back. Because a header
                // never reuses convertView, a text size set for one title cannot carry over into
                // another header's view.
                ViewHolder headerHolder = new ViewHolder();
                headerHolder.domainText = (TextView) convertView.findViewById(ViewIds.header_text_view);

                convertView.setTag(headerHolder);

                ViewHolder holder = (ViewHolder) convertView.getTag();

                String title = (String)rows.get(position);

                // The three section titles, compared without regard to case, get size 30 in unit
                // 2, which is TypedValue.COMPLEX_UNIT_SP. Other headers keep the layout's size.
                if ((title.equalsIgnoreCase("App Statistics")) || (title.equalsIgnoreCase("Totals")) ||
                        (title.equalsIgnoreCase("Cached Domains"))){
                    holder.domainText.setTextSize(2, 30);
                }
                holder.domainText.setText(title);
                break;

            case ACCOUNT_ROW:
                // Only a fresh view needs its holder built, since a recycled convertView of this
                // type already carries one in its tag.
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(LayoutRes.list_domain_item, parent, false);

                    ViewHolder holderAccount = new ViewHolder();
                    holderAccount.domainText = (TextView) convertView.findViewById(ViewIds.domain_text_view);
                    holderAccount.bytesText = (TextView) convertView.findViewById(ViewIds.debug_domain_textview_supplemental1);
                    holderAccount.cacheableText = (TextView) convertView.findViewById(ViewIds.debug_domain_textview_supplemental2);
                    holderAccount.connectionsText = (TextView) convertView.findViewById(ViewIds.debug_domain_textview_supplemental3);
                    holderAccount.requestsText = (TextView) convertView.findViewById(ViewIds.debug_domain_textview_supplemental4);
                    convertView.setTag(holderAccount);
                }

                ViewHolder accountHolder = (ViewHolder) convertView.getTag();

                TransferStats account = (TransferStats)rows.get(position);
                accountHolder.domainText.setText(account.title);

                // 每秒字节数：网络部分与全部
                long networkDuration = account.pauseCount;
                // Network speed counts only the bytes not served from cache. For example,
                // startTime 10,000,000, baseTime 4,000,000 and pauseCount 2000 ms give 6,000,000 /
                // 2.0 = 3,000,000 bytes per second, and a duration of zero or less gives 0.0.
                double networkSpeed = (networkDuration > 0)
                        ? (account.startTime - account.baseTime) / (networkDuration / 1000.0) : 0.0;
                long totalDuration = account.cancelCount;
                // In the same example, cancelCount 1000 ms gives 10,000,000 / 1.0 = 10,000,000
                // bytes per second.
                double totalSpeed = (totalDuration > 0) ? account.startTime / (totalDuration / 1000.0) : 0.0;

                if (account.baseTime > 0 && account.startTime > 0) {
                    // Rounded share of cached bytes: 4,000,000 * 100.0 / 10,000,000 = 40.0, plus
                    // 0.5 and truncated, gives 40, while 1 cached byte out of 3 gives 33.83,
                    // truncated to 33. If either field is zero or below, the result is 0.
                    cachePercent = (long) (account.baseTime * 100.0 / account.startTime + 0.5);
                } else {
                    cachePercent = 0;
                }

                // Set visible on every bind, so the Dups line shows whatever visibility the
                // inflated or recycled view had before.
                accountHolder.requestsText.setVisibility(View.VISIBLE);
                accountHolder.bytesText.setText("Bytes: " + DataUsageStats.formatBytes(account.baseTime, true) +
                        " cache " + DataUsageStats.formatBytes(account.startTime, true) + " total (" +
                        percentFormat.format(cachePercent) + "%)");
                // Floating-point division: 10,000,000 / 3,000,000 prints "3.3X". When networkSpeed
                // is 0.0, the result is infinite or NaN rather than an exception.
                accountHolder.cacheableText.setText("Speedup: " + bytesFormat.format(totalSpeed / networkSpeed) + "X");
                accountHolder.connectionsText.setText("Cache: " + account.flags + " items " +
                        DataUsageStats.formatBytes(account.resetCount, true));
                accountHolder.requestsText.setText("Dups: " + account.total + " items " +
                        DataUsageStats.formatBytes(account.avgTime, true));
                break;

            case DOMAIN_ROW:
                // Same layout and holder fields as account rows, but under a separate view type,
                // so ListView never hands an account row's view to this case.
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(LayoutRes.list_domain_item, parent, false);

                    ViewHolder holderDU = new ViewHolder();
                    holderDU.domainText = (TextView) convertView.findViewById(ViewIds.domain_text_view);
                    holderDU.bytesText = (TextView) convertView.findViewById(ViewIds.debug_domain_textview_supplemental1);
                    holderDU.cacheableText = (TextView) convertView.findViewById(ViewIds.debug_domain_textview_supplemental2);
                    holderDU.connectionsText = (TextView) convertView.findViewById(ViewIds.debug_domain_textview_supplemental3);
                    holderDU.requestsText = (TextView) convertView.findViewById(ViewIds.debug_domain_textview_supplemental4);
                    convertView.setTag(holderDU);
                }

                ViewHolder holderDu = (ViewHolder) convertView.getTag();

                TransferStats transfers = (TransferStats)rows.get(position);
                holderDu.domainText.setText(transfers.host);

                String bytes = "Bytes: " + DataUsageStats.formatBytes(transfers.readTime, true) + " total " +
                        DataUsageStats.formatBytes(transfers.baseTime, true) + " from cache";
                // Optional lines are appended with "\n" into the one bytesText view. The
                // compression line appears only when peakTime is above zero, and the video line
                // only when extraTime is above zero.
                if (transfers.peakTime > 0) {
                    bytes += "\nCompressed: " + DataUsageStats.formatBytes(transfers.pauseTime, true) +
                            " actual " + DataUsageStats.formatBytes(transfers.peakTime, true) +
                            " orig " + transfers.stallTime + " reqs " + transfers.skipTime + " larger";
                }

                if(transfers.extraTime > 0 ) {
                    bytes += "\nVideo: " + transfers.retryCount+ " reqs " +
                            DataUsageStats.formatBytes(transfers.extraTime, true) + " saved";
                }
                holderDu.bytesText.setText(bytes);

                String cache = "Cacheable: " + DataUsageStats.formatBytes(transfers.totalBytes, true) + " total " +
                        DataUsageStats.formatBytes(transfers.uptime, true) + " tracked " +
                        DataUsageStats.formatBytes(transfers.waitTime, true) + " repeat";
                holderDu.cacheableText.setText(cache);
                // minTime is shown as a plain count and maxTime as a formatted duration.
                holderDu.connectionsText.setText("Connections: " + transfers.minTime + " for " +
                        TextUtils2.formatDuration(transfers.maxTime));
                String http = "Requests: " + transfers.syncCount + " total " + transfers.flushCount +
                        " from cache\nEncrypted: " + DataUsageStats.formatBytes(transfers.busyTime, true) + " http " +
                        DataUsageStats.formatBytes(transfers.idleTime, true) + " https ";

                holderDu.requestsText.setText(http);
                break;

            case TOTAL_ROW:
                // A recycled totals view is reused and bound again with the current totals.
                if (convertView == null) {
                    // Inflated only when no view is recycled. The loop below rewrites every text
                    // view it handles on each bind, so a reused view shows current totals.
                    convertView = LayoutInflater.from(context).inflate(LayoutRes.debug_totals_row, parent, false);
                }

                TotalStats stats = (TotalStats)rows.get(position);

                int childCount = ((ViewGroup)convertView).getChildCount();

                // Each ID has one branch that writes one TotalStats value.
                // debug_totals_row_video_savings_title has no branch, so its text stays as the
                // layout defines it.
                for (int id : new int[]{
                        ViewIds.textView10, ViewIds.textView11, ViewIds.textView12,
                        ViewIds.textView20, ViewIds.textView21, ViewIds.textView30,
                        ViewIds.textView31, ViewIds.textView40, ViewIds.textView41,
                        ViewIds.textView50, ViewIds.textView51, ViewIds.textView60,
                        ViewIds.textView61, ViewIds.textView70, ViewIds.textView71,
                        ViewIds.textView80, ViewIds.textView81, ViewIds.textView90,
                        ViewIds.textView91, ViewIds.debug_totals_row_video_savings_title,
                        ViewIds.debug_totals_row_video_savings_requests_throttled,
                        ViewIds.debug_totals_row_video_savings_bytes_saved })
                {
                    // Looked up by ID on every bind, since this row type keeps no holder.
                    TextView text = (TextView) convertView.findViewById(id);
                    if (id == ViewIds.textView10) {
                        text.setText(stats.totalCount + " total");
                        continue;
                    }
                    if (id == ViewIds.textView11) {
                        text.setText(stats.activeCount + " active");
                        continue;
                    }
                    if (id == ViewIds.textView12) {
                        text.setText(stats.fileCount + " files");
                        continue;
                    }
                    if (id == ViewIds.textView20) {
                        text.setText(DataUsageStats.formatBytes(stats.httpBytes, true) + " http");
                        continue;
                    }
                    if (id == ViewIds.textView21) {
                        text.setText(DataUsageStats.formatBytes(stats.httpsBytes, true) + " https");
                        continue;
                    }
                    if (id == ViewIds.textView30) {
                        text.setText(DataUsageStats.formatBytes(stats.primaryTotal, true) + " total");
                        continue;
                    }
                    if (id == ViewIds.textView31) {
                        text.setText(DataUsageStats.formatBytes(stats.primaryCached, true) + " from cache");
                        continue;
                    }
                    if (id == ViewIds.textView40) {
                        text.setText(DataUsageStats.formatBytes(stats.secondaryTotal, true) + " total");
                        continue;
                    }
                    if (id == ViewIds.textView41) {
                        text.setText(DataUsageStats.formatBytes(stats.secondaryCached, true) + " from cache");
                        continue;
                    }
                    if (id == ViewIds.textView50) {
                        text.setText(DataUsageStats.formatBytes(stats.tertiaryTotal, true) + " total");
                        continue;
                    }
                    if (id == ViewIds.textView51) {
                        text.setText(DataUsageStats.formatBytes(stats.tertiaryCached, true) + " from cache");
                        continue;
                    }
                    if (id == ViewIds.textView60) {
                        text.setText(DataUsageStats.formatBytes(stats.networkBytes, true) + " from network");
                        continue;
                    }
                    if (id == ViewIds.textView61) {
                        text.setText(DataUsageStats.formatBytes(stats.cacheBytes, true) + " from cache");
                        continue;
                    }
                    if (id == ViewIds.textView70) {
                        text.setText(stats.eventCount + " count");
                        continue;
                    }
                    if (id == ViewIds.textView71) {
                        text.setText(TextUtils2.formatDuration(stats.eventDuration) + " duration");
                        continue;
                    }
                    if (id == ViewIds.textView80) {
                        text.setText(stats.hitCount + " count");
                        continue;
                    }
                    if (id == ViewIds.textView81) {
                        text.setText(stats.hitsFromCache + " from cache");
                        continue;
                    }
                    if (id == ViewIds.textView90) {
                        text.setText(DataUsageStats.formatBytes(stats.originalBytes, true) + " -> " +
                                DataUsageStats.formatBytes(stats.reducedBytes, true));
                        continue;
                    }
                    if (id == ViewIds.textView91) {
                        // Savings is the plain difference, for example 5,000,000 - 3,000,000 =
                        // 2,000,000 bytes. If reducedBytes exceeds originalBytes, the negative
                        // value is passed to formatBytes unchanged.
                        text.setText(DataUsageStats.formatBytes(stats.originalBytes - stats.reducedBytes, true) + " savings");
                        continue;
                    }
                    if (id == ViewIds.debug_totals_row_video_savings_requests_throttled) {
                        text.setText(stats.throttledRequests + " requests");
                        continue;
                    }
                    if (id == ViewIds.debug_totals_row_video_savings_bytes_saved) {
                        text.setText(DataUsageStats.formatBytes(stats.videoBytesSaved, true) + " saved");
                        continue;
                    }
                }
                break;
            default:
                break;
        }

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Only delegates. Call it after changing rows so that ListView re-reads getCount and
        // rebinds the visible rows.
        super.notifyDataSetChanged();
    }

    /**
     * Header rows fill only domainText, while account and domain rows fill all five fields from
     * the same list_domain_item layout.
     */
    public class ViewHolder {
        public TextView domainText;
        public TextView bytesText;
        public TextView cacheableText;
        public TextView connectionsText;
        public TextView requestsText;
    }
}
