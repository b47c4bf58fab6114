/*
 * Shows the network names kept in doNotWarnStore, sorted. A search field in the menu filters the
 * list. Tapping a name opens a non-cancelable dialog whose forget and cancel buttons are handled
 * by separate listener classes. Nine quick taps on a text view write the developer mode
 * preference. Each onResume reports the screen name to screenTracker and increments the static
 * resume counter on SecureWifiSettings.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.di.AppContextHolder;
import app.di.AppSubcomponent;
import app.core.res.R;
import app.cache.usage.AgentSettingsStore;
import f.g.setup.listener.LicenseListener;
import app.wifisecurity.dialog.RemoveDoNotWarnItemListener;
import app.wifisecurity.dialog.DismissDialogListener;
import app.logging.LoggerProvider;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;

public class DoNotWarnListActivity extends AppCompatActivity {
    
    public final static Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(DoNotWarnListActivity.class.getName());
    
    public ListView listView;
    public Toolbar toolbar;
    
    /**
     * Filled by injectDoNotWarnActivity in onCreate. Its keys are the names shown in the list.
     */
    @Inject
    public AgentSettingsStore doNotWarnStore;
    
    @Inject
    public PreferencesApi preferenceStore;
    
    @Inject
    public LicenseListener screenTracker;
    /**
     * Created in onCreate. The item click reads it, and the search watcher filters it only when it
     * is not null.
     */
    public ArrayAdapter<String> adapter;
    
    /**
     * Counts taps on the hidden text view. lastTapTime marks the first tap of the current run.
     */
    public int tapCount;
    public Date lastTapTime;
    
    public DoNotWarnListActivity() {
        
        tapCount = 0;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        ((AppSubcomponent)
                (AppContextHolder.INSTANCE.awaitContext(getApplicationContext())
                        .getComponent())).injectDoNotWarnActivity(this);
        
        setContentView(R.layout.do_not_warn_list);
        toolbar = (Toolbar) findViewById(R.id.do_not_warn_list_toolbar);
        toolbar.setTitle(R.string.do_not_warn_title);
        toolbar.setNavigationIcon(R.drawable.ic_action_back_dark);
        setSupportActionBar(toolbar);
        listView = (ListView) findViewById(R.id.do_not_warn_list_listview);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // getItem reads from the adapter's currently filtered items, so the position
                // matches the row the user sees.
                String ssid = adapter.getItem(position);
                
                LayoutInflater inflater = LayoutInflater.from(DoNotWarnListActivity.this);
                View dialogTitleView = inflater.inflate(R.layout.remove_from_do_not_warn_dialog_title, null);
                TextView dialogTitle = (TextView) dialogTitleView.findViewById(R.id.remove_from_do_not_warn_dialog_title_text);
                dialogTitle.setText(ssid);
                
                View dialogView = inflater.inflate(R.layout.remove_from_do_not_warn_dialog, null);
                
                Button forgetButton = (Button) dialogView.findViewById(R.id.remove_from_do_not_warn_dialog_forget_button);
                Button cancelButton = (Button) dialogView.findViewById(R.id.remove_from_do_not_warn_dialog_cancel_button);
                
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                        DoNotWarnListActivity.this,
                        R.style.myDialog));
                // The dialog is shown first because both button listeners need the dialog instance
                // in order to dismiss it. The buttons live in the custom view, so attaching
                // listeners after show still works.
                AlertDialog dialog = builder
                        .setCustomTitle(dialogTitleView)
                        .setView(dialogView)
                        .setCancelable(false)
                        .show();
                forgetButton.setOnClickListener(new RemoveDoNotWarnItemListener(DoNotWarnListActivity.this, ssid, dialog));
                cancelButton.setOnClickListener(new DismissDialogListener(DoNotWarnListActivity.this, dialog));
            }
        });
        
        int resId = R.layout.do_not_warn_list_item;
        int textViewResourceId = R.id.do_not_warn_list_item_text;
        // The list goes straight to the adapter, which holds it as its backing data.
        List<String> objects = doNotWarnStore.getKeys();
        if (objects.size() > 0) {
            // sortComparator is a field initializer, so it already exists when onCreate runs, even
            // though it is declared later.
            Collections.sort(objects, sortComparator);
        }
        adapter = new ArrayAdapter<>(this, resId, textViewResourceId, objects);
        listView.setAdapter(adapter);
        
        findViewById(R.id.do_not_warn_list_text_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trace: tap 1 records lastTapTime. If tap 9 comes less than 10 seconds after tap
                // 1, the toast shows and 9 is written. If tap 9 is too late, the count resets to
                // 0, and the next tap restarts the timing. After an activation, the count is not
                // reset, so later taps inside the window write the value again.
                tapCount++;
                if (tapCount == 1) {
                    lastTapTime = new Date();
                }
                // Integer division drops the fraction, so 9.9 seconds counts as 9 and still passes
                // the under-10 check.
                int timeDelta = (int) ((new Date().getTime() - lastTapTime.getTime()) / 1000);
                if (tapCount > 8 && timeDelta < 10) {
                    Toast.makeText(getApplicationContext(), "Dev options activated.", Toast.LENGTH_SHORT).show();
                    preferenceStore.setInt(PrefKey.DEVELOPER_MODE, 9);
                } else if (tapCount > 8) {
                    tapCount = 0;
                }
            }
        });
    }
    
    /**
     * Orders names case-insensitively and breaks ties with the case-sensitive order. For example,
     * "home" and "Home" compare equal at first, then "Home" sorts first because 'H' is 72 and 'h'
     * is 104.
     */
    public Comparator<String> sortComparator = new Comparator<String>() {
        @Override
        public int compare(String s0, String s1) {
            int ic = String.CASE_INSENSITIVE_ORDER.compare(s0, s1);
            if (ic != 0) {
                return ic;
            } else {
                return s0.compareTo(s1);
            }
        }
    };
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.do_not_warn_list_menu, menu);
        
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Uses the SearchView's inner text field so every keystroke reaches the adapter's filter.
        TextView textView = (TextView) searchView.findViewById(R.id.search_src_text);
    
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            
            }
        
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (adapter != null) {
                    // ArrayAdapter's filter runs asynchronously and replaces the visible items
                    // with the matches.
                    adapter.getFilter().filter(charSequence);
                }
            }
        
            @Override
            public void afterTextChanged(Editable editable) {
            
            }
        });
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item whose order is 0 acts as back. The item is still passed to super afterwards.
        if (item.getOrder() == 0) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen's simple class name through onLicenseError on every resume.
        screenTracker.onLicenseError(this.getClass().getSimpleName());
        // The counter is static on SecureWifiSettings and grows on every resume of this screen. It
        // is logged at warn level.
        SecureWifiSettings.resumeCount++;
        LOGGER.warn(new StringBuilder("DNWL: onResume, count: ").append(SecureWifiSettings.resumeCount).toString());
    }
    
    @Override
    public void onStop() {
        super.onStop();
        LOGGER.debug("DNWL: onStop");
    }
}
