/*
 * Shows the podcast settings screen: it puts a PodcastPreferencesFragment into the layout's
 * content container, makes the toolbar the action bar with an Up button that closes the screen,
 * and offers a static helper that reads the saved default play mode.
 */
package com.evvono.quran.Pashto.translation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		// replace() rather than add() leaves only one fragment in the container each time onCreate
		// runs.
		getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
				new PodcastPreferencesFragment()).commit();

		// Set up the Toolbar
		toolbar = findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			setSupportActionBar(toolbar);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	/**
	 * Reads the DEFAULT_PLAY_MODE string and maps it to a PlayerType by constant name; the stored
	 * text must match a constant name exactly, and when the key is absent the STREAM name is used,
	 * so the result is STREAM.
	 */
	public static PlayerType getDefaultPlayMode(Context context)
	{
		PlayerType playerType = PlayerType.STREAM;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		if (settings != null)
		{
			playerType = PlayerType.valueOf(settings.getString("DEFAULT_PLAY_MODE",
					PlayerType.STREAM.name()));
		}
		return playerType;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// Up only finishes the activity; the item is still passed to the superclass, whose result
		// is returned.
		if (id == android.R.id.home)
		{
			// Up button selected
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		AdLoader.onActivityStop(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
}
