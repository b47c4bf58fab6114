/*
 * Test screen for trying interchangeable ProxyMethod implementations on a device. Each selector
 * button puts a fresh implementation into currentMethod and shows its label. The Enable, Disable
 * and Show buttons then run that method with the address, port and exclusion typed into the three
 * text fields, and report the returned ProxyResult message in a toast. Until a selector is pressed
 * currentMethod is null, so the action buttons only toast the message of a new empty ProxyResult.
 * A separate button asks WifiManager to reassociate with the current access point and logs
 * failures only.
 */
package com.velledex.androidproxylib;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import app.proxy.ApnProxyMethod;
import app.proxy.CdmaApnProxyMethod;
import app.proxy.GlobalProxy;
import app.proxy.GlobalSettingsProxyMethod;
import app.dimens.LayoutIds;
import app.proxy.LegacyWifiProxy;
import app.proxy.LinkPropertiesWifiProxy;
import app.proxy.ProxyMethod;
import app.proxy.ProxyResult;
import app.proxy.SecureSettingsProxyMethod;
import app.proxy.SystemPropertiesProxyMethod;
import app.proxy.SystemProxyMethod;
import app.proxy.ViewIds;

public class MethodTestActivity extends Activity {
    /**
     * These three fields are assigned in onCreate and read at click time, so the enable button
     * always uses the text showing when it is pressed.
     */
    public TextView addressView;
    public TextView portView;
    public TextView exclusionView;
    /**
     * Shared by every listener; all click callbacks run on the main thread, so it is set and read
     * without synchronization.
     */
    public ProxyMethod currentMethod;
    /**
     * Used as the Toast duration; 0 is the value of Toast.LENGTH_SHORT.
     */
    public static final int defaultValue = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before the findViewById calls below, which would otherwise
        // return null.
        setContentView(LayoutIds.activity_method_test);

        addressView = (TextView)findViewById(ViewIds.editAddress);
        portView = (TextView)findViewById(ViewIds.editPort);
        exclusionView = (TextView)findViewById(ViewIds.editExclusion);

        findViewById(ViewIds.btnEnable).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Activity context = MethodTestActivity.this;
                ProxyResult result = new ProxyResult();
                if (currentMethod != null) {
                    try {
                        // Integer.parseInt throws NumberFormatException for an empty or
                        // non-numeric port such as "80a", and the catch below turns it into the
                        // toast text.
                        result = currentMethod.enableProxy(context, addressView.getText().toString(), Integer.parseInt(portView.getText().toString()), exclusionView.getText().toString());
                    }
                    catch (Exception ex) {
                        // Any exception leaves the fresh ProxyResult in place with only its
                        // message replaced, which may be null if the exception carried none.
                        result.message = ex.getMessage();
                    }
                }
                Toast.makeText(context, result.message, defaultValue).show();
            }});

        // Disable and Show follow the same pattern as Enable but pass only the context.
        findViewById(ViewIds.btnDisable).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Activity context = MethodTestActivity.this;
                ProxyResult result = new ProxyResult();
                if (currentMethod != null) {
                    try {
                        result = currentMethod.disableProxy(context);
                    }
                    catch (Exception ex) {
                        result.message = ex.getMessage();
                    }
                }
                Toast.makeText(context, result.message, defaultValue).show();
            }});

        findViewById(ViewIds.btnShow).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Activity context = MethodTestActivity.this;
                ProxyResult result = new ProxyResult();
                if (currentMethod != null) {
                    try {
                        result = currentMethod.getProxyStatus(context);
                    }
                    catch (Exception ex) {
                        result.message = ex.getMessage();
                    }
                }
                Toast.makeText(context, result.message, defaultValue).show();
            }});
        
        findViewById(ViewIds.btnReassociate).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Activity context = MethodTestActivity.this;
                // The application context is used to fetch the Wi-Fi service. No toast is shown
                // here; outcomes go only to the log under the ProxyTest tag.
                WifiManager wm = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wm == null) {
                	Log.e("ProxyTest", "Wifimanager null");
                }
                else if (!wm.reassociate()) {
                    Log.e("ProxyTest", "Can't reassociate");
                }
            }});

        // Each selector replaces currentMethod with a new instance and drops any earlier one, so
        // switching methods does not undo a proxy the previous method enabled.
        findViewById(ViewIds.btnWifiConfig2).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                currentMethod = new LegacyWifiProxy();
                // The label view is looked up on each click rather than cached in onCreate.
                TextView methodText = (TextView)findViewById(ViewIds.textMethod);
                methodText.setText("EditWifiConfiguration2_3");
            }});

        findViewById(ViewIds.btnWifiConfig3).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                currentMethod = new LinkPropertiesWifiProxy();
                TextView methodText = (TextView)findViewById(ViewIds.textMethod);
                methodText.setText("EditWifiConfig3_0");
            }});

        findViewById(ViewIds.btnConnMan).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                currentMethod = new GlobalProxy();
                TextView methodText = (TextView)findViewById(ViewIds.textMethod);
                methodText.setText("EditConnectivityManager");
            }});

        findViewById(ViewIds.btnSecure).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                currentMethod = new SecureSettingsProxyMethod();
                TextView methodText = (TextView)findViewById(ViewIds.textMethod);
                methodText.setText("WriteSecureSettings");
            }});
        
        findViewById(ViewIds.btnApk).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                currentMethod = new SystemPropertiesProxyMethod();
                TextView methodText = (TextView)findViewById(ViewIds.textMethod);
                methodText.setText("WriteSecureSettings");
            }});

        findViewById(ViewIds.btnGlobal).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                currentMethod = new GlobalSettingsProxyMethod();
                TextView methodText = (TextView)findViewById(ViewIds.textMethod);
                methodText.setText("WriteGlobalSettings");
            }});

        findViewById(ViewIds.btnSQLite).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                currentMethod = new ApnProxyMethod();
                TextView methodText = (TextView)findViewById(ViewIds.textMethod);
                methodText.setText("SQLite");
            }});

        findViewById(ViewIds.btnProperties).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                currentMethod = new SystemProxyMethod();
                TextView methodText = (TextView)findViewById(ViewIds.textMethod);
                methodText.setText("System");
            }});

        findViewById(ViewIds.btnHTCOne).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                currentMethod = new CdmaApnProxyMethod();
                TextView methodText = (TextView)findViewById(ViewIds.textMethod);
                methodText.setText("SQLite HTC One");
            }});
    }

}
