package com.evvono.quran.Pashto.translation;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set content view
        setContentView(R.layout.about_layout);

        // Setup toolbar
        toolbar = findViewById(R.id.toolbar);
        // The layout may have no toolbar; then nothing is installed here, and the null check on
        // the action bar below covers that case.
        if(toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Setup action bar
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The title resource is a format pattern, and the app name fills its placeholder.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        // Set about dialog app version
        TextView appVersionText = findViewById(R.id.app_version);
        if(appVersionText != null) {
            // The version resource is passed through fromHtml, so markup in it renders styled; the
            // version name itself is read at runtime from VersionInfo.
            appVersionText.setText(Html.fromHtml(getString(R.string.about_dialog_app_version,
                    VersionInfo.getVersionName(this))));
        }

        // Set about dialog app developer
        TextView developedBy = findViewById(R.id.app_developer);
        if(developedBy != null) {
            // The developer name is wrapped in bold tags before it is inserted, and fromHtml
            // renders them. The view is then set visible, because the layout may start it hidden.
            developedBy.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by,
                    "<b>" + "Sample Studio" + "</b>")));
            developedBy.setVisibility(View.VISIBLE);
        }

        // Set about dialog build version label
        TextView buildVersionLabel = findViewById(R.id.build_version);
        if(buildVersionLabel != null) {
            buildVersionLabel.setText(getString(R.string.about_dialog_build_version,
                    "5.0.10/438"));
        }

        // Set about dialog copyright label
        TextView copyrightLabel = findViewById(R.id.copyright);
        if(copyrightLabel != null) {
            copyrightLabel.setText(getString(R.string.about_dialog_copyright,
                    "2017"));
        }

        // The analytics notice and separator are switched on. The three branding views below are
        // set to GONE, so they take no layout space at all.
        View analyticsNoticeLabel = findViewById(R.id.analytics_notice);
        if(analyticsNoticeLabel != null) {
            analyticsNoticeLabel.setVisibility(View.VISIBLE);
        }

        View separator = findViewById(R.id.about_separator);
        if(separator != null) {
            separator.setVisibility(View.VISIBLE);
        }

        View appsLabel = findViewById(R.id.about_andromo);
        if(appsLabel != null) {
            appsLabel.setVisibility(View.GONE);
        }
        View andromoLogo = findViewById(R.id.andromo_logo);
        if(andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }
        View andromoBanner = findViewById(R.id.andromo_banner);
        if(andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }

        // Show custom text
        TextView customTextLabel = findViewById(R.id.custom_text);
        if(customTextLabel != null) {
            // The custom text is HTML. The movement method built by LinkHelper lets its links
            // respond to taps, and it is given the failed_to_open_url message.
            customTextLabel.setText(Html.fromHtml(getString(R.string.about_dialog_custom_text)));
            String failedToOpenUrl = getString(R.string.failed_to_open_url);
            LinkHelper.prepare();
            customTextLabel.setMovementMethod(
                    LinkHelper.createMovementMethod(failedToOpenUrl));
            customTextLabel.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Home, or up, closes this screen. The item is still passed to the superclass, and that
        // result is returned.
        if(itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onResume() {
        super.onResume();
        new StringBuilder("About ").append(getString(R.string.app_name));
    }
}
