/*
 * Dialog for choosing the DNS the app uses. A checkbox switches the feature on, and a spinner
 * lists each enabled protocol config from the global DNS config plus a final "ENTER MANUALLY"
 * entry. Nothing goes through the Preference's own persistence; state lives in the injected
 * PreferencesApi under the DNS use, level, primary IP and secondary IP keys. onBindDialogView
 * injects dependencies, builds the spinner and restores the saved state. showDialog replaces the
 * OK handler so that manual entries are validated and saved before the dialog closes. Spinner
 * positions are matched to configs by the iteration order of the enabled-config map, both at bind
 * time and when saving.
 */
package com.velledex.cacheengine.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.di.AppSubcomponent2;
import app.di.AppContextHolder;
import app.ui.tint.ThemeColors;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.dimens.LayoutRes;
import app.dimens.StringResources;
import app.dimens.ViewIds;

import java.net.InetAddress;
import java.util.Map;

import javax.inject.Inject;

public class DnsPreference extends BrandedDialogPreference {
    /**
     * Spinner position used when the stored level matches neither a config key nor the manual
     * entry.
     */
    public static final int DEFAULT_INDEX = 0;

    /**
     * Filled in onBindDialogView. The OK handler in showDialog reads its key order to turn the
     * selected position back into a level key.
     */
    public Map<String, DnsProtocolConfig> protocolConfigs;

    public CheckBox enableCheckBox;
    public Spinner dnsSpinner;
    public EditText primaryIpField;
    public EditText secondaryIpField;
    public TextView label1;
    public TextView label2;
    public TextView label3;

    /**
     * Set by the injectDnsPreference call at the start of onBindDialogView, so it is null until
     * the dialog view is first bound.
     */
    @Inject
    public PreferencesApi settings;

    public DnsPreference(Context context) {
        this(context, null);
    }

