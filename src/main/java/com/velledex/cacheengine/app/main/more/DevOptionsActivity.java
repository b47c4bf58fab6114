/*
 * Developer options screen: a toolbar titled with pref_developer_settings above a settings
 * fragment placed in the container view.
 */
package com.velledex.cacheengine.app.main.more;

import android.os.Bundle;

import com.velledex.cacheengine.app.main.base.BaseToolbarActivity;
import com.velledex.common.config.MoboConfigInstance;

import app.core.R;
import app.debug.stats.SettingsFragment;
import app.ui.settings.SettingsTopPage;
import app.mvp.Presenter;
import app.mvp.ToolbarView;

public class DevOptionsActivity extends BaseToolbarActivity implements ToolbarView {

	@Override
	public int getLayoutId() {
		return R.layout.activity_title_and_fragment;
	}

	@Override
	public Presenter createPresenter() {
		return new SettingsTopPage();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.pref_developer_settings);
		// replace rather than add, so that re-running onCreate after recreation swaps out the
		// fragment already in the container.
		getFragmentManager().beginTransaction().
				replace(R.id.container, new ChromeProxyCachingFragment()).
				commit();
	}

	/**
	 * Reads the Chrome data compression proxy caching flag from the global config on each call and
	 * always reports an optional feature.
	 */
	public static class ChromeProxyCachingFragment extends SettingsFragment {

		@Override
		public boolean isDcpEnabled() {
			return MoboConfigInstance.get().getGlobal().isEnableChromeDataCompressionProxyCaching();
		}

		@Override
		public boolean hasOptionalFeature() {
			return true;
		}
	}
}
