/*
 * Abstract toolbar screen that fixes its layout to activity_back and gives each instance a new
 * DefaultFeature presenter, leaving the rest to subclasses.
 */
package com.velledex.cacheengine.app.main.base.back;

import com.velledex.cacheengine.app.main.base.BaseToolbarActivity;

import app.core.R;
import app.mvp.Presenter;
import app.mvp.ToolbarView;
import app.feature.defaults.DefaultFeature;

public abstract class BackActivity
		extends BaseToolbarActivity
		implements ToolbarView {

	@Override
	public int getLayoutId() {
		return R.layout.activity_back;
	}

	@Override
	public Presenter createPresenter() {
		return new DefaultFeature();
	}
}
