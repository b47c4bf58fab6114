/*
 * Builds an info dialog listing the app version and, where available, owner, agent, AOID and
 * device identifiers, and lets the user copy them. onBindDialogView runs the injection, fills each
 * TextView and collects the same lines in a StringBuilder, storing the result in infoText; the
 * Copy button set up in onPrepareDialogBuilder places infoText on the clipboard. Identifier rows
 * are hidden when their source settings are blank or missing, and a stored device GUID can fill
 * the agent row. showDialog then applies the branding colors.
 */
package com.velledex.cacheengine.preference;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.util.StringUtils;
import app.cache.key.AgentPreferences;
import f.g.q.j.session.SessionManager;
import f.g.q.client.ClientInfo;
import app.di.AppContextHolder;
import app.di.AppSubcomponent2;
import app.ui.tint.ThemeColors;
import app.cache.manager.ProxyControlBase;
import app.prefs.PrefDefaults;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.dimens.LayoutRes;
import app.dimens.ViewIds;
import app.util.FormatHelper;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Dialog preference that shows the user the version info for the app.
 */
public class VersionDialogPreference extends BrandedDialogPreference {
	/**
	 * Injected fields stay null until onBindDialogView runs the injection, so they must not be
	 * used before the dialog view is bound.
	 */
	@Inject
	public PreferencesApi configStore;

	@Inject
	public ClientInfo versionInfoProvider;

	@Inject
	public ProxyControlBase localizer;

	@Inject
	public SessionManager preferencesProvider;

