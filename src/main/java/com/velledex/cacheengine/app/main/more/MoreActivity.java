/*
 * "More" screen: a toolbar whose title is looked up from LocalizedTextConfig, above a
 * MoreSettingsFragment in the container view, with a SettingsSubPage presenter.
 */
package com.velledex.cacheengine.app.main.more;

import android.os.Bundle;

import com.velledex.cacheengine.app.main.base.BaseToolbarActivity;
import com.velledex.common.config.LocalizedTextConfig;

import app.core.R;
import app.ui.settings.MoreSettingsFragment;
import app.ui.settings.SettingsSubPage;
import app.mvp.Presenter;

public class MoreActivity extends BaseToolbarActivity {
	@Override
	public int getLayoutId() {
		return R.layout.activity_title_and_fragment;
	}

	@Override
	public Presenter createPresenter() {
		return new SettingsSubPage();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The lookup key is the enum constant's name, which is "more".
		setTitle(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.more.name()));

		getFragmentManager().beginTransaction().
				replace(R.id.container, new MoreSettingsFragment()).
				commit();
	}
}
