/*
 * Shows a screen with an optional icon and an HTML-formatted text, both taken from the launching
 * intent, under a themed app bar. Its one menu action opens an activity whose class comes from the
 * injected ClientInfo, so injection must run in onCreate before injectedService is read.
 */
package com.velledex.cacheengine.app.trial;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.AppBarLayout;

import f.g.q.client.ClientInfo;
import app.di.AppContextHolder;
import app.di.AppSubcomponent2;
import app.ui.tint.ThemeColors;
import app.dimens.LayoutIds;
import app.dimens.LayoutRes;
import app.dimens.ViewIds;

import javax.inject.Inject;

public class SimpleIconTextActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Filled in by the dependency component during onCreate.
     */
    @Inject public ClientInfo injectedService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((AppSubcomponent2) AppContextHolder.INSTANCE.awaitContext(getApplicationContext()).getComponent()).injectIconTextActivity(this);

        setContentView(LayoutRes.activity_simple_icon_text);

        ((ImageView) findViewById(ViewIds.logo_image)).setImageResource(injectedService.getTimeoutMillis(false));
        ThemeColors.applyAppBarBackground(((AppBarLayout) findViewById(ViewIds.appbar_layout)));

        ImageView icon = (ImageView) findViewById(ViewIds.icon);
        TextView text = (TextView) findViewById(ViewIds.text);

        Intent intent = getIntent();

        // -1 marks a missing "icon" extra, since getIntExtra returns that default when the key is
        // absent.
        int drawableId = intent.getIntExtra("icon", -1);

        // With no icon the view is GONE, so the text takes its space instead of leaving a blank
        // gap.
        if(drawableId == -1) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(drawableId);
        }

        // The "text" extra is parsed as HTML, so tags such as <b> show as styling rather than
        // literal text.
        text.setText(Html.fromHtml(intent.getStringExtra("text")));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(LayoutIds.pr_only, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == ViewIds.action_report_problem) {
            Intent reporter = new Intent(this, injectedService.getProviderClass());
            startActivity(reporter);
        }
        // true is returned for every item, so each selection is reported as handled even when it
        // matches no action.
        return true;
    }

}