	public VersionDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setDialogLayoutResource(LayoutRes.version_preference);
	}

	@SuppressLint("SetTextI18n")
	@Override
	public void onBindDialogView(View view) {
		AppContextHolder contextHolder = AppContextHolder.INSTANCE;
		super.onBindDialogView(view);
		StringBuilder sb = new StringBuilder();
		((AppSubcomponent2) contextHolder.awaitContext(this.getContext().getApplicationContext()).getSubcomponent()).injectVersionPreference(this);

		TextView titleView = (TextView) view.findViewById(ViewIds.txtTitle);
		titleView.setText(localizer.resolveValue("%%APPNAME%% Info"));

		TextView textView = (TextView) view.findViewById(ViewIds.txtVersion);

		// Shown when the package lookup fails, since the NameNotFoundException is swallowed.
		String version = "Unknown";
		try {
			version = (getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// In developer mode the API key is appended on its own line; if reading it throws
		// WrappedException, only the version is shown.
		boolean isDeveloperMode = configStore.isDeveloperMode();
		if (isDeveloperMode) {
			try {
				String apiKey = versionInfoProvider.getApiKey();
				version += "\n" + apiKey;
			} catch (WrappedException e) {
			}
		}

		// The dialog line uses the label "Version: " while the copied text uses lower-case
		// "version: ".
		String versionInfo = "Version: " + version;
		textView.setText(versionInfo);
		sb.append("version: ");
		sb.append(version);
		sb.append("\n");
		textView.setTextIsSelectable(true);

		TextView copyrightText = (TextView) view.findViewById(ViewIds.textView2);
		FormatHelper.setLinkedText(LocalizedTextConfig.CustomizableStrings.melvinorCopyrightText, copyrightText);

		TextView patentsText = (TextView) view.findViewById(ViewIds.textView3);
		FormatHelper.setLinkedText(LocalizedTextConfig.CustomizableStrings.melvinorPatentsText, patentsText);

		String mmcAddress = configStore.getString(PrefKey.MMC_ADDRESS);

		// The owner, agent and AOID rows are shown only when an MMC address is set; otherwise all
		// three are hidden.
		if (!StringUtils.isBlank(mmcAddress)) {
			try {
				((AppSubcomponent2) contextHolder.awaitContext(this.getContext().getApplicationContext()).getSubcomponent()).injectVersionPreference(this);

				// Reading the actual preferences can throw IllegalStateException before the cache
				// engine is initialized; that is logged, and any rows not yet filled keep their
				// layout state.
				AgentPreferences prefs = preferencesProvider.getPreferencesManager().getActualPreferences();
				TextView mcog = (TextView) view.findViewById(ViewIds.mcog);
				String prefMcog = prefs.ownerGuid;
				if (prefMcog != null) {
					String mcogString = String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.mcogInfoText.name()), prefMcog);
					mcog.setText(mcogString);
					mcog.setTextIsSelectable(true);
					sb.append(mcogString);
					sb.append("\n");
				}

				TextView mcag = (TextView) view.findViewById(ViewIds.mcag);
				String prefMcag = prefs.agentGuid;
				if (prefMcag != null) {
					String mcagString = String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.mcagInfoText.name()), prefMcag);
					mcag.setText(mcagString);
					mcag.setTextIsSelectable(true);
					sb.append(mcagString);
					sb.append("\n");
				}

				TextView aoid = (TextView) view.findViewById(ViewIds.aoid);
				long prefAoid = prefs.agentOid;
				// AOID is listed only when it differs from the default registered for
				// PrefKey.AOID.
				if (prefAoid != new PrefDefaults().getDefault(PrefKey.AOID).getLong()) {
					String aoidString = "AOID: " + prefAoid;
					aoid.setText(aoidString);
					aoid.setTextIsSelectable(true);
					sb.append(aoidString);
					sb.append("\n");
				}
			} catch (IllegalStateException e) {
				logger.warn("Preferences cannot be initialized because the cache engine has not been initialized. Unable to display MCOG, MCAG and AOID.");
			}
		} else {
			TextView mcogTv = (TextView) view.findViewById(ViewIds.mcog);
			mcogTv.setVisibility(View.GONE);
			TextView mcagTv = (TextView) view.findViewById(ViewIds.mcag);
			mcagTv.setVisibility(View.GONE);
			TextView aoidTv = (TextView) view.findViewById(ViewIds.aoid);
			aoidTv.setVisibility(View.GONE);
		}

		TextView deviceId = (TextView) view.findViewById(ViewIds.spsDeviceId);
		String spsDeviceId = configStore.getString(PrefKey.SPS_DEVICEID);
		// A null device id hides its row; a non-null one also enables the agent-row fallback
		// below.
		if (spsDeviceId != null) {
			String deviceIdString = String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.deviceIDText.name()), spsDeviceId);
			deviceId.setText(deviceIdString + "\n");
			deviceId.setTextIsSelectable(true);
			sb.append(deviceIdString);
			sb.append("\n");

			TextView mcagTv = (TextView) view.findViewById(ViewIds.mcag);
			// Falls back to the stored device GUID when the agent row isn't visible, for example
			// after the blank-address branch hid it.
			if (mcagTv.getVisibility() != View.VISIBLE) {
				String prefMcag = configStore.getString(PrefKey.DEVICE_GUID);
				if (prefMcag != null) {
					String mcagString = String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.mcagInfoText.name()), prefMcag);
					mcagTv.setText(mcagString);
					mcagTv.setTextIsSelectable(true);
					mcagTv.setVisibility(View.VISIBLE);
					sb.append(mcagString);
					sb.append("\n");
				}
			}
		} else {
			deviceId.setVisibility(View.GONE);
		}

		// Holds the listed lines in display order, each ended with a newline; the Copy button
		// reads it.
		infoText = sb.toString();
	}

	@Override
	public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		// Both buttons use localized labels; OK only dismisses, while Copy, set as the negative
		// button, copies infoText.
		builder.setPositiveButton(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.promptButtonOK.name()), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// The builder is prepared before the content view is bound, but this click can only happen
		// after binding has filled infoText.
		builder.setNegativeButton(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.promptButtonCopy.name()), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				// The clip has an empty label; only infoText is copied.
				ClipData clip = android.content.ClipData.newPlainText("", infoText);
				clipboard.setPrimaryClip(clip);
			}
		});
	}

	/**
	 * Set in the constructor and used by the Copy handler to reach the clipboard service.
	 */
	public Context context;
	public String infoText;

	@Override
	public void showDialog(Bundle state) {
		super.showDialog(state);

		// Colors are applied after super.showDialog because getDialog returns the dialog only once
		// it has been created there.
		ThemeColors.applyDialogColors(getDialog(), MoboConfigInstance.get().getGlobal().getBrandingConfig(), false, false, true);
	}

	public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(VersionDialogPreference.class.getSimpleName());
}
