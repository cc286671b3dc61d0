/*
 * Shows one podcast's track list in a RecyclerView and controls playback through two bound
 * services: an audio service that plays tracks and an audio cache service that downloads them and
 * keeps their states. A list that is not expandable is built at once from resource arrays. An
 * expandable list is loaded or expanded by the playlist manager service and arrives later as a
 * broadcast to PlaylistManagerReceiver. onStart binds both services and registers four receivers,
 * and onStop saves the list, cancels the cache sync task, unbinds and unregisters, so these steps
 * pair up for each visible period. Menu actions mostly send intents to the services, CacheSyncTask
 * lines cached states up with storage and playback, and a two-dialog flow fetches track info
 * through pendingItem and pendingTask.
 */
package com.evvono.quran.Pashto.translation;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Podcast29315 extends AndromoActivity
    implements View.OnClickListener,
			   PlaylistAdapter.ContextMenuListener,
			   PlaylistAdapter.ItemClickListener
{
	/**
	 * Set in onCreate from Playlist.isExpandable and kept across recreation. When true, the list
	 * comes from the playlist manager service, onStop saves it, and onRestart reloads or
	 * re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * True when startRefreshProgress ran before the refresh menu item existed; onCreateOptionsMenu
	 * then shows the spinner. It is saved in instance state so a deferred spinner survives
	 * rotation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Held only when the refresh action is kept in the menu; startRefreshProgress and
	 * stopRefreshProgress swap its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays or is removed. It is set only
	 * for expandable playlists and kept across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * audioServiceBound turns true in onServiceConnected, while the requested flag turns true as
	 * soon as bindService is called. Either one makes onStop unbind, and bindAudioService binds
	 * only when both are false, so the service is never bound twice.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBindRequested = false;
	/**
	 * Same pairing as the audio service flags, for the cache service connection.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheBindRequested;
	/**
	 * These three gate context-menu groups 1, 2 and 3 in onContextItemSelected; while one is false
	 * its group is consumed without acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * Adds the share entry (group 4) to each track's context menu and lets that group act.
	 */
	private boolean shareEnabled = true;
	/**
	 * True keeps the share item in the toolbar as an always-shown action; false removes it from
	 * the options menu.
	 */
	private boolean shareInMenu = true;
	/**
	 * Flipped on each run of blinkTask, so the current-time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted by track-info callbacks
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read at the end of onCreate; -1 until it is read.
	 */
	private int rotation = -1;
	/**
	 * When true, the next refreshAdapter or audio service connection starts track 0 and then
	 * clears it. onCreate resets it to false.
	 */
	private boolean playPending;
	/**
	 * -1 means the label id has not been looked up; it feeds the app label into share text when no
	 * track text is available.
	 */
	int appLabelId = -1;
	/**
	 * Remember which ringtone action (group 1 to 3) and which track position wait on a permission
	 * prompt. -1 in both means nothing is pending; every finish or refusal path resets them.
	 */
	private int permissionGroup = -1;
	private int permissionItemId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The sync task started last. onStop cancels it, and each cache LOAD broadcast or service
	 * connection starts a new one.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The list the screen shows. It is null until built or delivered, and it is replaced by the
	 * service's own object when that has the same tracks, or by the manager's result after a load
	 * or expand.
	 */
	private Playlist playlist;
	private CacheStore cacheStore;
	/**
	 * Looked up lazily by AudioServiceReceiver and cleared in onStop, so each visible period finds
	 * the view again.
	 */
	private SeekBar progressBar;
	private TextView currentTimeView;
	/**
	 * Looked up lazily by setStatusText; onStop and playTrack clear it, so the next status message
	 * finds the view anew.
	 */
	private TextView trackTitleView;
	/**
	 * Only non-OK result codes are stored here, through setSelectedPosition.
	 */
	private int lastCode;
	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast made lazily and reused for repeat-mode messages; each new message replaces its
	 * text and shows it again.
	 */
	private Toast toast = null;
	private int defaultTextColor = -536870913;
	private int toolbarTextColor = -536870913;
	/**
	 * Both are set from the service binders in the connection callbacks and stay null until the
	 * first connection.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared at the next
	 * onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Each receiver field is non-null exactly while the receiver is registered: onStart creates
	 * and registers it only when null, and onStop unregisters it and sets it back to null.
	 */
	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The last error message shown in the track title view. It is saved in instance state so
	 * onCreate can show it again after recreation.
	 */
	private String statusText;

	/**
	 * Static, so it applies to every instance; it gates the download entries in the context menu.
	 */
	private static boolean showDownloadOptions = true;

	/**
	 * One helper shared by all instances, asked whether ads should show.
	 */
	private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Lowercases the activity type and appends a suffix, giving "podcast_event"; several handlers
	 * store it in a local.
	 */
	private static String getEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Delegates to the shared helper with the placement key "none".
	 */
	@Override
	protected final boolean isAdsEnabled()
	{
		return adHelper.shouldShowAds(this, "none");
	}

	@Override
	protected final boolean isHomeActivity()
	{
		return false;
	}

	/**
	 * The activity class names come from a string-array resource.
	 */
	@Override
	public final String[] getActivityClasses()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "Podcast";
	}

	@Override
	protected final String getActivityTitle()
	{
		return this.getString(R.string.Podcast29315_activity_title);
	}

	/**
	 * The layout must contain the recycler view, the music_controls stub and contentAdLayout,
	 * because onCreate looks all three up by id.
	 */
	@Override
	protected final void setContentLayout()
	{
		this.setContentView(R.layout.audio_main);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setToolbarTitle(R.string.Podcast29315_activity_title);
		// The player controls, whose buttons call onClick.
		((ViewStub) findViewById(R.id.music_controls)).inflate();

		// The list view is found before the adapter is set, since refreshAdapter below reads
		// recyclerView and returns early when it is null.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Adapter changes do not change the recycler's own size, so RecyclerView skips
		// re-measuring itself when items change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app label id as not yet looked up, so it is fetched once.
		if (appLabelId == -1)
		{
			appLabelId = ResourceHelper.getAppLabelId(this);
		}

		// True when the restored state had a fetch in flight or the info dialog open; it picks the
		// age limit for loading the stored playlist.
		boolean haveTrackInfo;

		// Get saved state.

		if (savedInstanceState != null)
		{
			// Each key read here is written under the same name by onSaveInstanceState; renaming
			// one side alone loses that value on rotation.
			this.showingTrackInfo =
				savedInstanceState.getBoolean("ShowingTrackInfo");

			this.lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");

			// Get saved status of getting track info.
			this.pendingItem =
				savedInstanceState.getParcelable("GettingTrackInfo");
			// Example: rotating while the wait dialog is up restores a non-null pendingItem, so
			// haveTrackInfo is true and the stored playlist loads with age limit 0.
			haveTrackInfo = (this.pendingItem != null) || this.showingTrackInfo;

			// Get saved track info.
			this.trackInfoTitle =
				savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum =
				savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist =
				savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear =
				savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast =
				savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription =
				savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY =
				savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The restored message is put back into the title view at once, because no broadcast
			// will resend it.
			this.statusText =
				savedInstanceState.getString("StatusText");
			if (this.statusText != null)
			{
				setStatusText(this.statusText);
			}

			this.startProgressWhenReady =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction =
				savedInstanceState.getBoolean("NeedRefreshAction");

			this.playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			haveTrackInfo = false;
		}

		// A play request is never carried over from a previous instance.
		this.playPending = false;

		// While the playlist manager is loading or expanding, this.playlist is not assigned
		// anywhere in this branch. It is set later by a PLAYLIST_LOADED or PLAYLIST_EXPANDED
		// broadcast.
		if (!Podcast29315_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandable means the track list is built by the manager service rather than read
			// straight from the resource arrays.
			this.playlistExpandable =
				Playlist.isExpandable(this, R.array.Podcast29315_track_types, R.array.Podcast29315_track_files);
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;

				// A fresh start loads the stored playlist if it's less
				// than a day old; a restored track info view loads it
				// regardless of age.
				long maxAgeMillis =
					((! showingTrackInfo) && (! haveTrackInfo))
						? DateUtils.DAY_IN_MILLIS
						: 0L;
				// The request is asynchronous: this.playlist stays null until a PLAYLIST_LOADED
				// broadcast arrives, or until PLAYLIST_NOT_LOADED triggers an expand.
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// Create a playlist from the track resources.

				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);
				expander.id = "Podcast29315/podcast_playlist_715881_644395_29315";
				Playlist.PlaylistExpander resourceExpander =
					expander.addTracks(
						this,R.array.Podcast29315_track_files,
						R.array.Podcast29315_track_titles,
						R.array.Podcast29315_track_descriptions,
						R.array.Podcast29315_track_types);
				resourceExpander.source = Playlist.Source.MANUAL;
				resourceExpander.playbackMode = this.getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.activityClassName = "com.evvono.quran.Pashto.translation.Podcast29315_Episode";
				// The list is complete at once here, so the adapter can be created straight away
				// instead of waiting for a broadcast.
				this.playlist = resourceExpander.build();
				refreshAdapter();
			}
		}
		else
		{
			// Without saved state the flags are worked out afresh; with saved state the restored
			// values stay, because the manager is still busy with the earlier request.
			if (savedInstanceState == null)
			{
				this.needRefreshAction = this.playlistExpandable =
					Playlist.isExpandable(
						this,
						R.array.Podcast29315_track_types,
						R.array.Podcast29315_track_files);
			}

			// If the options menu does not exist yet, startRefreshProgress only records the
			// request and onCreateOptionsMenu shows the spinner later.
			if (Podcast29315_PlaylistManager.isExpanding(this))
			{
				this.startRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(
			this,
			(LinearLayout) this.findViewById(R.id.contentAdLayout));

		// getDefaultDisplay may return null, so rotation keeps -1 in that case.
		Display display =
			((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
	}

	@Override
	protected final void setSelectedPosition(int resultCode, int requestCode)
	{
		// An OK result leaves the last code unchanged.
		if (resultCode != RESULT_OK)
		{
			this.lastCode = resultCode;
		}
	}

	@Override
	protected void onStart()
	{
		// The default play mode is reread on every start, so a change made in the preferences
		// screen applies when the user returns.
		super.onStart();

		this.playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binding is asynchronous; audioService stays null until audioServiceConnection reports
		// the connection.
		bindAudioService();

		if ((! audioCacheBound) && (! audioCacheBindRequested))
		{
			// Bind to the cache service.

			audioCacheBindRequested = true;
			// BIND_AUTO_CREATE creates the cache service if it is not running. The START action
			// names the request, and the class makes the intent explicit.
			Intent cacheServiceIntent =
				new Intent(
					"com.evvono.quran.Pashto.translation.AudioCache.action.START",
					null,
					this,
					AudioCacheService.class);
			bindService(
				cacheServiceIntent,
				audioCacheConnection,
				Context.BIND_AUTO_CREATE);
		}

		if (this.audioCacheReceiver == null)
		{
			// These seven cache actions are all handled by AudioCacheServiceReceiver; an action
			// added here without a branch there is received and ignored.
			IntentFilter cacheIntentFilter =
				new IntentFilter("com.evvono.quran.Pashto.translation.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction(
				"com.evvono.quran.Pashto.translation.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction(
				"com.evvono.quran.Pashto.translation.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addAction(
				"com.evvono.quran.Pashto.translation.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction(
				"com.evvono.quran.Pashto.translation.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction(
				"com.evvono.quran.Pashto.translation.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction(
				"com.evvono.quran.Pashto.translation.AudioCache.broadcast.ERROR");
			// A broadcast matches only when every category it carries is in the filter, so adding
			// the default category lets broadcasts tagged with it through; broadcasts with no
			// category match anyway.
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioCacheReceiver = new AudioCacheServiceReceiver();
			if (this.audioCacheReceiver != null)
			{
				this.registerReceiver(this.audioCacheReceiver, cacheIntentFilter);
			}
		}

		if (this.audioServiceReceiver == null)
		{
			// Playback broadcasts feed AudioServiceReceiver, which ignores them unless the service
			// holds this screen's playlist.
			IntentFilter audioServiceIntentFilter =
				new IntentFilter("com.evvono.quran.Pashto.translation.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction(
				"com.evvono.quran.Pashto.translation.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction(
				"com.evvono.quran.Pashto.translation.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction(
				"com.evvono.quran.Pashto.translation.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction(
				"com.evvono.quran.Pashto.translation.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				this.registerReceiver(this.audioServiceReceiver, audioServiceIntentFilter);
			}
		}

		if (this.setRingtoneReceiver == null)
		{
			// Results of SetRingtoneService requests started from setTrackAs.
			IntentFilter setRingtoneIntentFilter =
				new IntentFilter("com.evvono.quran.Pashto.translation.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction(
				"com.evvono.quran.Pashto.translation.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
			{
				this.registerReceiver(this.setRingtoneReceiver, setRingtoneIntentFilter);
			}
		}

		if (this.playlistManagerReceiver == null)
		{
			// Delivers the results of the LOAD, EXPAND and SAVE requests this screen sends to the
			// manager service.
			IntentFilter filter =
				new IntentFilter("com.evvono.quran.Pashto.translation.Podcast29315.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evvono.quran.Pashto.translation.Podcast29315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evvono.quran.Pashto.translation.Podcast29315.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evvono.quran.Pashto.translation.Podcast29315.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evvono.quran.Pashto.translation.Podcast29315.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
			{
				this
					.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only lists managed by the manager service can change while the screen is stopped, so a
		// list built from resources is left as it is.
		if (playlistExpandable)
		{
			AdLoader.reset();

			// Only EXPANDED and SAVED start work here; any other status keeps the list that is
			// already shown.
			PlaylistStatus status = Podcast29315_PlaylistManager.getStatus(this);
			// One day is the same limit onCreate uses on a fresh start.
			if (status == PlaylistStatus.EXPANDED)
			{
				// Expand the pending playlist.
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Load any new saved playlist.
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Stores the scroll position and playback state in the activity's private preferences;
		// refreshAdapter reads listIndex back to restore the scroll.
		this.savePlaylistState();

		// Cleared here so the flag only reflects a configuration change that is under way.
		this.retainingConfig = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Intentionally empty.
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// No second save is requested while the manager is still saving or expanding.
		if (playlistExpandable && (! Podcast29315_PlaylistManager.isSavingOrExpanding(this)))
		{
			// Hands the list to the manager through the static setter and asks it to write the
			// JSON file.
			this.savePlaylist();
		}

		// cancel(true) may interrupt the worker; onPostExecute checks isCancelled, so a cancelled
		// pass never touches the adapter.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding when only a request was made is still needed, since bindService was called.
		// Both flags are cleared so the next onStart binds again.
		if (audioServiceBound || audioServiceBindRequested)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}

		// The adapter drops its cache store before the cache service is unbound, so rows drawn
		// afterwards do not read a service that is going away.
		PlaylistAdapter adapter =
			(PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			// Clear the cache so that pending UI work won't use it.
			adapter.setCacheStore(null);
		}

		if (audioCacheBound || audioCacheBindRequested)
		{
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBindRequested = false;
		}

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so each field is nulled right after unregistering to keep it to one call per
		// registration.
		if (this.audioCacheReceiver != null)
		{
			this.unregisterReceiver(this.audioCacheReceiver);
			this.audioCacheReceiver = null;
		}

		if (this.audioServiceReceiver != null)
		{
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null)
		{
			this.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null)
		{
			this.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// The views are looked up again on the next broadcast or status message after restart.
		this.trackTitleView = null;
		this.progressBar = null;

		// Removes the spinner and also clears any deferred request, so a later menu creation does
		// not show a stale spinner.
		this.stopRefreshProgress();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// A track-info fetch still running is cancelled so its callback does not reach a destroyed
		// activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change before the base
		// class builds the retained object.
		this.retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The key is written only when a fetch is in flight; on restore a missing key gives null,
		// which onCreate reads as no fetch.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		// putString accepts null, so the title and track-info strings below are stored even when
		// unset and restore as null.
		outState.putString("LastBad7Html", lastFailedStreamUrl);

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// The scroll position is read from the live view only while the info dialog is open;
		// otherwise the key is absent and onCreate falls back to 0.
		if (this.showingTrackInfo && (this.trackInfoView != null))
		{
			View sv =
				this.trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist()
	{
		// Uses the application context so the request does not hold on to this activity while the
		// manager works.
		Intent intent =
			new Intent(
				"com.evvono.quran.Pashto.translation.Podcast29315.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
				Podcast29315_PlaylistManager.class);

		// The template list is handed to the manager through a static setter before startService,
		// so it is in place when the manager handles the intent.
		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);
		expander.id = "Podcast29315/podcast_playlist_715881_644395_29315";
		expander.source = Playlist.Source.MANUAL;
		expander.playbackMode = this.getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.activityClassName = "com.evvono.quran.Pashto.translation.Podcast29315_Episode";
		Podcast29315_PlaylistManager.setCurrentPlaylist(expander.build());
		// The manager receives resource ids rather than the arrays and reads the files, titles,
		// descriptions and types itself.
		intent.putExtra(
			"com.evvono.quran.Pashto.translation.PlaylistManager.extra.FILES_RES_ID",R.array.Podcast29315_track_files);
		intent.putExtra(
			"com.evvono.quran.Pashto.translation.PlaylistManager.extra.TITLES_RES_ID",R.array.Podcast29315_track_titles);
		intent.putExtra(
			"com.evvono.quran.Pashto.translation.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Podcast29315_track_descriptions);
		intent.putExtra(
			"com.evvono.quran.Pashto.translation.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Podcast29315_track_types);

		// Expand and save.
		intent.putExtra(
			"com.evvono.quran.Pashto.translation.PlaylistManager.extra.FILENAME",
			"Podcast29315_playlist.json");
		// With save-after-expanding set, the manager writes the file itself, so the
		// PLAYLIST_EXPANDED branch of the receiver does not call savePlaylist.
		intent.putExtra("com.evvono.quran.Pashto.translation.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner stays until PLAYLIST_EXPANDED or an ERROR broadcast with status
		// ERROR_EXPANDING stops it, or until onStop.
		startRefreshProgress();
	}

	/**
	 * Creates the adapter the first time and only swaps its playlist and cache store afterwards,
	 * then restores the saved scroll position and runs any pending play.
	 */
	private void refreshAdapter()
	{
		if (this.recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				// The activity fills the context and both listener roles. audioCacheService may
				// still be null here; the cache connection supplies it later through
				// setCacheStore.
				PlaylistAdapter adapter =
					new PlaylistAdapter(
						this,
						this,
						this,
						playlist,
						audioCacheService,
						R.layout.podcast_list_row_podcast29315);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
					// The cache store is only replaced with a live service, so a null service here
					// does not clear a store the adapter already has.
					if (audioCacheService != null)
					{
						adapter.setCacheStore(audioCacheService);
					}
				}
			}

			// Reads the index written by savePlaylistState; with none stored it scrolls to the top
			// (0).
			SharedPreferences prefs =
				this.getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);

				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A pending play starts the first track when the service is stopped. It also does
			// so when the service is paused on a different list. Playback that is running, or
			// paused on this list, is left alone.
			if (this.playPending && (playlist != null) && (audioService != null))
			{
				// Compared before any state check so the paused case can tell this list from
				// another one.
				boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped())
				{
					playTrack(0);
				}
				else if (audioService.isPaused())
				{
					if (! currentPlaylist)
					{
						playTrack(0);
					}
				}

				this.playPending = false;
			}
		}
	}

	@Override
	public final void onItemClick(int index)
	{
		// A negative index, such as the -1 RecyclerView uses for no position, is ignored.
		if (index >= 0)
		{
			Intent intent =
				new Intent(
					this,
					Podcast29315_Episode.class);
			// CLEAR_TOP reuses an episode screen already on the stack instead of stacking another
			// one.
			intent.addFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(
				"TRACK_INDEX",
				index);

			// The episode screen gets the list through the manager's static holder, which must be
			// set before the launch.
			Podcast29315_PlaylistManager.setCurrentPlaylist(playlist);

			// The intent is wrapped in EpisodeLauncher and handed to AdLoader.showInterstitial
			// rather than started directly.
			AdLoader
				.showInterstitial(
					this,
					new EpisodeLauncher(this, intent));
		}
	}

	/**
	 * Moves the list's current index, then starts the service on that track with any saved resume
	 * position. Without an adapter item or a bound service only the index changes.
	 */
	private void playTrack(int index)
	{
		// Play the clicked track.

		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			item = adapter.getItem(index);
		}
		if ((item != null) && (audioService != null))
		{
			// Make sure playlist is updated in audio service before starting.

			audioService.setPlaylist(playlist);
			// Player type 2 is the value this screen sets on the service and sends as PLAYER_TYPE
			// everywhere it takes over playback.
			audioService.playerType = 2;
			audioService.setPlaylistActive(true);

			// Start service and bind to it, if not bound.

			Intent audioIntent =
				new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			audioIntent.putExtra(
				"com.evvono.quran.Pashto.translation.extra.TRACK_INDEX",
				index);
			// The cache service stores a resume position for each URI. Example: getInt returns
			// 90000, so SEEK_TO carries 90000; a negative value adds no extra and the track starts
			// from the beginning.
			if (audioCacheService != null)
			{
				int seekTo = audioCacheService.getInt(item.uri);
				if (seekTo >= 0)
				{
					audioIntent.putExtra(
						"com.evvono.quran.Pashto.translation.extra.SEEK_TO",
						seekTo);
				}
			}

			// Starting the service, not only binding it, keeps playback going after this screen
			// unbinds in onStop.
			this.startService(audioIntent);

			// Cleared so setStatusText looks the title view up afresh.
			trackTitleView = null;

			// Binds with the play intent only when not already bound; the connection callback then
			// attaches this list to the service.
			if (! audioServiceBound)
			{
				audioServiceBindRequested = true;
				bindService(
					audioIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Applies the mode to the bound service and to the current list, stores its enum name under
	 * REPEAT_MODE, and shows the message as a toast when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		// commit writes synchronously, so the mode is on disk before this method returns.
		SharedPreferences prefs =
			getSharedPreferences(
				"com.evvono.quran.Pashto.translation.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(
					"REPEAT_MODE",
					mode.name());
				prefsEditor.commit();
			}
		}

		// Menu items pass null and change the mode silently; the repeat button passes a message.
		if ((message != null) && (message.length() > 0))
		{
			if ((message != null) && (message.length() > 0))
			{
				if (toast == null)
				{
					toast =
						Toast.makeText(
							this,
							"",
							Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * The local starts as SEQUENTIAL, so SEQUENTIAL is the value this method returns.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode =
			Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode =
					playlist.playbackMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void savePlaylistState()
	{
		// Save current list position and player state.

		if (layoutManager != null)
		{
			// RecyclerView returns -1 (NO_POSITION) when no row is fully visible, for example on
			// an empty list; that is stored as 0 so the restored scroll stays in range.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences prefs =
				this.getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor =
					prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", listIndex);

					// Playback state and current index are stored only when a list exists;
					// listIndex is stored in every case.
					if (this.playlist != null)
					{
						prefsEditor.putString(
							"playerState",
							playlist.state.name());
						prefsEditor.putInt(
							"currentTrack",
							playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(
			R.menu.podcast_list_options_menu,
			menu);

		// The share item is forced into the toolbar with its icon, or removed when shareInMenu is
		// false.
		if (this.shareInMenu)
		{
			MenuItem shareMenuItem = menu.findItem(
				R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);

					shareMenuItem.setIcon(
						R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is held only when the refresh action exists. A null value makes
		// startRefreshProgress defer instead.
		if (needRefreshAction)
		{
			refreshMenuItem =
				menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is shown now that refreshMenuItem is
			// set.
			if (startProgressWhenReady)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Enable or disable "Go to current track" menu item.

		MenuItem itemCurrentTrack =
			menu.findItem(R.id.goto_current_track);
		if (itemCurrentTrack != null)
		{
			// Only allow "Current track" if this playlist is the one
			// the audio service uses and it has a current track.
			if ((this.playlist != null) && (this.audioService != null))
			{
				boolean currentPlaylist =
					this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				itemCurrentTrack.setVisible(
					currentPlaylist && (trackIndex != -1));
			}
			else
			{
				itemCurrentTrack.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items left unhandled fall through to the base class through the return at the end.
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.preferences:
				handled = true;
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
			case R.id.share:
			{
				String msg = "";

				// When the service has a track, the message uses its title (skipped if it equals
				// the no_track text) followed by a space and the item URI. Example: "Intro" with
				// URI ep1.mp3 gives listening_to("Intro") + " ep1.mp3".
				if ((audioService != null) && (audioService.hasTrackLoaded()))
				{
					String nowPlaying = audioService.getTrackTitle();
					if ((nowPlaying != null)
						&& (nowPlaying.length() > 0)
						&& (! nowPlaying.equals(
							this.getString(
								R.string.no_track))))
					{
						msg =
							this.getString(
								R.string.listening_to, nowPlaying);
					}

					AudioItem item1 =
						audioService.getCurrentItem();
					if (item1 != null)
					{
						if (msg.length() > 0)
							msg += " ";
						msg += item1.uri;
					}
				}
				else
				{
					// Without a loaded track the list's current item is described instead, if it
					// has one.
					if ((playlist != null)
						&& (playlist.getCurrentIndex() != -1))
					{
						AudioItem item1 =
							playlist.getCurrentItem();
						msg = buildTrackDescription(item1);
					}
				}

				// With nothing else available, the text names the app through its label.
				if (msg.length() == 0)
				{
					msg =
						this.getString(
							R.string.listening_to,
							ResourceHelper.getLabel(this, appLabelId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			// The stop item is consumed even when no service is bound.
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent =
						new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					this.startService(intent);
				}
				handled = true;
				break;
			case R.id.refresh:
			{
				// Refresh the playlist by expanding it again.

				this.savePlaylistState();
				expandPlaylist();
				handled = true;

				String eventName = Podcast29315.getEventName();
				String title =
					Podcast29315.this.getString(R.string.Podcast29315_activity_title);
				break;
			}
			// The shuffle cases leave handled false, so the base class receives these items.
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			// The repeat items act only when a list exists, and pass no message, so no toast
			// appears.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(
						Playlist.RepeatMode.OFF,
						null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						null);
				}
				break;
			case R.id.goto_current_track:
			{
				// Stays true unless the episode screen is opened, and then a toast explains that
				// there is no current track.
				boolean invalTrackOrPlaylist = true;
				if ((playlist != null) && (audioService != null))
				{
					boolean currentPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
					int trackIndex = playlist.getCurrentIndex();
					if (currentPlaylist
						&& (trackIndex != -1))
					{
						Intent intent =
							new Intent(
								Podcast29315.this,
								Podcast29315_Episode.class);
						intent.addFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra(
							"TRACK_INDEX",
							trackIndex);

						Podcast29315_PlaylistManager.setCurrentPlaylist(playlist);

						startActivity(intent);

						invalTrackOrPlaylist = false;
					}
				}

				if (invalTrackOrPlaylist)
				{
					Toast.makeText(
						this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				}

				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True when the service is bound and holds a list isSamePlaylist with this one; playback state
	 * itself is not checked.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return
			this.audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Each entry uses its group id for the action and the track position as its item id;
	 * onContextItemSelected decodes both. An invalid position gives an empty menu.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item1 =
				playlist.getItem(position);

			// Set header for menu.
			if (item1 != null)
			{
				menu.setHeaderTitle(item1.title);
			}
			else
			{
				menu.setHeaderTitle(
					R.string.audio_context_menu_title);
			}

			// Without the cache service only share and info are offered. With it, the first branch
			// covers remote downloadable tracks not yet downloaded, and the else branch covers
			// local, non-downloadable or already downloaded tracks.
			if (audioCacheService != null)
			{
				if ((item1 != null)
					&& (item1.isDownloadable())
					&& !(item1.isLocalFile())
					&& (! audioCacheService.isDownloaded(item1.uri)))
				{
					if (showDownloadOptions)
					{
						// Example: a track in state STOPPED, or with no cache entry at all, offers
						// both download entries; while STREAMING only plain download is offered.
						if (shouldShowDownload(item1.uri))
						{
							if (audioCacheService.getItemInfo(item1.uri)
								!= CacheItem.CacheState.STREAMING)
							{
								menu.add(
									11,
									position,
									0,
									R.string.audio_context_menu_download_and_play);
							}
							menu.add(
								12,
								position,
								0,
								R.string.audio_context_menu_download);
						}
					}

					if (isDownloading(item1.uri))
					{
						menu.add(
							13,
							position,
							0,
							R.string.audio_context_menu_cancel_download);
					}

					if (shouldShowStream(item1.uri))
					{
						menu.add(
							14,
							position,
							0,
							R.string.audio_context_menu_stream);
					}

					// True only when the service holds this list and this row is that list's
					// current track.
					boolean isCurrentTrack =
						(this.audioService != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);

					// In this branch pause, stop and rewind follow the service's live state.
					// Rewind appears only when the position is above 0, or, for another track,
					// when the cache holds a saved position above 0.
					if (isCurrentTrack && this.audioService.isPlaying())
					{
						menu.add(
							16,
							position,
							0,
							R.string.audio_context_menu_pause);
					}
					if (isCurrentTrack
						&& (this.audioService.isPlaying() || this.audioService.isPaused()))
					{
						menu.add(
							17,
							position,
							0,
							R.string.audio_context_menu_stop);
						if ((this.audioService != null)
							&& (this.audioService.getPosition() > 0))
						{
							menu.add(
								18,
								position,
								0,
								R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getInt(item1.uri) > 0)
					{
						menu.add(
							18,
							position,
							0,
							R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					// In this branch the options follow the list's stored state rather than asking
					// the service.
					boolean isCurrentTrack =
						(this.audioService != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					AudioService.PlaybackState playerState =
						playlist.state;

					// Play is offered unless this exact track is current and Playing.
					if ((! isCurrentTrack)
						|| (playerState != AudioService.PlaybackState.Playing))
					{
						menu.add(
							15,
							position,
							0,
							R.string.audio_context_menu_play);
					}

					if (isCurrentTrack)
					{
						if ((playerState == AudioService.PlaybackState.Playing)
							|| (playerState == AudioService.PlaybackState.Preparing))
						{
							menu.add(
								16,
								position,
								0,
								R.string.audio_context_menu_pause);
						}
						if (playerState != AudioService.PlaybackState.Stopped)
						{
							menu.add(
								17,
								position,
								0,
								R.string.audio_context_menu_stop);
						}
						if ((this.audioService != null)
							&& (this.audioService.getPosition() > 0))
						{
							menu.add(
								18,
								position,
								0,
								R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getInt(item1.uri) > 0)
					{
						menu.add(
							18,
							position,
							0,
							R.string.audio_context_menu_rewind);
					}

					// Delete appears only when the cache reports the file as downloaded.
					if (item1 != null)
					{
						if (audioCacheService.isDownloaded(item1.uri))
						{
							menu.add(
								19,
								position,
								0,
								R.string.audio_context_menu_delete);
						}
					}
				}
			}

			if (shareEnabled)
			{
				menu.add(
					4,
					position,
					0,
					R.string.audio_context_menu_share);
			}
			menu.add(
				6,
				position,
				0,
				R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;

		// The track position travels as the menu item id, and the action travels as the group id.
		// Group ids 4, 6 and 11 to 19 here must match the ones added in onCreateContextMenu. An
		// id of -1 goes to the base class.
		int menuInfoPosition =
			item.getItemId();

		// The switch keys on the group id; the position travels to each handler unchanged.
		if (menuInfoPosition != -1)
		{
			switch (item.getGroupId())
			{
				case 1: // Ringtone.
				{
					// Groups 1 to 3 first need permission to change system settings and then the
					// storage permission; requestStoragePermission calls setTrackAs once both are
					// in place.
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							requestStoragePermission(
								1, menuInfoPosition);
						else
							requestWriteSettingsPermission(
								1, menuInfoPosition);
					}
					handled = true;
					break;
				}
				case 2: // Notification.
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
							requestStoragePermission(
								2, menuInfoPosition);
						else
							requestWriteSettingsPermission(
								2, menuInfoPosition);
					}
					handled = true;
					break;
				}
				case 3: // Alarm.
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
							requestStoragePermission(
								3, menuInfoPosition);
						else
							requestWriteSettingsPermission(
								3, menuInfoPosition);
					}
					handled = true;
					break;
				}
				case 4: // Share.
				{
					if (shareEnabled)
					{
						// The share text comes from buildTrackDescription, with the app label as
						// fallback when that text is empty.
						Intent shareIntent = null;

						if (playlist != null)
						{
							AudioItem item1 =
								playlist.getItem(menuInfoPosition);
							if (item1 != null)
							{
								String msg =
									buildTrackDescription(
										item1);
								if (msg.length() == 0)
								{
									msg =
										this.getString(
											R.string.listening_to,
											ResourceHelper.getLabel(this, appLabelId));
								}

								shareIntent =
									new Intent(
										Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(
									Intent.EXTRA_TEXT,
									msg);
							}
							else
							{
								Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
						{
							startActivity(
								shareIntent);
						}
					}
					handled = true;
					break;
				}
				case 6: // Info.
				{
					if (playlist != null)
					{
						AudioItem item1 =
							playlist.getItem(menuInfoPosition);
						if (item1 != null)
						{
							item1.trackType.isLiveStream();

							// Setting pendingItem before showDialog matters because
							// onPrepareDialog reads it to start the fetch.
							pendingItem =
								item1;
							showDialog(ID_WAIT_FOR_TRACK_INFO_DIALOG);
						}
					}
					handled = true;
					break;
				}
				case 11: // Download & play.
				{
					if (playlist != null)
					{
						AudioItem item1 =
							playlist.getItem(menuInfoPosition);
						// Only downloadable tracks that are not live streams are queued. The bound
						// service is called directly; otherwise an explicit intent starts the
						// cache service with the same URI and autoplay flag.
						if ((item1 != null)
							&& (item1.isDownloadable())
							&& (! item1.trackType.isLiveStream()))
						{
							if (audioCacheService != null)
							{
								// Add to download queue and start
								// a download if necessary.
								audioCacheService.download(
									item1.uri, false, true);
							}
							else
							{
								Intent intent =
									new Intent(
										"com.evvono.quran.Pashto.translation.AudioCache.action.DOWNLOAD",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
									"com.evvono.quran.Pashto.translation.extra.FROM_URI",
									item1.uri);
								intent.putExtra(
									"com.evvono.quran.Pashto.translation.extra.AUTOPLAY",
									true);

								this.startService(intent);
							}

							String eventName =
								Podcast29315.getEventName();
							String title =
								Podcast29315.this.getString(R.string.Podcast29315_activity_title);
						}
					}
					handled = true;
					break;
				}
				case 12: // Download.
				{
					if (playlist != null)
					{
						AudioItem item1 =
							playlist.getItem(menuInfoPosition);
						if ((item1 != null)
							&& (item1.isDownloadable())
							&& (! item1.trackType.isLiveStream()))
						{
							if (audioCacheService != null)
							{
								// Add to download queue and start
								// a download if necessary.
								audioCacheService.download(
									item1.uri, false, false);
							}
							else
							{
								Intent intent =
									new Intent(
										"com.evvono.quran.Pashto.translation.AudioCache.action.DOWNLOAD",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
									"com.evvono.quran.Pashto.translation.extra.FROM_URI",
									item1.uri);
								intent.putExtra(
									"com.evvono.quran.Pashto.translation.extra.AUTOPLAY",
									false);

								this.startService(intent);
							}
						}
					}
					handled = true;
					break;
				}
				case 13: // Cancel download.
				{
					// Cancelling needs the bound service; there is no intent fallback here.
					if ((playlist != null)
						&& (audioCacheService != null))
					{
						AudioItem item1 =
							playlist.getItem(menuInfoPosition);
						if (item1 != null)
						{
							audioCacheService.cancelDownload(item1.uri);
						}
					}
					handled = true;
					break;
				}
				case 14: // Stream.
				{
					// Stream and play both go through playTrack, which starts the service on this
					// index.
					this.playTrack(menuInfoPosition);

					String eventName =
						Podcast29315.getEventName();
					String title =
						Podcast29315.this.getString(R.string.Podcast29315_activity_title);

					handled = true;
					break;
				}
				case 15: // Play.
				{
					this.playTrack(menuInfoPosition);
					handled = true;

					String eventName =
						Podcast29315.getEventName();
					String title =
						Podcast29315.this.getString(R.string.Podcast29315_activity_title);
					break;
				}
				case 16: // Pause.
				{
					// Pause and stop act only on the service's current track of this list;
					// otherwise the choice is consumed without effect.
					if ((this.audioService != null)
						&& (playlist != null))
					{
						if (playlist.isSamePlaylist(
								this.audioService.getPlaylist())
							&& playlist.isCurrentIndex(
								menuInfoPosition))
						{
							audioService.playerType = 2;
							audioService.setPlaylistActive(true);

							Intent intent =
								new Intent(
									audioService.getPauseAction(),
									null,
									this,
									audioService.getClass());
							this.startService(intent);
						}
					}
					handled = true;
					break;
				}
				case 17: // Stop.
				{
					if ((this.audioService != null)
						&& (playlist != null))
					{
						if (playlist.isSamePlaylist(
								this.audioService.getPlaylist())
							&& playlist.isCurrentIndex(
								menuInfoPosition))
						{
							audioService.playerType = 2;
							audioService.setPlaylistActive(true);

							Intent intent =
								new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
							this.startService(intent);
						}
					}
					handled = true;
					break;
				}
				case 18: // Rewind.
				{
					// For the current track, playback seeks to 0 and the saved position is reset.
					// For any other track only the saved position is reset, which still needs a
					// bound audio service. The rows are redrawn in both cases.
					boolean changedPosition = false;
					if ((this.audioService != null)
						&& (playlist != null))
					{
						if (playlist.isSamePlaylist(
								this.audioService.getPlaylist())
							&& playlist.isCurrentIndex(
								menuInfoPosition))
						{
							audioService.playerType = 2;
							audioService.setPlaylistActive(true);

							// Set playback position to zero.
							audioService.seekTo(0);

							// Store playback position of cached file.
							if (this.audioCacheService != null)
							{
								audioCacheService.putInt(
									playlist.getUri(
										menuInfoPosition), 0);
							}
							changedPosition = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.putInt(
								playlist.getUri(
									menuInfoPosition), 0);
							changedPosition = true;
						}
					}
					if (changedPosition)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					handled = true;
					break;
				}
				case 19: // Delete.
				{
					if (playlist != null)
					{
						AudioItem item1 =
							playlist.getItem(menuInfoPosition);
						if (item1 != null)
						{
							// The DELETED broadcast that follows shows a toast when the URI is in
							// this list.
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(
									item1.uri);
							}
							else
							{
								Intent intent =
									new Intent(
										"com.evvono.quran.Pashto.translation.AudioCache.action.DELETE",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
									"com.evvono.quran.Pashto.translation.extra.FROM_URI",
									item1.uri);

								this.startService(intent);
							}
						}
					}
					handled = true;
					break;
				}
				default:
				{
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else
		{
			// Can't get menu info.
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Records the pending action, then checks the storage permission. If it is missing, it asks,
	 * with an explanation first when Android advises one, using the group id as request code; if
	 * it is granted, it acts at once and clears the pending action.
	 */
	private void requestStoragePermission(int groupId, int itemId)
	{
		permissionGroup = groupId;
		permissionItemId = itemId;

		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain why the permission is needed before asking again.

				String message =
					this.getString(
						R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener =
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(
							DialogInterface dialog, int button)
						{
							switch (button)
							{
								case DialogInterface.BUTTON_POSITIVE: // Yes.
								{
									// The request code is the stored group (1 to 3), which
									// onRequestPermissionsResult maps back to a sound type.
									ActivityCompat.requestPermissions(
										Podcast29315.this,
										new String[] {
											Manifest.permission.WRITE_EXTERNAL_STORAGE
										},
										permissionGroup);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE: // No.
									// Fall through.
								default:
									permissionGroup = -1;
									permissionItemId = -1;
									break;
							}
						}
					};
				// Dismissing with back calls the cancel listener, not onClick, so both reset the
				// pending action.
				showPermissionDialog(
					message,
					listener,
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							permissionGroup = -1;
							permissionItemId = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				// The group id is used as the request code.

				ActivityCompat.requestPermissions(
					this,
					new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
					},
					groupId);
			}
		}
		else
		{
			// Permission has already been granted.

			switch (groupId)
			{
				case 1: // Ringtone.
					setTrackAs(
						itemId,
						RingtoneManager.TYPE_RINGTONE);
					break;
				case 2: // Notification.
					setTrackAs(
						itemId,
						RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3: // Alarm.
					setTrackAs(
						itemId,
						RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionGroup = -1;
			permissionItemId = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the button id it receives.
	 */
	private void showPermissionDialog(
		String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Request codes 1 to 3 are the context-menu groups used in requestStoragePermission. An empty
	 * result array, as when the request is interrupted, counts as not granted.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String permissions[],
		int[] grantResults)
	{
		switch (requestCode) {
			case 1: // Ringtone.
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAs(
						permissionItemId,
						RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: // Notification.
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAs(
						permissionItemId,
						RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: // Alarm.
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAs(
						permissionItemId,
						RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(
					requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending action is cleared whatever the outcome, including request codes handled by
		// the base class.
		permissionGroup = -1;
		permissionItemId = -1;
	}

	/**
	 * Records the pending action and explains why the settings permission is needed. The positive
	 * button opens the system screen for this package, and the result returns with request code 50
	 * to onActivityResult, which continues with the storage step.
	 */
	private void requestWriteSettingsPermission(int groupId, int itemId)
	{
		permissionGroup = groupId;
		permissionItemId = itemId;

		String message =
			this.getString(
				R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener =
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int button)
				{
					switch (button)
					{
						case DialogInterface.BUTTON_POSITIVE: // Yes.
						{
							// Send the user to the system screen that allows
							// this app to change system settings.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package name in this URI must match the app's own id, or the
							// system opens the settings page of another app.
							intent.setData(Uri.parse("package:com.evvono.quran.Pashto.translation"));
							Podcast29315.this.startActivityForResult(intent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE: // No.
							// Fall through.
						default:
							permissionGroup = -1;
							permissionItemId = -1;
							break;
					}
				}
			};
		showPermissionDialog(
			message,
			listener,
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					permissionGroup = -1;
					permissionItemId = -1;
				}
			});
	}

	/**
	 * Below API 23 no runtime check exists, so writing system settings counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= 23)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Called by fetch callbacks, which may run off the main thread; it clears the fetch at once
	 * and posts the dialog work to the handler.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
	{
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(ID_WAIT_FOR_TRACK_INFO_DIALOG);

					String title = "";

					// ShoutcastInfo.empty() is compared by reference, so only that shared empty
					// value is skipped. Example: item "Radio One" and song "Song A" give "Radio
					// One", a blank line, then "Song A".
					if ((shoutcastInfo != null)
						&& (shoutcastInfo != ShoutcastInfo.empty()))
					{
						String BR =
							System.getProperty("line.separator");

						if (shoutcastInfo.getSongTitle().length() > 0)
						{
							title =
								item.title + BR
								+ BR + shoutcastInfo.getSongTitle();
							Podcast29315.this.trackInfoTitle = title;
						}
						else
						{
							title = item.title;
							Podcast29315.this.trackInfoTitle =
								title;
						}

						// A non-zero status reads as online, followed by lines for current and
						// unique, peak and maximum listeners, and the bitrate.
						String serverStatus =
							((shoutcastInfo.status != 0)
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ BR
								+ getString(
									R.string.metadata_current_listeners,
									shoutcastInfo.currentListeners,
									shoutcastInfo.uniqueListeners)
								+ BR
								+ getString(
									R.string.metadata_peak_listeners,
									shoutcastInfo.peakListeners)
								+ BR
								+ getString(
									R.string.metadata_max_listeners,
									shoutcastInfo.maxListeners)
								+ BR
								+ getString(
									R.string.metadata_bitrate,
									shoutcastInfo.bitrate);
						Podcast29315.this.trackInfoShoutcast =
							serverStatus;
					}
					else
					{
						title = item.title;
						Podcast29315.this.trackInfoTitle = title;
						Podcast29315.this.trackInfoShoutcast =
							"";
					}

					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those rows.
					Podcast29315.this.trackInfoArtist = "";
					Podcast29315.this.trackInfoAlbum = "";
					Podcast29315.this.trackInfoYear = "";

					Podcast29315.this.trackInfoDescription =
						item.description;

					// Reset scroll position.
					Podcast29315.this.trackInfoScrollY = 0;

					Podcast29315.this.showingTrackInfo = true;
					// showDialog calls onPrepareDialog, which copies the fields set above into the
					// dialog's views.
					showDialog(ID_TRACK_INFO_DIALOG);

					isNotLastFailedStream(
						item.uri);
				}
			});
		}
	}

	/**
	 * The fetch is over: its task and item are dropped.
	 */
	void clearTrackInfoFetch()
	{
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * New track info is shown from the top of the dialog.
	 */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * The info dialog's layout is dropped, so the next showDialog builds it anew for the new item.
	 */
	void resetTrackInfoDialog()
	{
		removeDialog(ID_TRACK_INFO_DIALOG);
	}

	/**
	 * False for a null URL; otherwise true unless the URL equals the last stream whose fetch
	 * failed.
	 */
	private boolean isNotLastFailedStream(String webUrl)
	{
		return
			(webUrl != null) && (! webUrl.equals(this.lastFailedStreamUrl));
	}

	/**
	 * Dialog contents built by showTrackInfo and read by onPrepareDialog; onSaveInstanceState
	 * keeps them so the dialog can be shown again after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The inflated info layout, kept so onPrepareDialog and onSaveInstanceState can reach its
	 * views.
	 */
	private View trackInfoView;
	/**
	 * The item whose info is being fetched and the running fetch. The wait dialog's cancel
	 * listener or onDestroy cancels the task, and the callbacks clear both.
	 */
	AudioItem pendingItem;
	Cancelable pendingTask;

	/**
	 * Ids for showDialog and removeDialog; they must stay distinct from ids handled by the base
	 * class in the default case.
	 */
	private static final int ID_TRACK_INFO_DIALOG = 2;
	private static final int ID_WAIT_FOR_TRACK_INFO_DIALOG = 3;

	/**
	 * volatile, so a write on one thread is seen by reads on another.
	 */
	volatile String lastFailedStreamUrl;

	/**
	 * Android calls this once per id until removeDialog, then reuses the dialog, so
	 * onPrepareDialog refills the contents each time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case ID_TRACK_INFO_DIALOG:
				trackInfoView =
					LayoutInflater
						.from(this)
						.inflate(
							R.layout.audio_track_info,
							null);

				dialog =
					(new AlertDialog.Builder(this))
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(
							android.R.string.ok,
							new DialogInterface.OnClickListener()
							{
								// Both closing the dialog with OK and cancelling it clear
								// showingTrackInfo, so a later rotation does not reopen it.
								@Override
								public final void onClick(
									DialogInterface dialog, final int which)
								{
									showingTrackInfo = false;
								}
							})
						.setOnCancelListener(
							new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									showingTrackInfo = false;
								}
							})
						.create();
				break;
			case ID_WAIT_FOR_TRACK_INFO_DIALOG:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(
					this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(
							DialogInterface dialog)
						{
							// Cancelling drops the fetch and the dialog only while a task runs;
							// with no task there is nothing to stop.
							if (pendingTask != null)
							{
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(
									ID_WAIT_FOR_TRACK_INFO_DIALOG);
							}
						}
					});

				dialog = progressDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Runs each time a dialog is shown: the info dialog is filled from the trackInfo fields, and
	 * the wait dialog starts the fetch for pendingItem.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == ID_TRACK_INFO_DIALOG)
		{
			if (this.showingTrackInfo)
			{
				if (this.trackInfoView != null)
				{
					TextView tv =
						(TextView) trackInfoView
							.findViewById(
								R.id.title_text);
					if (tv != null)
					{
						// An empty title shows the no-title text instead of a blank line.
						if ((trackInfoTitle != null)
							&& (trackInfoTitle.length() > 0))
						{
							tv.setText(trackInfoTitle);
						}
						else
						{
							tv.setText(
								this.getString(
									R.string.track_has_no_title));
						}
					}

					View pv =
						this.trackInfoView.findViewById(R.id.artist_heading);
					View plv =
						this.trackInfoView.findViewById(R.id.artist_line);
					tv =
						(TextView) trackInfoView
							.findViewById(
								R.id.artist_text);
					// Each optional field shows its heading, divider line and text only when it is
					// non-empty, and all three are GONE otherwise, so empty rows take no space.
					if ((trackInfoArtist != null)
						&& (trackInfoArtist.length() > 0))
					{
						if (pv != null)
						{
							pv.setVisibility(View.VISIBLE);
						}
						if (plv != null)
						{
							plv.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (pv != null)
						{
							pv.setVisibility(View.GONE);
						}
						if (plv != null)
						{
							plv.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					pv =
						this.trackInfoView.findViewById(R.id.album_heading);
					plv =
						this.trackInfoView.findViewById(R.id.album_line);
					tv =
						(TextView) trackInfoView
							.findViewById(
								R.id.album_text);
					if ((trackInfoAlbum != null)
						&& (trackInfoAlbum.length() > 0))
					{
						if (pv != null)
						{
							pv.setVisibility(View.VISIBLE);
						}
						if (plv != null)
						{
							plv.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (pv != null)
						{
							pv.setVisibility(View.GONE);
						}
						if (plv != null)
						{
							plv.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					pv =
						this.trackInfoView.findViewById(R.id.year_heading);
					plv =
						this.trackInfoView.findViewById(R.id.year_line);
					tv =
						(TextView) trackInfoView
							.findViewById(
								R.id.year_text);
					if ((trackInfoYear != null)
						&& (trackInfoYear.length() > 0))
					{
						if (pv != null)
						{
							pv.setVisibility(View.VISIBLE);
						}
						if (plv != null)
						{
							plv.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (pv != null)
						{
							pv.setVisibility(View.GONE);
						}
						if (plv != null)
						{
							plv.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					pv =
						this.trackInfoView.findViewById(R.id.shoutcast_heading);
					plv =
						this.trackInfoView.findViewById(R.id.shoutcast_line);
					tv =
						(TextView) trackInfoView
							.findViewById(
								R.id.shoutcast_text);
					if ((trackInfoShoutcast != null)
						&& (trackInfoShoutcast.length() > 0))
					{
						if (pv != null)
						{
							pv.setVisibility(View.VISIBLE);
						}
						if (plv != null)
						{
							plv.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (pv != null)
						{
							pv.setVisibility(View.GONE);
						}
						if (plv != null)
						{
							plv.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					pv =
						this.trackInfoView.findViewById(R.id.description_heading);
					plv =
						this.trackInfoView.findViewById(R.id.description_line);
					tv =
						(TextView) trackInfoView
							.findViewById(
								R.id.description_text);
					if ((trackInfoDescription != null)
						&& (trackInfoDescription.length() > 0))
					{
						if (pv != null)
						{
							pv.setVisibility(View.VISIBLE);
						}
						if (plv != null)
						{
							plv.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							final ScrollView sv =
								(ScrollView) this.trackInfoView
									.findViewById(R.id.scrollview);
							if (sv != null)
							{
								// The scroll is posted so it runs after the dialog lays out;
								// scrolling before layout would be clamped to zero height.
								sv.post(
									new Runnable()
									{
										@Override
										public final void run()
										{
											sv.scrollTo(0, trackInfoScrollY);
										}
									});
							}
						}
					}
					else
					{
						if (pv != null)
						{
							pv.setVisibility(View.GONE);
						}
						if (plv != null)
						{
							plv.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == ID_WAIT_FOR_TRACK_INFO_DIALOG)
		{
			AudioItem item = pendingItem;
			if (item != null)
			{
				// Live stream metadata is fetched only when the stream URI differs from
				// lastFailedStreamUrl. Otherwise the info dialog opens at once with empty stream info.
				if (item.trackType.isLiveStream())
				{
					if (isNotLastFailedStream(
						item.uri))
					{
						pendingItem = item;

						Podcast29315DownloadListener listener =
							new Podcast29315DownloadListener(
								this, item);
						ShoutcastInfoDownloader task =
							new ShoutcastInfoDownloader(listener);
						pendingTask = task;

						task.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					pendingItem = item;

					Podcast29315TrackInfoCallback listener =
						new Podcast29315TrackInfoCallback(
							this, item);

					// Bundled assets are read from a file descriptor; any other URI goes to the
					// remote task.
					if (item.isAsset())
					{
						MetadataTask task =
							new MetadataTask(
								listener);
						pendingTask = task;

						try
						{
							String fileName = item.uri;
							String audioFolder =
								playlist.folder;
							// Example: folder "audio" and URI "ep1.mp3" open the asset
							// "audio/ep1.mp3"; a null or empty folder uses the URI as given.
							if ((audioFolder != null)
								&& (! "".equals(audioFolder)))
							{
								fileName =
									audioFolder + "/" + fileName;
							}

							AssetFileDescriptor afd =
								this.getAssets().openFd(fileName);
							task.execute(afd);
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the fetch is dropped and basic info
							// is shown through the handler instead.
							e.printStackTrace();

							pendingTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Podcast29315BasicInfoRunnable(this, item));
							}
						}
					}
					else
					{
						Podcast29314_RemoteTrackInfoTask task =
							new Podcast29314_RemoteTrackInfoTask(
								listener);
						pendingTask = task;

						task.execute(item.uri);
					}
				}
			}
			else
			{
				// With no item to fetch, the wait dialog is removed in a posted runnable, after
				// the show that is under way has finished.
				if (handler != null)
				{
					handler.post(
						new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(
									ID_WAIT_FOR_TRACK_INFO_DIALOG);
							}
						});
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code used by requestWriteSettingsPermission. If the user granted the
		// setting, the remembered action continues with the storage step; otherwise it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Re-process permission request, because it's been granted.

				if ((permissionGroup != -1) && (permissionItemId != -1))
				{
					requestStoragePermission(permissionGroup, permissionItemId);
				}
			}
			else
			{
				permissionGroup = -1;
				permissionItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Type must be RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. getSetTypeName
	 * throws IllegalArgumentException for any other value.
	 * It is only called on the live-stream and no-storage paths.
	 */
	private void setTrackAs(int position, int type)
	{
		// Only a mounted external storage lets the sound be set; any other state shows a toast
		// naming the sound type.
		boolean storageMounted =
			Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
		if (storageMounted)
		{
			if (playlist != null)
			{
				AudioItem item1 = null;
				// An invalid index leaves the item null, which shows the could-not-get-item error.
				if (playlist.isValidIndex(position))
					item1 = playlist.getItem(position);
				if (item1 != null)
				{
					if (item1.trackType.isLiveStream())
					{
						String msg =
							this.getString(
								R.string.unable_to_set_live_stream,
								getSetTypeName(type));
						Toast.makeText(
							this, msg, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Start the service to set the ringtone for the selected track.

						TelephonyManager manager =
							(TelephonyManager)
								getSystemService(Context.TELEPHONY_SERVICE);
						// A missing telephony manager counts as a phone. Only PHONE_TYPE_NONE
						// blocks setting a ringtone; notification and alarm sounds are
						// still allowed.
						boolean isPhone =
							! ((manager != null)
								&& (manager.getPhoneType()
									== TelephonyManager.PHONE_TYPE_NONE));
						if ((! isPhone) && (type == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
						else
						{
							// The service receives the item, the list's folder and the sound type;
							// it answers with RINGTONE_SET or ERROR broadcasts.
							Intent serviceIntent =
								new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra(
								"com.evvono.quran.Pashto.translation.SetRingtoneService.AUDIO_ITEM", item1);
							serviceIntent.putExtra(
								"com.evvono.quran.Pashto.translation.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
							serviceIntent.putExtra(
								"com.evvono.quran.Pashto.translation.SetRingtoneService.RINGTONE_TYPE",
								type);
							startService(serviceIntent);
						}
					}
				}
				else
				{
					Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(
					this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String msg =
				this.getString(
					R.string.unable_to_set_no_external_storage,
					getSetTypeName(type));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names, used in the error toasts.
	 */
	private String getSetTypeName(int type)
	{
		String typeName = null;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = this.getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Offers download unless the track is queued, downloading, downloaded or playing. A null
	 * state, meaning no cache entry, passes every comparison, so it is offered.
	 */
	private boolean shouldShowDownload(String fromURL)
	{
		boolean shouldShow = false;

		if (audioCacheService != null)
		{
			CacheItem.CacheState state = audioCacheService.getItemInfo(fromURL);

			shouldShow =
				(state != CacheItem.CacheState.QUEUED)
					&& (state != CacheItem.CacheState.DOWNLOADING)
					&& (state != CacheItem.CacheState.DOWNLOADED)
					&& (state != CacheItem.CacheState.PLAYING);
		}

		return shouldShow;
	}

	/**
	 * Like shouldShowDownload, but a queued track still offers streaming while a streaming one
	 * does not.
	 */
	private boolean shouldShowStream(String fromURL)
	{
		boolean shouldShow = false;

		if (audioCacheService != null)
		{
			CacheItem.CacheState state = audioCacheService.getItemInfo(fromURL);

			shouldShow =
				(state != CacheItem.CacheState.STREAMING)
					&& (state != CacheItem.CacheState.DOWNLOADING)
					&& (state != CacheItem.CacheState.DOWNLOADED)
					&& (state != CacheItem.CacheState.PLAYING);
		}

		return shouldShow;
	}

	/**
	 * False without the cache service, so the cancel entry is only offered when the state can be
	 * read.
	 */
	private boolean isDownloading(String fromURL)
	{
		boolean isDownloading = false;

		if (audioCacheService != null)
		{
			isDownloading =
				(audioCacheService.getItemInfo(fromURL) == CacheItem.CacheState.DOWNLOADING);
		}

		return isDownloading;
	}

	/**
	 * False without the cache service or for a null or empty URI; otherwise it checks the file at
	 * the cache service's path for that URI.
	 */
	private boolean cachedFileExists(String fromURI)
	{
		return
			(audioCacheService != null)
				&& (fromURI != null)
				&& (fromURI.length() > 0)
				&& (new File(audioCacheService.getFilePath(fromURI))).exists();
	}

	/**
	 * Example: title "Intro" and artist "Host", with no album or date, give "Intro (Host) "
	 * followed by the URI. With no title, only the URI is used. With neither, an empty string goes
	 * into listening_to.
	 */
	private String buildTrackDescription(final AudioItem item)
	{
		String description = "";

		if (item != null)
		{
			String title = item.title;

			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean haveArtist =
					((artist != null) && (artist.length() > 0));
				boolean haveAlbum =
					((album != null) && (album.length() > 0));
				// A date counts only when DateParser can read it, and it is parsed again when
				// formatted.
				boolean haveDate =
					((date != null) && (date.length() > 0) && (DateParser.parse(date) != null));
				boolean haveExtra =
					(haveArtist || haveAlbum || haveDate);

				// Example: title "Intro" with album "Talks" and no artist or date becomes "Intro
				// (Talks)".
				if (haveExtra)
				{
					title += " (";
					if (haveArtist)
					{
						title += artist;
						if (haveAlbum)
						{
							title += ", " + album;
						}
						if (haveDate)
						{
							title +=
								", " + DateUtils.formatDateTime(
									this, DateParser.parse(date).getTime(), 524304);
						}
					}
					else if (haveAlbum)
					{
						title += album;
						if (haveDate)
						{
							title +=
								", " + DateUtils.formatDateTime(
									this, DateParser.parse(date).getTime(), 524304);
						}
					}
					else if (haveDate)
					{
						title +=
							DateUtils.formatDateTime(
								this, DateParser.parse(date).getTime(), 524304);
					}
					title += ")";
				}

				if (title.length() > 0)
				{
					description = title + " ";
				}
				else
				{
					description = title;
				}

				description += item.uri;
			}
			else
			{
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
				{
					description = item.uri;
				}
			}
		}

		// Every result is wrapped in the listening_to text, even an empty description.
		return this.getString(R.string.listening_to, description);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			// Play hands this list to the service and asks it to play the list's current index, or
			// 0 with no list.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Make sure playlist is updated in audio service before starting.

					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent intent =
						new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					int position = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra(
						"com.evvono.quran.Pashto.translation.extra.TRACK_INDEX", position);
					intent.putExtra(
						"com.evvono.quran.Pashto.translation.extra.PLAYER_TYPE",
						2);
					this.startService(intent);

					String eventName =
						Podcast29315.getEventName();
					String title =
						Podcast29315.this.getString(R.string.Podcast29315_activity_title);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent =
						new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					this.startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent =
						new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					this.startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service holds this list, previous and next go to the service. Otherwise
				// only the list's own index moves and the rows redraw, without starting playback.
				if (isCurrentPlaylistPlaying())
				{
					Intent intent =
						new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					this.startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent intent =
						new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					this.startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					newShuffleMode =
						Playlist.ShuffleMode.SHUFFLE;
					String msg =
						this.getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					newShuffleMode =
						Playlist.ShuffleMode.SEQUENTIAL;
					String msg =
						this.getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
				// Example: ONE_TRACK becomes ALL_TRACKS with repeating_all_songs. With no list it
				// starts from OFF and goes to ONE_TRACK.
				Playlist.RepeatMode newRepeatMode =
					(playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (newRepeatMode)
				{
					case OFF:
					{
						newRepeatMode =
							Playlist.RepeatMode.ONE_TRACK;
						String msg =
							this.getString(R.string.repeating_current_song);
						setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							msg);
						break;
					}
					case ONE_TRACK:
					{
						newRepeatMode =
							Playlist.RepeatMode.ALL_TRACKS;
						String msg =
							this.getString(R.string.repeating_all_songs);
						setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							msg);
						break;
					}
					case ALL_TRACKS:
					{
						newRepeatMode =
							Playlist.RepeatMode.OFF;
						String msg =
							this.getString(R.string.repeat_is_off);
						setRepeatMode(
							Playlist.RepeatMode.OFF,
							msg);
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * Replaces the refresh icon with a progress layout. Without the menu item it only records the
	 * request for onCreateOptionsMenu.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

			startProgressWhenReady = false;
		}
		else
		{
			// Show the progress once the menu item exists.
			startProgressWhenReady = true;
		}
	}

	/**
	 * A null action view puts the refresh icon back; the deferred flag is cleared even when no
	 * menu item exists.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * The manager answers with PLAYLIST_LOADED when a stored list within the age limit exists, or
	 * PLAYLIST_NOT_LOADED, which makes the receiver expand a new one.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// Load the stored playlist if it isn't older than maxAgeMillis.

		Intent intent =
			new Intent(
				"com.evvono.quran.Pashto.translation.Podcast29315.PlaylistManager.action.LOAD",
				null,
				this,
				Podcast29315_PlaylistManager.class);
		intent.putExtra(
			"com.evvono.quran.Pashto.translation.PlaylistManager.extra.FILENAME",
			"Podcast29315_playlist.json");
		intent.putExtra(
			"com.evvono.quran.Pashto.translation.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		// Save this screen's playlist.

		Intent intent =
			new Intent(
				"com.evvono.quran.Pashto.translation.Podcast29315.PlaylistManager.action.SAVE",
				null,
				this,
				Podcast29315_PlaylistManager.class);
		// Load, expand and save all use this file name, so they read and write the same stored
		// playlist.
		intent.putExtra(
			"com.evvono.quran.Pashto.translation.PlaylistManager.extra.FILENAME",
			"Podcast29315_playlist.json");
		// The list must be in the static holder before the intent is handled, because the manager
		// saves whatever it holds.
		Podcast29315_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands the given playlist to the audio service, carrying over the
	 * service's current track and player state when the service plays
	 * the same list of tracks.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validate();
				// An identical list needs no index mapping. A list with other tracks returns
				// early, and the service keeps its own list.
				if (! servicePlaylist.isIdenticalTo(this.playlist))
				{
					if (! servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// The service's index is used when it still points at the service's current
					// item. Otherwise the item is searched in the new list, first as an item and
					// then by URI. Example: the service plays the track at index 3 and the new
					// list has one more episode at the top, so the track is found at index 4.
					int newCurrentTrack = servicePlaylist.getCurrentIndex();
					if ((newCurrentTrack == -1)
						|| (! AudioItem.areEqual(
							servicePlaylist.getItem(newCurrentTrack),
							audioService.getCurrentItem())))
					{
						// Look for the audio service's current track
						// in the new playlist.
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							newCurrentTrack =
								newPlaylist.indexOf(audioItem);
							if (newCurrentTrack == -1)
							{
								newCurrentTrack =
									newPlaylist.indexOf(audioItem.uri);
							}
						}
						else
						{
							newCurrentTrack = -1;
						}
					}

					// An index of -1 or one outside the list leaves the new list's own current
					// index.
					if (newPlaylist.isValidIndex(newCurrentTrack))
					{
						newPlaylist.setCurrentIndex(newCurrentTrack);
					}
				}

				// The playback state is copied even for an identical list, so the UI shows what
				// the service is doing.
				newPlaylist.state = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the manager's results: a loaded or expanded list replaces this.playlist and is
		 * synced to the service, a missing one starts an expand, and an expansion error stops the
		 * spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			boolean updateService = false;

			if ("com.evvono.quran.Pashto.translation.Podcast29315.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action))
			{
				// Update the audio service only if it uses this playlist
				// or has none.
				updateService =
					((audioService != null)
						&& ((audioService.getPlaylist()
								== null)
							|| audioService
								.getPlaylist()
								.isSamePlaylist(
									playlist)));

				// Each loaded list starts with repeat off and the screen's shuffle mode, whatever
				// was stored in the file.
				Playlist.RepeatMode repeatMode =
					Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode =
					getShuffleMode();

				// Get hold of the updated playlist.
				Playlist newPlaylist =
					Podcast29315_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					// Update the track list UI with the updated track list.
					refreshAdapter();

					// Save the updated playlist.
					savePlaylist();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.evvono.quran.Pashto.translation.Podcast29315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				// No stored playlist; expand and save a new one.

				expandPlaylist();
			}
			else if ("com.evvono.quran.Pashto.translation.Podcast29315.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				// Same steps as PLAYLIST_LOADED, except no save is requested, since the expand
				// request asked the manager to save after expanding.
				updateService =
					((audioService != null)
						&& ((audioService.getPlaylist()
								== null)
							|| audioService
								.getPlaylist()
								.isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode =
					Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode =
					getShuffleMode();

				// Get hold of the updated playlist.
				Playlist newPlaylist =
					Podcast29315_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					// Update the track list UI with the updated track list.
					refreshAdapter();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// The spinner stops even when no new list is available.
				stopRefreshProgress();
			}
			else if ("com.evvono.quran.Pashto.translation.Podcast29315.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action))
			{
				// Nothing to do.
			}
			else if ("com.evvono.quran.Pashto.translation.Podcast29315.PlaylistManager.broadcast.ERROR"
				.equals(action))
			{
				String playlistStatus =
					intent.getStringExtra("com.evvono.quran.Pashto.translation.PlaylistManager.extra.STATUS");
				if (playlistStatus != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant, so the manager must send an exact constant name.
					PlaylistStatus status =
						PlaylistStatus.valueOf(playlistStatus);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshProgress();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Both ringtone outcomes are received and ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.evvono.quran.Pashto.translation.SetRingtoneService.RINGTONE_SET"
				.equals(action))
			{
				// Nothing to do.
			}
			else if ("com.evvono.quran.Pashto.translation.SetRingtoneService.ERROR"
				.equals(action))
			{
				// Nothing to do.
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// A finished or already cached download with AUTOPLAY starts playback of that track
			// when its URI is in this list; an unknown URI gives index -1 and nothing plays.
			if ("com.evvono.quran.Pashto.translation.AudioCache.broadcast.DOWNLOADED"
				.equals(action)
				|| "com.evvono.quran.Pashto.translation.AudioCache.broadcast.ALREADY_IN_CACHE"
					.equals(action))
			{
				String fromURI =
					intent.getStringExtra(
						"com.evvono.quran.Pashto.translation.extra.FROM_URI");

				if ((fromURI != null) && (fromURI.length() > 0))
				{
					int newCurrentTrack = -1;

					if (playlist != null)
					{
						newCurrentTrack =
							playlist.indexOf(fromURI);
					}

					if ((newCurrentTrack != -1)
						&& (intent.getBooleanExtra(
							"com.evvono.quran.Pashto.translation.extra.AUTOPLAY",
							false)))
					{
						if (audioService != null)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setPlaylistActive(true);
						}

						// The intent names the service class, so it works even when the service is
						// not bound; bindAudioService then binds if needed.
						Intent audioIntent =
							new Intent(
								"com.evvono.quran.Pashto.translation.audio.action.PLAY",
								null,
								Podcast29315.this,
								AudioService.class);
						audioIntent.putExtra(
							"com.evvono.quran.Pashto.translation.extra.TRACK_INDEX",
							newCurrentTrack);
						audioIntent.putExtra(
							"com.evvono.quran.Pashto.translation.extra.PLAYER_TYPE",
							2);
						startService(audioIntent);
						bindAudioService();
					}
				}
			}
			else if ("com.evvono.quran.Pashto.translation.AudioCache.broadcast.STATUS_CHANGE"
				.equals(action))
			{
				// Any cache state change redraws all rows, since the adapter reads states from the
				// cache store.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.evvono.quran.Pashto.translation.AudioCache.broadcast.DELETED"
				.equals(action))
			{
				String fromURI =
					intent.getStringExtra(
						"com.evvono.quran.Pashto.translation.extra.FROM_URI");
				if ((fromURI != null)
					&& (fromURI.length() > 0))
				{
					boolean isInPlaylist =
						((playlist != null)
							&& (playlist.indexOf(fromURI)
								!= -1));
					if (isInPlaylist)
					{
						Toast.makeText(
							Podcast29315.this,
							R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.evvono.quran.Pashto.translation.AudioCache.broadcast.LOADED"
				.equals(action))
			{
				String filename =
					intent.getStringExtra(
						"com.evvono.quran.Pashto.translation.extra.FILENAME");
				// The cache service broadcasts loads of any cache file; only this screen's file
				// starts a sync pass.
				if ((filename != null)
					&& (filename.equals("Podcast29315_cache.dat")))
				{
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null)
						cacheSyncTask.execute();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.evvono.quran.Pashto.translation.AudioCache.broadcast.CANCELLED"
				.equals(action))
			{
				// Nothing to do.
			}
			else if ("com.evvono.quran.Pashto.translation.AudioCache.broadcast.ERROR"
				.equals(action))
			{
				String errorMessage =
					intent.getStringExtra(
						"com.evvono.quran.Pashto.translation.extra.ERROR_MESSAGE");
				// An empty or missing error text is not shown.
				if ((errorMessage != null)
					&& (errorMessage.length() > 0))
				{
					// Display the error message.

					Toast.makeText(
						Podcast29315.this,
						errorMessage,
						Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist's tracks in line with the
	 * files on storage and with the audio service's playback.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Nothing to undo on cancel; onPostExecute is skipped for a cancelled task.
		 */
		@Override protected final void onCancelled()
		{
		}

		/**
		 * This runs on a worker thread. It reads the playlist field once, and audioService and
		 * audioCacheService directly. Every loop checks isCancelled, so cancelling stops it between
		 * tracks.
		 */
		@Override protected final Boolean doInBackground(Void[] params)
		{
			boolean changed = false;
			// One list for the whole pass, even if a load replaces the field meanwhile.
			final Playlist playlist = Podcast29315.this.playlist;

			if ((playlist != null) && (audioCacheService != null))
			{
				// Both cache preferences are read once per pass.
				boolean storageAvailable =
					CachePrefs.isStorageAvailable();
				boolean autoDownload =
					CachePrefs.isAutoDownloadEnabled();

				if (audioService != null)
				{
					boolean currentPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another list, the empty item makes matches find no
					// current track, so every stale PLAYING or STREAMING state here becomes
					// STOPPED.
					AudioItem audioItem =
						(currentPlaylist
							? audioService.getCurrentItem()
							: AudioItem.empty());

					int numTracks = playlist.size();
					for (int t = 0; (t < numTracks) && (! isCancelled()); t++)
					{
						AudioItem item = playlist.getItem(t);
						if (item != null)
						{
							String fromURI = item.uri;
							boolean isCurrentTrack = item.matches(audioItem);

							if (audioCacheService.contains(fromURI))
							{
								CacheItem cacheItem =
									audioCacheService.getItem(fromURI);
								// A track marked downloaded whose file is missing, or whose
								// storage is unavailable, has its downloaded flag cleared.
								if (cacheItem.downloaded)
								{
									boolean fileExists =
										(storageAvailable
											&& cachedFileExists(fromURI));
									if (! fileExists)
									{
										audioCacheService.putBoolean(
											fromURI, false);
										changed = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;

								// With auto-download on, queued downloadable tracks that are not
								// live streams are queued again with the service.
								if ((autoDownload)
									&& (state == CacheItem.CacheState.QUEUED))
								{
									// Re-start download requests.
									if (item.isDownloadable() && (! item.trackType.isLiveStream()))
									{
										audioCacheService
											.download(
												item.uri,
												false,
												false);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING)
									|| (state == CacheItem.CacheState.STREAMING))
									&& ((! currentPlaylist) || (! isCurrentTrack)))
								{
									// Not the track the audio service is
									// playing, so mark it as stopped.
									audioCacheService.putItem(
										fromURI, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Mirror the audio service's state on its current track.

							if (currentPlaylist && isCurrentTrack)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.putItem(
											fromURI, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										audioCacheService.putItem(
											fromURI, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (audioService.isPaused())
								{
									audioCacheService.putItem(fromURI,
										CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the downloaded flags are checked against
					// storage.
					int numTracks = playlist.size();
					for (int t = 0; (t < numTracks) && (! isCancelled()); t++)
					{
						AudioItem item = playlist.getItem(t);
						if (item != null)
						{
							String fromURI = item.uri;

							if (audioCacheService.contains(fromURI)
								&& audioCacheService.getItem(fromURI).downloaded
								&& ! (storageAvailable
									&& cachedFileExists(fromURI)))
							{
								audioCacheService.putBoolean(
									fromURI, false);
								changed = true;
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		/**
		 * Runs on the main thread and redraws only when the pass changed something and was not
		 * cancelled.
		 */
		@Override protected final void onPostExecute(Boolean changed)
		{
			if (! isCancelled())
			{
				if (changed)
				{
					if (recyclerView != null)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Handles playback broadcasts only while the service holds this list; broadcasts about
			// other lists are ignored.
			String action = intent.getAction();
			// The seek bar that onStop clears is looked up again, as Radio200004 does.
			if (progressBar == null)
			{
				progressBar = (SeekBar) findViewById(R.id.seekbar);
			}

			if (isCurrentPlaylistPlaying())
			{
				if ("com.evvono.quran.Pashto.translation.broadcast.STATE_CHANGED"
					.equals(action))
				{
					String state =
						intent.getStringExtra(
							"com.evvono.quran.Pashto.translation.extra.STATE");
					int player_Type =
						intent.getIntExtra(
							"com.evvono.quran.Pashto.translation.extra.PLAYER_TYPE", 0);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
					if (progressBar != null)
					{
						// Removing first keeps a single progress chain, since progressUpdater
						// reposts itself while playing.
						progressBar.removeCallbacks(progressUpdater);
						progressBar.post(progressUpdater);
					}
				}
				else
				{
					if ("com.evvono.quran.Pashto.translation.broadcast.POSITION_CHANGED"
						.equals(action))
					{
						if (progressBar != null)
						{
							// The seek bar and the time label follow the position each broadcast
							// carries.
							int seekPos =
								intent.getIntExtra(
									"com.evvono.quran.Pashto.translation.extra.SEEK_POSITION", 0);
							progressBar.setProgress(
								seekPos);
							if (currentTimeView == null)
							{
								currentTimeView =
									(TextView)
										findViewById(R.id.time_current);
							}
							if (currentTimeView != null)
							{
								currentTimeView.setText(
									TimeFormatter.format(seekPos));
							}
						}
					}
					else
					{
						if ("com.evvono.quran.Pashto.translation.broadcast.NOW_PLAYING_TEXT_CHANGED"
							.equals(action))
						{
							// Nothing to do.
						}
						else
						{
							if ("com.evvono.quran.Pashto.translation.broadcast.TRACK_CHANGED"
								.equals(action))
							{
							}
							else
							{
								// Errors become the status text, which onSaveInstanceState keeps.
								if ("com.evvono.quran.Pashto.translation.broadcast.ERROR"
									.equals(action))
								{
									String msg =
										intent.getStringExtra(
											"com.evvono.quran.Pashto.translation.extra.ERROR_MESSAGE");
									if (msg != null)
									{
										setStatusText(msg);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Stores the message for instance state and finds the title view lazily, since onStop clears
	 * it.
	 */
	private void setStatusText(String msg)
	{
		statusText = msg;
		if (trackTitleView == null)
		{
			trackTitleView =
				(TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(msg);
		}
	}

	/**
	 * On connect, adopts the service's list when it has the same tracks, so both use one object,
	 * or hands over this list when the service has none or an empty one; a service holding another
	 * non-empty list is left alone. Then it syncs cache states and runs a pending play.
	 */
	private ServiceConnection audioServiceConnection =
		new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(
				ComponentName name, IBinder service)
			{
				ServiceBinder binder = (ServiceBinder) service;
				audioService = ((AudioService) (binder.serviceRef.get()));
				audioServiceBound = true;

				if ((playlist != null) && (audioService != null))
				{
					// Adopt the audio service's playlist if it has the same tracks.

					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist != null)
						&& (servicePlaylist.size() != 0))
					{
						if (playlist.isSamePlaylist(servicePlaylist))
						{
							playlist = servicePlaylist;
							audioService.playerType = 2;
							audioService.setPlaylistActive(true);

							PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setPlaylistActive(true);
					}

					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null)
					{
						cacheSyncTask.execute();
					}

					// A play that was waiting for the service starts the first track now.
					if (playPending)
					{
						playTrack(0);
						playPending = false;
					}
				}

				// Runs even without a list, so the current-track menu item is re-evaluated.
				supportInvalidateOptionsMenu();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				// Only the bound flag drops; audioService keeps its reference and the requested
				// flag stays set, so onStop still unbinds.
				audioServiceBound = false;
			}
		};

	/**
	 * The START action carries player type 2; the guard keeps to one bind until onStop clears both
	 * flags.
	 */
	private void bindAudioService()
	{
		// Bind to the audio service so we can control it.

		if ((! audioServiceBound) && (! audioServiceBindRequested))
		{
			audioServiceBindRequested = true;
			Intent audioIntent =
				new Intent(
					"com.evvono.quran.Pashto.translation.audio.action.START",
					null,
					this,
					AudioService.class);
			audioIntent.putExtra(
				"com.evvono.quran.Pashto.translation.extra.PLAYER_TYPE",
				2);
			bindService(
				audioIntent,
				audioServiceConnection,
				Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * On connect, switches the service to this screen's cache file, so states are kept per
	 * podcast, gives the store to the adapter and starts a sync pass.
	 */
	private ServiceConnection audioCacheConnection =
		new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(
				ComponentName name, IBinder service)
			{
				ServiceBinder binder = (ServiceBinder) service;
				audioCacheService = (AudioCacheService) (binder.serviceRef.get());
				audioCacheBound = true;

				audioCacheService.switchCacheFile(
					"Podcast29315_cache.dat");

				// Keep the audio service updating the cache if it's
				// playing this playlist.

				if ((audioService != null)
					&& (playlist != null)
					&& (playlist.isSamePlaylist(audioService.getPlaylist())))
				{
					// Marks the list active only when the service plays this screen's list.
					audioService.setPlaylistActive(true);
				}

				PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setCacheStore(audioCacheService);
				}

				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
				{
					cacheSyncTask.execute();
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				// The adapter loses its store so rows are not drawn from a disconnected service.
				audioCacheBound = false;

				cacheStore = null;

				PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					// Clear the cache so that pending UI work won't use it.
					adapter.setCacheStore(null);
				}
			}
		};

	/**
	 * Each run flips the current-time view between visible and invisible.
	 */
	private RepeatingTask blinkTask =
		new RepeatingTask(
			new Runnable()
			{
				@Override
				public final void run()
				{
					if (currentTimeView != null)
					{
						if (blinkVisible)
						{
							currentTimeView.setVisibility(View.VISIBLE);
						}
						else
						{
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						blinkVisible = ! blinkVisible;
					}
				}
			});

	/**
	 * Shows the service position on the seek bar and time label, reposting itself every second
	 * while the service plays; the chain stops otherwise until the next STATE_CHANGED restarts it.
	 */
	private Runnable progressUpdater =
		new Runnable()
		{
			@Override
			public final void run()
			{
				// Update the progress and repeat every second while playing.

				if (audioService != null)
				{
					if (progressBar != null)
					{
						int seekPosition = audioService.getPosition();
						// -1 means the service has no position. The seek bar clamps the negative
						// value to its minimum, and the label shows 0:00.
						if (seekPosition != -1)
						{
							progressBar.setProgress(
								seekPosition);
							if (currentTimeView == null)
							{
								currentTimeView =
									(TextView)
										findViewById(R.id.time_current);
							}
							if (currentTimeView != null)
							{
								currentTimeView.setText(
									TimeFormatter.format(seekPosition));
							}
						}
						else
						{
							progressBar.setProgress(
								seekPosition);
							if (currentTimeView == null)
							{
								currentTimeView =
									(TextView) findViewById(R.id.time_current);
							}
							if (currentTimeView != null)
							{
								currentTimeView.setText(
									"0:00");
							}
						}

						if (audioService.isPlaying())
						{
							progressBar.postDelayed(
								progressUpdater, 1000L);
						}
					}
				}
			}
		};
}