    public DnsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(LayoutRes.dns_preference);
        // State is saved explicitly through settings in the OK handler, not through the
        // Preference's persisted value.
        setPersistent(false);
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);
        ((AppSubcomponent2) AppContextHolder.INSTANCE.awaitContext(getContext().getApplicationContext()).getComponent()).injectDnsPreference(this);

        enableCheckBox = (CheckBox)view.findViewById(ViewIds.dns_checkBox_enable);
        dnsSpinner = (Spinner)view.findViewById(ViewIds.dns_spinner);
        primaryIpField = (EditText)view.findViewById(ViewIds.dns_primary_ip_editText);
        secondaryIpField = (EditText)view.findViewById(ViewIds.dns_secondary_ip_editText);
        label1 = (TextView)view.findViewById(ViewIds.dns_textView1);
        label2 = (TextView)view.findViewById(ViewIds.dns_textView2);
        label3 = (TextView)view.findViewById(ViewIds.dns_textView3);

        protocolConfigs = MoboConfigInstance.get().getGlobal().getDns().getEnabledConfigs();

        // Holds one slot more than there are configs, for the trailing manual entry.
        // spinnerConfigs has no such slot, so position i maps to spinnerConfigs[i] only when i is
        // below the config count.
        String[] spinnerItems = new String[protocolConfigs.size() + 1];
        int i = 0;
        int defaultSelection = -1;
        final DnsProtocolConfig[] spinnerConfigs = new DnsProtocolConfig[protocolConfigs.size()];
        String appPDns = settings.getString(PrefKey.DNS_SAFE_DNS_LEVEL);
        for (Map.Entry<String, DnsProtocolConfig> entry : protocolConfigs.entrySet()) {
            spinnerConfigs[i] = entry.getValue();
            // Shows the display name when one is set, otherwise the map key.
            spinnerItems[i] = (entry.getValue().getDisplayName() == null) ? (entry.getKey()) : (entry.getValue().getDisplayName());
            // The stored level is the config's map key, as the DNS settings read it.
            if (entry.getKey().equals(appPDns)) defaultSelection = i;
            i++;
        }
        spinnerItems[i] = "ENTER MANUALLY";
        // Example: with two configs and a stored level of "ENTER MANUALLY", no key matches and i
        // is 2, so the manual entry is preselected. With an unknown stored level, position 0 is
        // preselected.
        if (defaultSelection == -1) defaultSelection = "ENTER MANUALLY".equals(appPDns) ? i : DEFAULT_INDEX;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, spinnerItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dnsSpinner.setAdapter(adapter);

        final AdapterView.OnItemSelectedListener profileListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (!dnsSpinner.getSelectedItem().equals("ENTER MANUALLY")) {
                    // The lookup uses the spinner position, which matches the config order.
                    DnsProtocolConfig config = spinnerConfigs[dnsSpinner.getSelectedItemPosition()];

                    // A DoH config carries a single server string, so it fills only the primary
                    // field.
                    if (DnsProtocolConfig.SupportedProtocols.DOH.matches(config.getProtocol())) {
                        primaryIpField.setText(config.getServer());
                        secondaryIpField.setText("");

                    } else if (DnsProtocolConfig.SupportedProtocols.IP.matches(config.getProtocol())) {
                        // IP configs fill the primary field from the first entry of getServers4(),
                        // and the secondary field from the second entry when there is one.
                        String[] servers4 = config.getServers4();
                        primaryIpField.setText(config.getServers4()[0]);

                        if (servers4.length > 1) {
                            secondaryIpField.setText(config.getServers4()[1]);
                        } else {
                            secondaryIpField.setText("");
                        }

                    } else {
                        throw new IllegalStateException("Unsupported DNS protocol: " + config.getProtocol());
                    }

                    // Preset values are shown but cannot be edited. Only the first label is
                    // enabled, and only while the checkbox is on.
                    primaryIpField.setEnabled(false);
                    secondaryIpField.setEnabled(false);
                    enableIfChecked(label1);
                    label2.setEnabled(false);
                    label3.setEnabled(false);

                } else {
                    // Stored IPs are offered back only if the last saved choice was manual, so
                    // choosing manual after a saved preset starts with empty fields.
                    boolean safeDnsIsPreviouslyManuallyEntered = settings.getString(PrefKey.DNS_SAFE_DNS_LEVEL).equals("ENTER MANUALLY");

                    if (safeDnsIsPreviouslyManuallyEntered) {
                        primaryIpField.setText(settings.getString(PrefKey.DNS_PRIMARY_DNS_IP));
                    } else {
                        primaryIpField.setText("");
                    }
                    // enableIfChecked only ever turns views on, so with the checkbox off the
                    // fields stay as the checkbox handler left them.
                    enableIfChecked(primaryIpField);
                    primaryIpField.requestFocus();

                    if (safeDnsIsPreviouslyManuallyEntered) {
                        secondaryIpField.setText(settings.getString(PrefKey.DNS_SECONDARY_DNS_IP));
                    } else {
                        secondaryIpField.setText("");
                    }
                    enableIfChecked(secondaryIpField);
                    enableIfChecked(label1);
                    enableIfChecked(label2);
                    enableIfChecked(label3);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        };
        dnsSpinner.setOnItemSelectedListener(profileListener);

        final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                applyBranding((CheckBox)checkBox);
                if (isChecked) {
                    enableIfChecked(dnsSpinner);
                    // Calling the selection logic with a null parent and view works because the
                    // listener reads dnsSpinner directly. The call restores field contents and
                    // enabled states for the current choice.
                    profileListener.onItemSelected(null, null, dnsSpinner.getSelectedItemPosition(), 0);

                } else {
                    dnsSpinner.setEnabled(false);
                    primaryIpField.setEnabled(false);
                    secondaryIpField.setEnabled(false);
                    label1.setEnabled(false);
                    label2.setEnabled(false);
                    label3.setEnabled(false);
                }

            }

        };
        enableCheckBox.setOnCheckedChangeListener(checkedChangeListener);

        // defaultSelection falls back to DEFAULT_INDEX when nothing matches the stored level.
        dnsSpinner.setSelection(defaultSelection);

        boolean dnsIsEnabled = settings.getBoolean(PrefKey.DNS_USE_SAFE_DNS);
        // setChecked fires the listener only when the state changes, so the explicit call below
        // applies the enabled states in every case. The selection was set first so that this call
        // sees the restored spinner position.
        enableCheckBox.setChecked(dnsIsEnabled);
        applyBranding(enableCheckBox);
        checkedChangeListener.onCheckedChanged(null, dnsIsEnabled);
    }

    @Override
    public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // The positive button is first wired to this preference; showDialog later replaces that
        // listener on the created button.
        builder.setPositiveButton(getContext().getString(android.R.string.ok), this);
    }

    /**
     * This method never disables a view; callers disable views themselves when the checkbox is
     * off.
     */
    public void enableIfChecked(View view) {
        if (enableCheckBox.isChecked()) view.setEnabled(true);
    }

    /**
     * The same active colour is passed for both colour arguments of tintCheckBox. Color.parseColor
     * throws if the configured hex string cannot be parsed.
     */
    public final void applyBranding(CheckBox checkBox) {
        BrandingConfig brandingConfig = MoboConfigInstance.get().getGlobal().getBrandingConfig();
        ThemeColors.tintCheckBox(checkBox, Color.parseColor(brandingConfig.getSettingActiveColorHex()),
                                 Color.parseColor(brandingConfig.getSettingActiveColorHex()));
    }

    @Override
    public void showDialog(Bundle state) {
        super.showDialog(state);
        // The dialog and its buttons exist only after super.showDialog has built and shown it, so
        // the button lookup must follow that call.
        final AlertDialog dialog = (AlertDialog)getDialog();
        // Override default button's on click listener to avoid dialog auto dismiss
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on/off flag is saved first, even when a later validation failure keeps the
                // dialog open.
                settings.setBoolean(PrefKey.DNS_USE_SAFE_DNS, enableCheckBox.isChecked());
                if (enableCheckBox.isChecked()) {
                    if (dnsSpinner.getSelectedItem().equals("ENTER MANUALLY")) {
                        String tmpIp = primaryIpField.getText().toString();
                        boolean valid = false;
                        // Both fields must be non-empty and accepted by InetAddress.getByName. A
                        // literal address is parsed directly, while a host name may cause a
                        // lookup. Any exception leaves valid false.
                        if (tmpIp != null && tmpIp.length() != 0) {
                            try {
                                InetAddress.getByName(tmpIp);
                                valid = true;
                            } catch (Exception e) {
                                // no op
                            }
                        }
                        if (!valid) {
                            primaryIpField.setError(getContext().getString(StringResources.dns_error_invalid_ip_address));
                            // Returning without dismiss keeps the dialog open, with the error
                            // shown on the field.
                            return;
                        }

                        valid = false;
                        tmpIp = secondaryIpField.getText().toString();
                        if (tmpIp != null && tmpIp.length() != 0) {
                            try {
                                InetAddress.getByName(tmpIp);
                                valid = true;
                            } catch (Exception e) {
                                // no op
                            }
                        }
                        if (!valid) {
                            secondaryIpField.setError(getContext().getString(StringResources.dns_error_invalid_ip_address));
                            return;
                        }

                        // In manual mode the level key is saved as "ENTER MANUALLY".
                        settings.setString(PrefKey.DNS_SAFE_DNS_LEVEL, "ENTER MANUALLY");
                        settings.setString(PrefKey.DNS_PRIMARY_DNS_IP, primaryIpField.getText().toString());
                        settings.setString(PrefKey.DNS_SECONDARY_DNS_IP, secondaryIpField.getText().toString());

                    } else {
                        // Turning a position into a key relies on keySet iterating in the same
                        // order as the entrySet loop in onBindDialogView. The manual IP keys are
                        // then removed.
                        settings.setString(PrefKey.DNS_SAFE_DNS_LEVEL, protocolConfigs.keySet().toArray(new String[0])[dnsSpinner.getSelectedItemPosition()]);
                        settings.removeKey(PrefKey.DNS_PRIMARY_DNS_IP);
                        settings.removeKey(PrefKey.DNS_SECONDARY_DNS_IP);
                    }

                }
                dialog.dismiss();
                // The listener is notified with null as the new value after the dialog is
                // dismissed, whether or not DNS is enabled.
                callChangeListener(null);
            }
        });

        ThemeColors.applyDialogColors(dialog, MoboConfigInstance.get().getGlobal().getBrandingConfig(), false, false, true);
    }
}
