/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, rewind,
 * download, delete and share it. On start the screen takes the current playlist from
 * Podcast29315_PlaylistManager and picks the track from saved state or the TRACK_INDEX intent
 * extra. It then binds to AudioService and AudioCacheService and registers three broadcast
 * receivers; onStop saves the cache file, unbinds both services and unregisters the receivers.
 * Playback commands reach AudioService as started-service intents or direct calls, and download,
 * cancel and delete reach AudioCacheService directly when bound or by intent otherwise. Receivers
 * and service callbacks write into shared fields (playlist, trackIndex, the service references)
 * and refresh the seek bar, status text, buttons and menu items.
 */
package com.evvono.quran.Pashto.translation;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evvono.quran.Pashto.translation.AndromoActivity.ActivityHelper;
import com.evvono.quran.Pashto.translation.AudioService.PlaybackState;
import com.evvono.quran.Pashto.translation.CacheItem.CacheState;

import java.util.Date;

/**
 * The AndromoActivity hooks overridden below supply the title, layout, toolbar use and theme
 * colours. The lifecycle methods, both service connections and the three receivers all work on the
 * same instance fields. Android delivers service connection callbacks and the callbacks of
 * receivers registered without a handler on the main thread, so these fields are not touched from
 * other threads here.
 */
public class Podcast29315_Episode extends AndromoActivity
{

	/* ARRAYS OF RESOURCES */
	
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/* APP INFO METHODS */
	
	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Podcast29315_activity_title);
	}
	
	@Override
	protected final String getActivityType()
	{
		return "Podcast Episode";
	}
	
	@Override
	protected final boolean isAdsEnabled()
	{
		// The ad decision is left to the shared ActivityHelper; this screen only passes its "none"
		// setting through.
		return activityHelper.shouldShowAds(this, "none");
	}
	
	/* MAIN ACTIVITY METHODS */

	private static boolean downloadsEnabled = true;

	@Override
	protected final boolean useToolbar()
	{
		return true;
	}

	/* THEMES AND STYLES */

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_episode_main);
	}	

	/**
	 * Static, so one helper instance serves every instance of this screen.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();

	// ID OF THIS ACTIVITY
	int activityKey = -1;

	// TRACK SELECTION
	private int trackIndex = -1;

	// SHARING
	private boolean showShareItem = true;
	/**
	 * Mode used by the play button and the context menu's Play item. onStart overwrites it from
	 * PodcastPreferences, so this initial STREAM value matters only before the first onStart.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * The episode list being displayed. When the audio service already holds an equal playlist,
	 * this field is pointed at the service's instance, so both sides read the same current index.
	 */
	private Playlist playlist;

	/**
	 * Used solely to post the delayed status reset after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Set by applyThemeColors and painted onto the music controls and the episode header.
	 */
	private int headerBackgroundColor;
	private int toolbarColor = 0xdfffffff;
	/**
	 * These two listeners are swapped onto the buttons container by updatePlayPauseButtons, so a
	 * tap on the container pauses while playing and plays otherwise.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	// AUDIO SERVICE CONNECTION
	private AudioService audioService;
	/**
	 * True only after onServiceConnected has obtained a non-null AudioService reference.
	 */
	private boolean audioBound;
	/**
	 * Set as soon as bindService is called. onStart then does not bind a second time, and onStop
	 * still unbinds even if the connection callback never arrived.
	 */
	private boolean audioBindRequested;
	/**
	 * When the audio service connects, this reconciles the screen's playlist with whatever the
	 * service already holds. It then refreshes the playback section and menu, and resumes the
	 * paused-time blink if needed.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder must be a ServiceBinder; if its serviceRef yields null, the screen is not
			// marked bound and nothing is refreshed.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			if (audioService != null)
			{
				audioBound = true;
				// INITIALIZE PLAYBACK SECTION
				refreshPlaybackUi();
				// ONCE THE SERVICE IS CONNECTED, GET THE PLAYLIST
				if (playlist != null)
				{
					// SERVICE IS ALREADY PLAYING? TRY TO PICK UP THE PLAYLIST FROM THERE
					Playlist p = audioService.getPlaylist();
					// SERVICE HAS NO PLAYLIST, OR THE PLAYLIST IS EMPTY? THIS IS THE ACTIVE LIST
					if (p == null || p.size() == 0)
					{
						audioService.setPlaylist(playlist);
						// Marks the service with player type 2, the same value this screen sends
						// in PLAYER_TYPE extras and requires in state broadcasts before reacting
						// to them.
						audioService.playerType = 2;
					}
					// SERVICE HAS THE SAME PLAYLIST? USE ITS INSTANCE
					else if (playlist.isSamePlaylist(p))
					{
						// Adopting the service's instance keeps later getCurrentIndex calls in
						// step with the track the service is actually on.
						playlist = p;
					}
					// SERVICE HAS A DIFFERENT PLAYLIST
					else
					{
						// SERVICE IS NOT ACTIVE? ACTIVATE OUR PLAYLIST
						if (p.state != PlaybackState.Preparing && p.state != PlaybackState.Playing && p.state != PlaybackState.Paused)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
					// The goto-current-track item depends on the service's playlist, so the menu
					// is rebuilt now that the service is known.
					supportInvalidateOptionsMenu();
					// RESUME THE BLINK OF THE PAUSED TIME
					if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
						audioService.playbackState == PlaybackState.Paused)
					{
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.matches(audioService.getCurrentItem()) == true)
						{
							startBlinking();
						}
					}
				}
				else
				{
					// SERVICE IS ALREADY PLAYING? GET THE PLAYLIST FROM THE SERVICE
					Playlist p = audioService.getPlaylist();
					// With no playlist of its own, the screen adopts the service's list only if
					// that list is non-empty and was set with player type 2.
					if (p != null && p.size() > 0 && audioService.getPlayerType() == 2)
					{
						// PLAYLIST MUST BELONG TO THIS ACTIVITY
						String activityName = Podcast29315_Episode.this.getClass().getName();
						// Ownership is accepted either by an exact class-name match or by
						// ownerName appearing anywhere inside this class's name.
						if (activityName.equals(p.ownerClassName) || activityName.contains(p.ownerName))
						{
							playlist = p;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
				
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// After a disconnect the UI helpers see a null service and fall back to cached state.
			audioBound = false;
			audioService = null;
		}
	};
	
	// AUDIO CACHE SERVICE CONNECTION
	private AudioCacheService cacheService;
	/**
	 * cacheBound is set even when serviceRef yields null, unlike audioBound; cacheService stays
	 * null in that case, so every later use is still skipped.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			if (cacheService != null)
			{
				// Each podcast screen keeps its own cache file, so the service is switched to it
				// before any status or position lookup below.
				cacheService.switchCacheFile("Podcast29315_cache.dat");
				// GET THE STATUS OF THE CURRENT TRACK AND UPDATE UI
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						refreshStatus(item.uri);
						// The cached seek position is restored only when the displayed track is
						// not the service's current track; otherwise refreshPlaybackUi has already
						// shown the live position, and the cached value must not overwrite it.
						if (audioService == null || playlist.isSamePlaylist(audioService.getPlaylist()) == false ||
							audioService.currentIndex != trackIndex)
						{
							refreshProgress(item.uri);
						}
					}
					updateDownloadMenuItems();
				} // end if playlist
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheService = null;
		}
	};

	/* ACTION BAR */

	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;

	/* USER INTERFACE ELEMENTS */

	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	// BLINKER TASK FOR THE CURRENT TIME TEXT
	private boolean blinkVisible;
	/**
	 * Toggles the current-time text between visible and invisible each time RepeatingTask runs it,
	 * which makes the paused position blink. Two runs make one full on/off cycle.
	 */
	private RepeatingTask blinker = new RepeatingTask(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeText != null)
			{
				if (blinkVisible == true)
				{
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				// The flag is flipped after use, so the run that follows a VISIBLE run hides the
				// text.
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	//////////////////////////////////////
	// ACTIVITY LIFECYCLE
	//////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Views are looked up here and the track is prepared. Binding, receivers and the first
		// track load happen in onStart, which runs after every onCreate.
		super.onCreate(savedInstanceState);
		// TOOLBAR TITLE
		setToolbarTitle(R.string.Podcast29315_activity_title);
		// GET PLAY BUTTON
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playListener);
			// Long presses on the play button, the pause button and the buttons container all open
			// the same context menu built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		// GET PAUSE BUTTON
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		// GET BUTTONS CONTAINER
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		// LOAD ACTIVITY KEY
		if (activityKey == -1)
		{
			// Looked up once per instance; later in this file the key is used only to build
			// podcastTitle in loadTrack.
			activityKey = ResourceHelper.getActivityKey(this, "com.evvono.quran.Pashto.translation.Podcast29315");
		}
		// IF THE ACTIVITY STATE WAS LOST, LOAD THE TRACK AGAIN
		if (savedInstanceState != null)
		{
			// The restored index stays in trackIndex even when no playlist is loaded yet; onStart
			// then loads it once it has fetched the playlist, in preference to the intent extra.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
		// Falls back to the TRACK_INDEX extra of the launching intent, taking the playlist fresh
		// from the playlist manager.
		if (playlist != null && trackIndex == -1)
		{
			// TRY TO LOAD THE TRACK INDEX FROM THE INTENT AND THE PLAYLIST FROM THE PLAYLIST MANAGER
			Intent intent = getIntent();
			if (intent != null)
			{
				// READ THE TRACK INDEX FROM THE INTENT
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				// ALWAYS USE THE CURRENT PLAYLIST 
				playlist = Podcast29315_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}
		// GET THE AD LAYOUT AND ATTACH THE AD VIEW
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// VOLUME BUTTONS CONTROL MUSIC STREAM
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks applyThemeColor to derive the colour from the toolbar theme attribute instead of
		// using a given value.
		applyThemeColor(-1);
	}
	
	//////////////////////////////////////
	// TOOLBAR THEME
	//////////////////////////////////////

	private void applyThemeColor(int themeColor)
	{
		// SPECIAL CASE, NO COLOR GIVEN SO USE THE TOOLBAR THEME'S
		if (themeColor == -1)
		{
			// LOOK UP THE RESOURCE THAT DEFINES THE TOOLBAR THEME
			int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			// When the theme has no toolbar_theme attribute, toolbarColor keeps its current value
			// and that value is applied below.
			if (toolbarThemeId != 0)
			{
				themeColor = ThemeUtils.getThemedValue(this, toolbarThemeId);
				toolbarColor = ThemeUtils.getBaseColor(themeColor);
			}
		}
		else
		{
			toolbarColor = themeColor;
		}
		// The play and pause icons are tinted with SRC_IN, so only their shape is kept and every
		// opaque pixel takes the toolbar colour; the time, status, track and date texts take the
		// same colour.
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(toolbarColor);
		}
		TextView statusTextView = (TextView)findViewById(R.id.status_text);
		if (statusTextView != null)
		{
			statusTextView.setTextColor(toolbarColor);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(toolbarColor);
		}
		TextView trackTextView = (TextView)findViewById(R.id.track_text);
		if (trackTextView != null)
		{
			trackTextView.setTextColor(toolbarColor);
		}
		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (dateTextView != null)
		{
			dateTextView.setTextColor(toolbarColor);
		}
	}

	/**
	 * Called by the base activity with a header colour and a toolbar theme colour. Either may be
	 * -1: for the header colour that skips the background change, and for the theme colour it
	 * makes applyThemeColor resolve the colour from the theme.
	 */
	@Override
	protected final void applyThemeColors(int color, int themeColor)
	{
		// CHANGE THE BACKGROUND COLOR OF THE HEADER AND MEDIA BAR
		if (color != -1)
		{
			headerBackgroundColor = color;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(headerBackgroundColor);
			}	
			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null)
			{
				episodeHeader.setBackgroundColor(headerBackgroundColor);
			}	
		}
		// CHANGE TOOLBAR COLOR
		applyThemeColor(themeColor);
	}
	
	/**
	 * Each start fetches the playlist if there is none and loads the track. It also binds both
	 * services and registers the receivers, all of which onStop undoes.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		// GET CURRENT PLAYLIST
		if (playlist == null)
		{
			playlist = Podcast29315_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast29315_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null)
		{
			// IF WE HAVE A TRACK INDEX ALREADY, LOAD THE TRACK
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
			// TRY TO LOAD THE TRACK INDEX FROM THE INTENT
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
					{
						loadTrack(index);
					}
				}
			}
		}
		// Read on every start, so a change made in the preferences screen applies when the user
		// comes back.
		playMode = PodcastPreferences.getDefaultPlayMode(this); 

		// IF WE AREN'T BOUND TO THE AUDIO SERVICE, BIND TO IT NOW
		if (audioBound == false && audioBindRequested == false)
		{
			audioBindRequested = true;
			Intent audioIntent = new Intent(AUDIO_START, null, getApplicationContext(), AudioService.class);
			// The start intent carries PLAYER_TYPE 2 so the service knows which kind of player is
			// binding.
			audioIntent.putExtra(PLAYER_TYPE, 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	
		// IF WE AREN'T BOUND TO THE AUDIO CACHE SERVICE, BIND TO IT NOW
		if (cacheBound == false && cacheBindRequested == false)
		{
			cacheBindRequested = true;
			Intent cacheIntent = new Intent(AUDIOCACHE_START, null, getApplicationContext(), AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
	
		// AUDIO SERVICE RECEIVER
		if (audioServiceReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter(STATE_CHANGED_BROADCAST);
			audioFilter.addAction(TEXT_CHANGED_BROADCAST);
			audioFilter.addAction(POSITION_CHANGED_BROADCAST);
			audioFilter.addAction(TRACK_CHANGED_BROADCAST);
			audioFilter.addAction(AUDIO_ERROR_BROADCAST);
			// Broadcasts must carry the default category and one of the listed actions to reach
			// the receiver.
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		
		// FILE DOWNLOADER RECEIVER
		if (downloaderReceiver == null)
		{
			IntentFilter downloaderFilter = new IntentFilter(DOWNLOADER_DOWNLOADED_BROADCAST);
			downloaderFilter.addAction(DOWNLOADER_PROGRESS_BROADCAST);
			downloaderFilter.addAction(DOWNLOADER_CANCELLED_BROADCAST);
			downloaderFilter.addAction(DOWNLOADER_ERROR_BROADCAST);
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		
		// AUDIO CACHE RECEIVER
		if (cacheReceiver == null)
		{
			IntentFilter cacheFilter = new IntentFilter(AUDIOCACHE_DOWNLOADED_BROADCAST);
			cacheFilter.addAction(AUDIOCACHE_STATUS_BROADCAST);
			cacheFilter.addAction(AUDIOCACHE_ALREADY_IN_CACHE_BROADCAST);
			cacheFilter.addAction(AUDIOCACHE_DELETED_BROADCAST);
			cacheFilter.addAction(AUDIOCACHE_CANCELLED_BROADCAST);
			cacheFilter.addAction(AUDIOCACHE_ERROR_BROADCAST);
			cacheFilter.addAction(AUDIOCACHE_LOADED_BROADCAST);
			cacheFilter.addAction(AUDIOCACHE_DOWNLOADING_BROADCAST);
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				registerReceiver(cacheReceiver, cacheFilter);
			}
		}
		// SYNC UI WITH CURRENT PLAYBACK
		refreshPlaybackUi();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * setIntent makes later getIntent calls in onStart see the new extras. The playlist is
	 * replaced only when the manager has one, and the track changes only when TRACK_INDEX is
	 * present.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			// NEW TRACK? SHOW IT
			Playlist pl = Podcast29315_PlaylistManager.getCurrentPlaylist();
			if (pl != null)
			{
				playlist = pl;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
			{
				loadTrack(index);
			}
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * Saves the cache listing, including the seek positions stored per URI, before the services
	 * are released. When not bound, an AUDIOCACHE_SAVE intent with the file name asks the service
	 * to save instead.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// TELL THE SERVICE TO SAVE THE CACHE FILE
		if (cacheService != null)
		{
			cacheService.saveCache("Podcast29315_cache.dat");
		}
		else
		{
			Intent cacheIntent = new Intent(AUDIOCACHE_SAVE, null, getApplicationContext(), AudioCacheService.class);
			cacheIntent.putExtra(FILENAME, "Podcast29315_cache.dat");
			startService(cacheIntent);
		}
		// UNBIND AUDIO SERVICE
		if (audioBound || audioBindRequested)
		{
			// Unbinds even when only a request was made, because bindService was already called;
			// all three fields are reset so the next onStart binds again.
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		
		// UNBIND AUDIO CACHE SERVICE
		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		
		// UNREGISTER AUDIO
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		// UNREGISTER DOWNLOADER
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		// UNREGISTER CACHE
		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// The next onStart's binding starts the blink again if the track is still paused.
		stopBlinking();
		// Cleared so later code looks the views up again. A null seekBar also makes
		// progressUpdater return without rescheduling, which ends the once-a-second loop.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	// SAVE THE INSTANCE STATE SO WE CAN RECREATE THE VIEW IF NEEDED (ON ORIENTATION CHANGE, FOR INSTANCE)
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Only the track index is saved; the playlist is fetched again from the playlist manager
		// when the screen is recreated.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/* ACTION BAR OPTIONS MENU */

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// INFLATE FROM OUR MENU RESOURCE
		MenuInflater inflater = getMenuInflater();
		// The goto, download, cancel and delete items are kept in fields so that their visibility
		// can later be changed without rebuilding the menu.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// HANG ON TO SOME ITEMS WE WILL WANT TO MODIFY
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		// These are kept for updateGotoVisibility() and updateDownloadMenuItems(). They stay null
		// until the menu is first created.
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When sharing is enabled the share item is pinned to the action bar with the share icon;
		// otherwise it is removed from the menu.
		if (showShareItem)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}

		}
		else
		{
			menu.removeItem(R.id.share);
		}
		return super.createOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The goto item is shown only when the service holds this playlist, its current index is a
		// real track (not -1), and that track differs from the one displayed. Example: service on
		// track 4, screen showing track 2 gives visible.
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				int index;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) == true &&
					(index = playlist.getCurrentIndex()) != -1 && index != trackIndex)
				{
					gotoTrackItem.setVisible(true);
				}
				else
				{
					gotoTrackItem.setVisible(false);
				}
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}
	
		// Download items need downloads enabled, a bound cache service and a playlist; otherwise
		// all three are hidden in the else branch.
		if (downloadsEnabled && cacheService != null && playlist != null)
		{
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel apply only to downloadable items not yet downloaded into the
			// cache.
			boolean trackMeetsDownloadRequirements = (item != null && item.isDownloadable() == true &&
													  cacheService.isDownloaded(uri) == false);
	
			// DOWNLOAD: show if the track is downloadable and not already in progress
			if (downloadItem != null)
			{
				// Example: a downloadable track whose cache state is STREAMING is not yet
				// downloaded and passes canDownload, so Download is shown.
				downloadItem.setVisible(trackMeetsDownloadRequirements && canDownload(uri));	
			}
			// CANCEL DOWNLOAD: show if the current track is downloading, OR queued for download
			if (cancelDownloadItem != null)
			{
				// isDownloading counts QUEUED as well as DOWNLOADING, so Cancel also appears for a
				// track still waiting in the queue.
				cancelDownloadItem.setVisible(trackMeetsDownloadRequirements && isDownloading(uri));	
			}
			// DELETE FILE
			if (deleteItem != null)
			{
				// Delete is offered only for downloadable items the cache reports as downloaded,
				// which is exactly when Download and Cancel are hidden.
				deleteItem.setVisible(item != null && item.isDownloadable() &&
									  cacheService.isDownloaded(getCurrentUri()));
			}
		}
		else
		{
			// DOWNLOAD MENU MUST BE HIDDEN
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
	
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// OTHER COMMANDS ARE PASSED TO THE SUPER CLASS
		switch (item.getItemId())
		{
			// Unknown ids go to the base class in the default case; every case handled here
			// returns true after its break.
			case R.id.preferences:
			{
				// NAVIGATE TO THE PREFERENCES ACTIVITY
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
            }
			// Shares a plain-text message built from the listening_to string around the track
			// info, or around the activity title when there is no playlist.
			case R.id.share:
			{
				// SERVICE AND TRACK INFO
				String trackInfo = "";
				// ACTIVITY TITLE
				String activityTitle = getTitle().toString();
				// BUILD THE TRACK INFO STRING
				if (playlist != null)
				{
					// GET THE AUDIOITEM
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						String baseTitle = currentItem.title;
						String artist = currentItem.artist;
						String album = currentItem.album;
						String date = currentItem.date;
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						// A date only counts if DateParser can parse it, so an unparseable date
						// adds neither text nor a comma.
						boolean hasDate = (date != null && date.length() > 0 && DateParser.parse(date) != null);
						if (hasArtist || hasAlbum || hasDate)
						{
							// Builds "title (artist, album, date)" from whichever parts exist. For
							// example, title T, artist A and album B give "T (A, B)". A date that
							// fails to parse counts as none.
							baseTitle += " (";
							if (hasArtist)
							{
								baseTitle += artist;
								if (hasAlbum)
								{
									baseTitle += ", " + album;
								}
								if (hasDate)
								{
									Date pubDate = DateParser.parse(date);
									if (pubDate != null)
									{
										baseTitle += ", " +
													 DateUtils.formatDateTime(this, pubDate.getTime(),
													 DateUtils.FORMAT_SHOW_DATE |
													 DateUtils.FORMAT_ABBREV_ALL);	
									}
								}
							}
							else if (hasAlbum)
							{
								baseTitle += album;
								if (hasDate)
								{
									Date pubDate = DateParser.parse(date);
									if (pubDate != null)
									{
										baseTitle += ", " +
													 DateUtils.formatDateTime(this, pubDate.getTime(),
													 DateUtils.FORMAT_SHOW_DATE |
													 DateUtils.FORMAT_ABBREV_ALL);	
									}
								}
							}
							else if (hasDate)
							{
								Date pubDate = DateParser.parse(date);
								if (pubDate != null)
								{
									baseTitle += DateUtils.formatDateTime(this, pubDate.getTime(),
													  DateUtils.FORMAT_SHOW_DATE |
													  DateUtils.FORMAT_ABBREV_ALL);	
								}
							}
							baseTitle += ")";
						}
						// The URI follows the title after one space, so the receiving app gets
						// both the name and the link.
						trackInfo = baseTitle + " "; 
						trackInfo += currentItem.uri;
					}
				}
				else
				{
					trackInfo = activityTitle;
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, trackInfo));
				startActivity(intent);
				break;
            }
			// Stop is sent only when the service holds this screen's playlist, so playback started
			// by another screen is not stopped from here.
			case R.id.stop:
			{
				// SHUT THE SERVICE DOWN
				if (isServicePlaylistActive() == true)
				{
					Intent audioIntent = new Intent(AUDIO_STOP, null, getApplicationContext(), AudioService.class);
					startService(audioIntent);
				}
				break;
			}
			case R.id.download:
			{
				// Downloads without autoplay; when unbound, an AUDIOCACHE_DOWNLOAD intent carrying
				// the URI and AUTOPLAY false is sent instead.
				if (cacheService != null)
				{
					cacheService.download(getCurrentUri(), false, false);	
				}
				else
				{
					Intent cacheIntent = new Intent(AUDIOCACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra(FROM_URI, getCurrentUri());
					cacheIntent.putExtra(AUTOPLAY, false);
					startService(cacheIntent);
				}
				break;
			}
			case R.id.cancel_download:
			{
				// Cancel has no intent fallback, so it does nothing while the cache service is
				// unbound.
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentUri());	
				}
				break;
			}
			case R.id.goto_current_track:
			{
				// The playlist's current index is the track the service is on when the playlist
				// instance is shared with the service.
				if (playlist != null)
				{
					// loadTrack() sets trackIndex to the service's current track.
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1)
					{
						loadTrack(currentTrack);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.rewind:
			{
				// Rewind acts on the service's current track. It seeks to 0 and stores 0 as that
				// item's cached position, but moves the screen's seek bar only if that track is
				// the one displayed.
				if (isServicePlaylistActive() == true)
				{
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
						{
							// SAVE THE SEEK POSITION FOR THIS FILE
							cacheService.putInt(audioItem.uri, 0);
						}	
					}
					if (getSeekBar() != null && isCurrentTrackActive() == true)
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			}
			case R.id.delete:
			{
				// Deletes directly when bound, otherwise through an AUDIOCACHE_DELETE intent
				// carrying the URI.
				if (cacheService != null)
				{
					cacheService.deleteCachedFile(getCurrentUri());	
				}
				else
				{
					Intent cacheIntent = new Intent(AUDIOCACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra(FROM_URI, getCurrentUri());
					startService(cacheIntent);
				}
				break;
			}
			default:
			{
				return super.onOptionsItemSelected(item);
			}
		}
		//
		return true;
	}

	/* CONTEXT MENU */

	private static void addContextItem(ContextMenu menu, int id, int stringId)
	{
		// Adds an item only if the id is not already in the menu, so an entry the base class
		// already added is not duplicated.
		if (menu.findItem(id) == null)
		{
			menu.add(Menu.NONE, id, 0, stringId);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// The base class fills the menu first; this screen then adds numeric ids 11 to 19, which
		// onContextItemSelected handles.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null)
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			// Without both a bound cache service and a playlist, the menu holds only the header
			// title.
			if (cacheService != null && playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				// Downloadable tracks not yet cached get download, cancel and stream choices;
				// every other track gets play, pause and stop in the else branch.
				if (item != null && item.isDownloadable() == true &&
					cacheService.isDownloaded(getCurrentUri()) == false)
				{
					if (downloadsEnabled && canDownload(getCurrentUri()))
					{
						addContextItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addContextItem(menu, 12, R.string.audio_context_menu_download);
					}
					if (isDownloading(getCurrentUri()))
					{
						addContextItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
	
					// "STREAM" IS OFFERED ONLY WHILE THE TRACK IS NOT STREAMING, DOWNLOADING, DOWNLOADED, PLAYING OR PAUSED
					String uri = getCurrentUri();
					boolean isStreamable = true;
	
					CacheState cacheItemState;
					// The state is fetched once inside the condition and compared against the five
					// states that rule out a fresh stream.
					if (cacheService != null && ((cacheItemState = cacheService.getItemInfo(uri)) == CacheState.STREAMING ||
					cacheItemState == CacheState.DOWNLOADING || cacheItemState == CacheState.DOWNLOADED ||
					cacheItemState == CacheState.PLAYING || cacheItemState == CacheState.PAUSED))
					{
						isStreamable = false;
					}
	
					// ALLOW TO STREAM
					if (isStreamable)
					{
						addContextItem(menu, 14, R.string.audio_context_menu_stream);
					}

					// PAUSE
					if (isCurrentTrackActive() == true && audioService.isPlaying())
					{
						addContextItem(menu, 16, R.string.audio_context_menu_pause);
					}
					// STOP
					if (isCurrentTrackActive() == true && (audioService.isPlaying() || audioService.isPaused()))
					{
						addContextItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else
				{
					if (audioService != null)
					{
						// PLAY
						if ((isCurrentTrackActive() == false || audioService.isPlaying() == false))
						{
							addContextItem(menu, 15, R.string.audio_context_menu_play);
						}
						// PAUSE
						if (isCurrentTrackActive() == true && audioService.isPlaying())
						{
							addContextItem(menu, 16, R.string.audio_context_menu_pause);
						}
						// STOP
						if (isCurrentTrackActive() == true && (audioService.isPlaying() || audioService.isPaused()))
						{
							addContextItem(menu, 17, R.string.audio_context_menu_stop);
						}
					}
					else
					{
						// PLAY
						if ((isCurrentTrackActive() == false || audioService.isPlaying() == false))
						{
							addContextItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
				}
				// Rewind is offered whenever the bar is past zero, whether that position is live
				// or restored from the cache.
				if (seekBar != null && seekBar.getProgress() > 0)
				{
					// REWIND
					addContextItem(menu, 18, R.string.audio_context_menu_rewind);
				}
	
				if (cacheService.isDownloaded(getCurrentUri()))
				{
					// DELETE FROM CACHE AND FILESYSTEM
					addContextItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// DOWNLOAD AND PLAY
			case 11:
			{
				// SEND A MESSAGE TO THE SERVICE TO DOWNLOAD THE FILE
				if (cacheService != null)
				{
					// Unlike Download (12), this passes true for the last argument, and an intent
					// sent instead carries AUTOPLAY true; the cache receiver starts playback when
					// a downloaded broadcast carries AUTOPLAY true.
					cacheService.download(getCurrentUri(), false, true);	
				}
				else
				{
					Intent cacheIntent = new Intent(AUDIOCACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra(FROM_URI, getCurrentUri());
					cacheIntent.putExtra(AUTOPLAY, true);
					startService(cacheIntent);
				}
				String title = getString(R.string.Podcast29315_activity_title);
				break;
			}
			// DOWNLOAD AUDIO FILE
			case 12:
			{
				// SEND A MESSAGE TO THE SERVICE TO DOWNLOAD THE FILE
				if (cacheService != null)
				{
					cacheService.download(getCurrentUri(), false, false);	
				}
				else
				{
					Intent cacheIntent = new Intent(AUDIOCACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra(FROM_URI, getCurrentUri());
					cacheIntent.putExtra(AUTOPLAY, false);
					startService(cacheIntent);
				}
				break;
			}
			case 13:
			{
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentUri());
				}
				break;
			}
			// STREAM - ALWAYS
			case 14:
			{
				// Streams regardless of the preferred play mode, unlike item 15 and the play
				// button, which use playMode.
				playTrack(PlayerType.STREAM);
				String title = getString(R.string.Podcast29315_activity_title);
				break;
			}
			// PLAY BY SETTINGS MODE
			case 15:
			{
				playTrack(playMode);
				String title = getString(R.string.Podcast29315_activity_title);
				break;
			}
			// PAUSE
			case 16:
			{
				// Pauses only the displayed track; pausePlayback repeats the same check.
				if (isCurrentTrackActive() == true)
				{
					pausePlayback();
				}
				break;
			}
			// STOP
			case 17:
			{
				// SHUT THE SERVICE DOWN
				if (isServicePlaylistActive() == true)
				{
					Intent audioIntent = new Intent(AUDIO_STOP, null, getApplicationContext(), AudioService.class);
					startService(audioIntent);
				}
				break;
			}
			case 18:
			{
				// Same steps as the action bar Rewind: seek the service to 0, cache 0 for its
				// current item, and reset the bar only for the displayed track.
				if (isServicePlaylistActive() == true)
				{
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
						{
							// SAVE THE SEEK POSITION FOR THIS FILE
							cacheService.putInt(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive() == true)
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			}
			// DELETE FROM CACHE INDEX AND FILESYSTEM
			case 19:
			{
				if (cacheService != null)
				{
					cacheService.deleteCachedFile(getCurrentUri());	
				}
				else
				{
					Intent cacheIntent = new Intent(AUDIOCACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra(FROM_URI, getCurrentUri());
					startService(cacheIntent);
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	// USER INTERFACE

	private SeekBar getSeekBar()
	{
		// Lazily looks the bar up again after onStop has cleared the field.
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private boolean isServicePlaylistActive()
	{
		// True when the service holds this screen's playlist, whichever track it is on.
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isCurrentTrackActive()
	{
		// Stricter than isServicePlaylistActive: the service must also be on the displayed track.
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) && 
				audioService.currentIndex == trackIndex);
	}
	
	private boolean canDownload(String uri)
	{
		// False when the cache is unbound. Otherwise, states not listed below allow a download;
		// for example a STREAMING or PAUSED track can still be downloaded, while a QUEUED one
		// cannot.
		boolean canDownload = false;
		if (cacheService != null)
		{
			CacheState status = cacheService.getItemInfo(uri);
			// NOT IN PROGRESS? THEN WE CAN DOWNLOAD IT
			if (status != CacheState.QUEUED &&
				status != CacheState.DOWNLOADING &&
				status != CacheState.DOWNLOADED &&
				status != CacheState.PLAYING)
			{
				canDownload = true;
			}
		}
		return canDownload;
	}

	private boolean isDownloading(String uri)
	{
		// False when the cache is unbound; QUEUED and DOWNLOADING both count as downloading.
		boolean isDownloading = false;
		if (cacheService != null)
		{
			CacheState status = cacheService.getItemInfo(uri);
			// QUEUED OR IN PROGRESS
			if (status == CacheState.QUEUED ||
				status == CacheState.DOWNLOADING)
			{
				isDownloading = true;
			}
		}
		return isDownloading;
	}

	private void pausePlayback()
	{
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.currentIndex == trackIndex)
		{
			if (cacheService != null)
			{
				// The cache entry is marked PAUSED before the pause intent is sent, so status
				// lookups report PAUSED even before the service's state broadcast arrives.
				cacheService.putItem(getCurrentUri(), CacheState.PAUSED);
			}
			Intent audioIntent;
			audioIntent = new Intent(AUDIO_PAUSE, null, getApplicationContext(), AudioService.class);
			startService(audioIntent);
		}
	}
	
	private int getSeekPosition()
	{
		// Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
		int seekPosition = 0;
		if (getSeekBar() != null)
		{
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	/**
	 * Sends a play request for the displayed track. Local files and assets always play; remote,
	 * downloadable, non-live items play from the cache if downloaded, stream in STREAM mode, or
	 * are downloaded with autoplay. A remote item that is live or not downloadable matches none of
	 * the branches, so nothing is sent for it.
	 */
	private void playTrack(PlayerType playerType)
	{
		if (playlist != null)
		{
			// THE TRACK INDEX MUST BE VALID FOR THE PLAYLIST
			if (playlist.isValidIndex(trackIndex) == false)
			{
				return;
			}
			// TELL OUR SERVICE TO LOAD THE PLAYLIST AND TREAT IT AS OURS
			if (audioService != null)
			{
				// The service's playlist is set before the intent is sent, because the TRACK_INDEX
				// extra indexes this playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlaylistActive(true);
			}
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				if (audioItem.isLocalFile())
				{
					Intent audioIntent;
					audioIntent = new Intent(AUDIO_PLAY, null, getApplicationContext(), AudioService.class);
					audioIntent.putExtra(TRACK_INDEX, trackIndex);
					audioIntent.putExtra(PLAYER_TYPE, 2);
					// REFRESH SEEK BAR POSITION IN CACHE
					int seekPosition = getSeekPosition();
					audioIntent.putExtra(SEEK_TO, seekPosition);
					if (cacheService != null)
					{
						cacheService.putInt(audioItem.uri, seekPosition);
					}
					setStatusText(CacheState.PLAYING);
					// START THE SERVICE AND BIND TO IT
					startPlaybackService(audioIntent);
				}
				else if (audioItem.isAsset())
				{
					Intent audioIntent;
					audioIntent = new Intent(AUDIO_PLAY, null, getApplicationContext(), AudioService.class);
					audioIntent.putExtra(TRACK_INDEX, trackIndex);
					audioIntent.putExtra(PLAYER_TYPE, 2);
					// REFRESH SEEK BAR POSITION IN CACHE
					int seekPosition = getSeekPosition();
					audioIntent.putExtra(SEEK_TO, seekPosition);
					if (cacheService != null)
					{
						cacheService.putInt(audioItem.uri, seekPosition);
					}
					setStatusText(CacheState.PLAYING);
					// START THE SERVICE AND BIND TO IT
					startPlaybackService(audioIntent);
				}
				// REMOTE FILE: PLAY FROM THE CACHE, STREAM OR DOWNLOAD
				else if (audioItem.trackType.isLiveStream() == false && audioItem.isDownloadable() == true)
				{
					// IS THE CACHE AVAILABLE?
					if (cacheService != null)
					{
						// IF THE TRACK IS ALREADY DOWNLOADED, PLAY THE CACHED FILE
						if (cacheService.isDownloaded(audioItem.uri))
						{
							Intent audioIntent;
							audioIntent = new Intent(AUDIO_PLAY, null, getApplicationContext(), AudioService.class);
							audioIntent.putExtra(TRACK_INDEX, trackIndex);
							audioIntent.putExtra(PLAYER_TYPE, 2);
							// REFRESH SEEK BAR POSITION IN CACHE
							int seekPosition = getSeekPosition();
							audioIntent.putExtra(SEEK_TO, seekPosition);
							cacheService.putInt(audioItem.uri, seekPosition);
							// The label reads STREAMING if the service is already streaming this
							// same URI, since that playback is not restarted from the cached file
							// yet.
							if (audioService != null && audioService.getCurrentItem() != null &&
								isCurrentUri(audioService.getCurrentItem().uri) == true &&
								audioService.isStreaming())
							{
								setStatusText(CacheState.STREAMING);
							}
							else
							{
								setStatusText(CacheState.PLAYING);
							}
							// START THE SERVICE AND BIND TO IT
							startPlaybackService(audioIntent);
						}
						// STREAM MODE -- STREAM IT
						else if (playerType == PlayerType.STREAM)
						{
							// BUILD THE AUDIO INTENT
							Intent audioIntent;
							audioIntent = new Intent(AUDIO_PLAY, null, getApplicationContext(), AudioService.class);
							audioIntent.putExtra(TRACK_INDEX, trackIndex);
							audioIntent.putExtra(PLAYER_TYPE, 2);
							int seekPosition = getSeekPosition();
							audioIntent.putExtra(SEEK_TO, seekPosition);
							cacheService.putInt(audioItem.uri, seekPosition);
							// Conversely, if the service is already playing this URI from the
							// cache, the label stays PLAYING even in stream mode.
							if (audioService != null && audioService.getCurrentItem() != null &&
								isCurrentUri(audioService.getCurrentItem().uri) == true &&
								audioService.isPlayingFromCache())
							{
								setStatusText(CacheState.PLAYING);
							}
							else
							{
								setStatusText(CacheState.STREAMING);
							}
							// START THE SERVICE AND BIND TO IT
							startPlaybackService(audioIntent);	
						}
						// OTHERWISE DOWNLOAD IF ALLOWED
						else if (canDownload(audioItem.uri))
						{
							String uriString = audioItem.uri;
							if (uriString != null && uriString.length() > 0)
							{
								if (CachePrefs.isStorageAvailable())
								{
									// CACHE THE SEEKBAR POSITION IN THE CACHE LISTING FOR THIS FILE
									cacheService.putInt(audioItem.uri, getSeekPosition());
									// SEND A MESSAGE TO THE SERVICE TO DOWNLOAD THE FILE. false means the
									// cache service did not accept the download.
									if (!cacheService.download(uriString, false, true))
									{
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								}
								else
								{
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else
					{
						// Remote files cannot be played without the cache service, so the user is
						// told rather than streaming directly.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}	
		}
	}

	private String getCurrentUri()
	{
		// Returns "" when there is no playlist; the receivers skip empty URIs, so no broadcast
		// matches then.
		return (playlist != null ? playlist.getItem(trackIndex).uri : "");
	}

	private boolean isCurrentUri(String uri)
	{
		// Null or empty URIs never count as current, even when getCurrentUri is also empty.
		return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
	}

	private void setStatusText(CacheState state)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			// STOPPED and READY clear the label; every other state shows its own label text.
			if (state == CacheState.STOPPED || state == CacheState.READY)
			{				
				statusText.setText("");	
			}
			else
			{
				statusText.setText(state.getLabel(this));
			}
		}
	}

	private void showStatusMessage(String msg)
	{
		// Shows free text, such as download progress or error messages, in the same view
		// setStatusText uses, so whichever is called last wins.
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(msg);
		}
	}
	
	// TRACK LOADING

	private void loadTrack(int index)
	{
		String title = new String();
		String description = new String();
		String dateStr = new String();
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				trackIndex = index;
				title = item.title;
				description = item.description;
				dateStr = item.date;
				if (dateStr != null && dateStr.length() > 0)
				{	
					// Unparseable dates are shown as the raw string; parsed ones become a span
					// relative to now with minute resolution and abbreviated units and months.
					Date pubDate = DateParser.parse(dateStr);
					Date today = new Date();
					if (pubDate != null)
					{
						dateStr = DateUtils.getRelativeTimeSpanString(pubDate.getTime(),
																	  today.getTime(),
																	  DateUtils.MINUTE_IN_MILLIS,
																	  DateUtils.FORMAT_ABBREV_RELATIVE |
																	  DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
				}	
				// SET THE TITLE TEXT
				TextView titleTextView = (TextView)findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					titleTextView.setText(title);
				}
				// DISPLAY THE TRACK TEXT AT THE TOP SHOWING THE CURRENT X OF Y
				TextView trackTextView = (TextView)findViewById(R.id.track_text);
				String trackCountStr;
				if (trackIndex != -1 && playlist != null)
				{
					// Example: trackIndex 0 in a 12-item playlist gives the x_of_y string with 1
					// and 12.
					trackCountStr = this.getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackTextView != null)
					{
						trackTextView.setText(trackCountStr);
						trackTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// REMOVE THE TRACK TEXT WHEN THERE IS NO PLAYLIST TO DISPLAY
					if (trackTextView != null)
					{
						trackTextView.setVisibility(View.GONE);
					}
				}
				// UPDATE THE DATE TEXT
				TextView dateTextView = (TextView)findViewById(R.id.date_text);
				// The date view is removed from the layout when the item has no date text at all.
				if (dateStr == null || dateStr.length() == 0)
				{
					// REMOVE THE DATE WHEN THERE IS NO DATE
					if (dateTextView != null)
					{
						dateTextView.setVisibility(View.GONE);
					}
				}
				else
				{
					// DISPLAY THE RELATIVE DATE
					if (dateTextView != null)
					{
						dateTextView.setText(dateStr);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}
				TextView showNotesText = (TextView)findViewById(R.id.description_text);
				if (showNotesText != null)
				{
					// A null description shows the no_description string instead of an empty area.
					if (description != null)
					{
						showNotesText.setText(description);
					}
					else
					{
						showNotesText.setText(getString(R.string.no_description));
					}
				}
				// THE "ARTIST" LINES ARE SHOWN ONLY IF AN ARTIST IS SET
				TextView artistHeaderText = (TextView)findViewById(R.id.artist_heading);
				View artistDivider = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				if ("".length() > 0)
				{
					if (artistHeaderText != null)
					{
						artistHeaderText.setVisibility(View.VISIBLE);
					}
					if (artistDivider != null)
					{
						artistDivider.setVisibility(View.VISIBLE);
	
					}
					if (artistText != null)
					{
						artistText.setText("");
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeaderText != null)
					{
						artistHeaderText.setVisibility(View.GONE);
					}
					if (artistDivider != null)
					{
						artistDivider.setVisibility(View.GONE);
	
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				// STATUS TEXT
				refreshStatus(item.uri);
				// PROGRESS
				refreshProgress(item.uri);
				// EPISODE TIME
				if (item.duration > 0)
				{
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null)
					{
						seekBar.setMax(item.duration * 1000);
					}
				}
				// SHOULD WE SHOW THE ACTION BAR ITEM TO JUMP TO THE CURRENT TRACK
				updateGotoVisibility();
				// DOWNLOAD BUTTONS
				updateDownloadMenuItems();
				// SYNC WITH THE CURRENT PLAYBACK STATE OF THE SERVICE
				if (audioService != null)
				{
					// UPDATE PLAY BUTTON / PAUSE BUTTON
					updatePlayPauseButtons(audioService.isPlaying());
					//
					PlaybackState state = audioService.getPlaybackState();
					// Mirrors the handling in AudioServiceReceiver, so a freshly loaded track
					// shows the same play, pause, stop or buffering state that a broadcast would
					// give.
					if (state == PlaybackState.Playing)
					{
						refreshPlaybackUi();
						stopBlinking();
						setStatusText(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
					}
					else if (state == PlaybackState.Paused)
					{
						// PAUSED STATE IS BLINKING
						startBlinking();
						setStatusText(CacheState.PAUSED);
					}
					else if (state == PlaybackState.Stopped)
					{
						resetSeekBar();
						stopBlinking();
						// CHECK CACHE STATUS
						setStatusText(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
					}
					else if (state == PlaybackState.Preparing)
					{
						stopBlinking();
						// BUFFERING MESSAGE
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isDownloadable() == true &&
								(cacheService == null || cacheService.isDownloaded(audioItem.uri) == false))
							{
								// The buffering note shows only for downloadable items not yet
								// downloaded, or when no cache service is bound.
								showStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				String title2 = getString(R.string.Podcast29315_activity_title);
				String podcastTitle = "Podcast (" + ResourceHelper.getActivityName(this, activityKey) + ")";	
			}
		}
	}
	
	// ACTION BAR

	private void updateGotoVisibility()
	{
		// Shows the goto item only while the service holds this playlist and sits on a different,
		// valid track. The menu is invalidated only on an actual change, because invalidation
		// triggers onPrepareOptionsMenu, which sets the same item again.
		if (gotoTrackItem != null)
		{
			// CACHE VISIBILITY FOR MANAGING INVALIDATION
			boolean isVisibleAlready = gotoTrackItem.isVisible();
			boolean shouldBeVisible;
			// ONLY IF OUR PLAYLIST IS LOADED ON THE SERVICE AND ANOTHER TRACK IS CURRENT
			if (audioService != null && trackIndex != -1 && this.isServicePlaylistActive() &&
				!(playlist != null && playlist.getCurrentIndex() == trackIndex))
			{
				shouldBeVisible = true;
			}
			else
			{
				shouldBeVisible = false;	
			}
			if (isVisibleAlready != shouldBeVisible)
			{
				gotoTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private void updateDownloadMenuItems()
	{
		// INVALIDATE THE MENU ONLY IF A VISIBILITY CHANGED
		boolean mustInvalidateMenu = false;
		// MENU VISIBILITY
		if (cacheService != null && playlist != null)
		{
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean trackMeetsDownloadRequirements = (item != null && item.isDownloadable() &&
													  cacheService.isDownloaded(uri) == false);
			// DOWNLOAD: show if the track is downloadable and not already downloading
			if (downloadItem != null)
			{
				boolean isVisibleAlready = downloadItem.isVisible();
				// SHOULD BE VISIBLE?
				boolean shouldBeVisible = false;
				if (trackMeetsDownloadRequirements && canDownload(uri))
				{
					shouldBeVisible = true;
				}
				if (isVisibleAlready != shouldBeVisible)
				{
					downloadItem.setVisible(shouldBeVisible);
					mustInvalidateMenu = true;	
				}
			}
	
			// CANCEL DOWNLOAD: show if currently downloading
			if (cancelDownloadItem != null)
			{
				boolean isVisibleAlready = cancelDownloadItem.isVisible();
				// SHOULD BE VISIBLE?
				boolean shouldBeVisible = false;
				// The cancel item here becomes visible only for the DOWNLOADING cache state.
				if (trackMeetsDownloadRequirements && cacheService != null && cacheService.getItemInfo(uri) == CacheState.DOWNLOADING)
				{
					shouldBeVisible = true;
				}
				if (isVisibleAlready != shouldBeVisible)
				{
					cancelDownloadItem.setVisible(shouldBeVisible);
					mustInvalidateMenu = true;	
				}
			}
	
			if (deleteItem != null)
			{
				boolean isVisibleAlready = deleteItem.isVisible();
				// SHOULD BE VISIBLE?
				boolean shouldBeVisible = false;
				if (item != null && item.isDownloadable() && cacheService.isDownloaded(getCurrentUri()) == true)
				{
					shouldBeVisible = true;
				}
				if (isVisibleAlready != shouldBeVisible)
				{
					deleteItem.setVisible(shouldBeVisible);
					mustInvalidateMenu = true;	
				}
			}
		}
		else
		{
			// Without the cache service or a playlist, only items that are still visible are
			// hidden, so an already hidden set causes no invalidation.
			if (downloadItem != null && downloadItem.isVisible() == true)
			{
				downloadItem.setVisible(false);
				mustInvalidateMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible() == true)
			{
				cancelDownloadItem.setVisible(false);
				mustInvalidateMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible() == true)
			{
				deleteItem.setVisible(false);
				mustInvalidateMenu = true;
			}
		}
		if (mustInvalidateMenu == true)
		{
			supportInvalidateOptionsMenu();
		}
	}
	
	/* AUDIO PLAYBACK AND CACHE STATUS INFORMATION */

	private CacheState resolveCacheState(String uri, CacheState defaultState)
	{
		// Falls back to defaultState when the cache is unbound or reports NONE. Example: playing a
		// stream with no cache entry gives NONE, so the label reads PLAYING.
		CacheState cacheState = (cacheService != null ? cacheService.getItemInfo(uri) : CacheState.NONE);
		return (cacheState != CacheState.NONE ? cacheState : defaultState);
	}

	private void refreshStatus(String uri)
	{
		if (cacheService != null)
		{
			setStatusText(cacheService.getItemInfo(uri));
		}
	}
	
	/**
	 * Only positive saved positions are applied; a 0 or missing position leaves the bar where it
	 * is.
	 */
	private void refreshProgress(String uri)
	{
		if (cacheService != null)
		{
			// RESTORE THE SEEK POSITION SAVED IN THE CACHE LISTING FOR THIS FILE
			int progress = cacheService.getInt(uri);
			if (progress > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.format(progress));
			}
		}
	}

	// RESET THE SEEKBAR
	private void resetSeekBar()
	{
		// Looks the bar up if needed and zeroes it; the time text is reset even when the layout
		// has no bar.
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);	
		}
		setCurrentTime("0:00");
	}

	// REFRESH ENTIRE SEEK BAR STATE
	private void refreshPlaybackUi()
	{
		// Always looks the bar up again rather than trusting the field, which onStop clears.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			// REFRESH ENTIRE SEEKBAR
			boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
			// Live values are used only when the service is prepared and on the displayed track.
			// Otherwise the position saved in the cache is shown, or zero when nothing is cached
			// or the cache is unbound.
			if (audioService.isPrepared() == true && isCurrentTrack)
			{
				seekBar.setMax(audioService.getDuration());
				int currentPosition = audioService.getPosition();
				if (currentPosition > 0)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0)
				{
					setTotalTime(TimeFormatter.format(duration));
				}
				else
				{
					setTotalTime("0:00");
				}
				// UPDATE POSITION IF PLAYING
				if (audioService.isPlaying())
				{
					// Starts the once-a-second update loop in progressUpdater, which reschedules
					// itself only while playing.
					seekBar.postDelayed(progressUpdater, 1000);	
				}
			}
			else
			{
				// CHECK THE CACHE AND GET ANY VALID SEEK POSITION
				AudioItem audioItem = (playlist != null ? playlist.getItem(trackIndex) : null);
				if (cacheService != null && audioItem != null)
				{
					int currentSeekPosition = cacheService.getInt(audioItem.uri);
					if (currentSeekPosition > 0)
					{
						seekBar.setProgress(currentSeekPosition);
						setCurrentTime(TimeFormatter.format(currentSeekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);	
				}
			}
			// Installs a new listener on every refresh, replacing the previous one on the same
			// bar.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Programmatic setProgress calls report fromUser false and are ignored, so
					// only a user drag seeks or saves a position.
					if (fromUser && audioService != null)
					{
						// UPDATE THE SERVICE IF THE PLAYLIST IS OURS
						if (((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
							 audioService.currentIndex == trackIndex))
						{
							// The service is moved only when it is on the displayed track;
							// otherwise the drag only changes the stored position for this track.
							audioService.seekTo(progress);
						}
						//
						setCurrentTime(TimeFormatter.format(progress));
						// CACHE THE SEEKBAR POSITION IN THE CACHE LISTING FOR THIS FILE
						if (cacheService != null)
						{
							// The dragged position is cached even when nothing plays, so the next
							// playTrack() reads it back through getSeekPosition() as SEEK_TO.
							cacheService.putInt(getCurrentUri(), progress);	
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			// The pause button shows only if the service is playing the displayed track, not
			// merely playing something.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}
	
	private void updatePlayPauseButtons(boolean playing)
	{
		// PLAYING?
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			// The whole buttons container acts as a toggle: tapping it pauses during playback and
			// plays otherwise.
			buttonsView.setOnClickListener((playing ? pauseListener : playListener));
		}
		// HIDE THE PLAY BUTTON DURING PLAYBACK
		if (playButton != null)
		{
			// Exactly one of the play and pause buttons is visible at a time.
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		// SHOW THE PAUSE BUTTON DURING PLAYBACK
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	

	// DURING PLAYBACK UPDATE ONCE PER SECOND, SCHEDULE SELF WHILE PLAYING
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			// GO AWAY IF THEY LOST THE SEEKBAR OBJECT OR THE SERVICE RECORD
			if (seekBar == null || audioService == null)
			{
				return;
			}
			// PLAYING OR PAUSED
			if (audioService.isPlaying() || audioService.isPaused())
			{
				// RECORD BELONGS TO THIS EPISODE
				boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
				// While another track plays, the bar is left alone, but the loop keeps running so
				// it catches up if the service returns to this track.
				if (isCurrentTrack)
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition > 0)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				// IF PLAYING, AUTO-REPEAT EVERY SECOND
				if (audioService.isPlaying())
				{
					// A paused service updates once and stops; the next Playing state broadcast
					// restarts the loop through refreshPlaybackUi.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void setTotalTime(String time)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(time);
		}
	}

	private void setCurrentTime(String time)
	{
		// Looked up lazily and cached, so the blinker and stopBlinking act on the same view once
		// it exists.
		if (currentTimeText == null)
		{
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(time);
		}
	}

	/* --- BROADCASTS AND RECEIVERS-------------------------------------------------------------------------------------*/

	// AUDIO SERVICE BROADCASTS
	private static final String STATE_CHANGED_BROADCAST = "com.evvono.quran.Pashto.translation.broadcast.STATE_CHANGED";
	private static final String TEXT_CHANGED_BROADCAST = "com.evvono.quran.Pashto.translation.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String POSITION_CHANGED_BROADCAST = "com.evvono.quran.Pashto.translation.broadcast.POSITION_CHANGED";
	private static final String TRACK_CHANGED_BROADCAST = "com.evvono.quran.Pashto.translation.broadcast.TRACK_CHANGED";
	private static final String AUDIO_ERROR_BROADCAST = "com.evvono.quran.Pashto.translation.broadcast.ERROR";
	// AUDIO SERVICE ACTIONS
	private static final String AUDIO_START = "com.evvono.quran.Pashto.translation.audio.action.START";
	/**
	 * Play, stop and pause are sent with startService; start is used only for binding.
	 */
	private static final String AUDIO_PLAY = "com.evvono.quran.Pashto.translation.audio.action.PLAY";
	private static final String AUDIO_STOP = "com.evvono.quran.Pashto.translation.audio.action.STOP";
	private static final String AUDIO_PAUSE = "com.evvono.quran.Pashto.translation.audio.action.PAUSE"; 
	
	// ****** AUDIO CACHE ACTIONS AND BROADCASTS ******

	private static final String AUDIOCACHE_START = "com.evvono.quran.Pashto.translation.AudioCache.action.START";
	private static final String AUDIOCACHE_LOADED_BROADCAST = "com.evvono.quran.Pashto.translation.AudioCache.broadcast.LOADED";
	/**
	 * Save, download and delete are the intent fallbacks used while the cache service is not
	 * bound.
	 */
	private static final String AUDIOCACHE_SAVE = "com.evvono.quran.Pashto.translation.AudioCache.action.SAVE_CACHE";
	private static final String AUDIOCACHE_DOWNLOAD = "com.evvono.quran.Pashto.translation.AudioCache.action.DOWNLOAD";
	private static final String AUDIOCACHE_ALREADY_IN_CACHE_BROADCAST = "com.evvono.quran.Pashto.translation.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String AUDIOCACHE_DOWNLOADED_BROADCAST = "com.evvono.quran.Pashto.translation.AudioCache.broadcast.DOWNLOADED";
	private static final String AUDIOCACHE_DOWNLOADING_BROADCAST = "com.evvono.quran.Pashto.translation.AudioCache.broadcast.DOWNLOADING";
	private static final String AUDIOCACHE_STATUS_BROADCAST = "com.evvono.quran.Pashto.translation.AudioCache.broadcast.STATUS_CHANGE";
	private static final String AUDIOCACHE_CANCELLED_BROADCAST = "com.evvono.quran.Pashto.translation.AudioCache.broadcast.CANCELLED";
	private static final String AUDIOCACHE_DELETE = "com.evvono.quran.Pashto.translation.AudioCache.action.DELETE";
	private static final String AUDIOCACHE_DELETED_BROADCAST = "com.evvono.quran.Pashto.translation.AudioCache.broadcast.DELETED";
	private static final String AUDIOCACHE_ERROR_BROADCAST = "com.evvono.quran.Pashto.translation.AudioCache.broadcast.ERROR";

	// ****** FILEDOWNLOADER SERVICE BROADCASTS ******
	private static final String DOWNLOADER_PROGRESS_BROADCAST = "com.evvono.quran.Pashto.translation.FileDownloader.broadcast.PROGRESS";
	private static final String DOWNLOADER_CANCELLED_BROADCAST = "com.evvono.quran.Pashto.translation.FileDownloader.broadcast.CANCELLED";
	private static final String DOWNLOADER_ERROR_BROADCAST = "com.evvono.quran.Pashto.translation.FileDownloader.broadcast.ERROR";
	private static final String DOWNLOADER_DOWNLOADED_BROADCAST = "com.evvono.quran.Pashto.translation.FileDownloader.broadcast.DOWNLOADED";
	
	// EXTRA INTENT KEYS
	private static final String PLAYER_TYPE = "com.evvono.quran.Pashto.translation.extra.PLAYER_TYPE";
	private static final String FILENAME = "com.evvono.quran.Pashto.translation.extra.FILENAME";

	// PLAYBACK CONTROL
	private static final String TRACK_INDEX = "com.evvono.quran.Pashto.translation.extra.TRACK_INDEX";
	/**
	 * SEEK_TO goes out with play intents; SEEK_POSITION is read from position broadcasts.
	 */
	private static final String SEEK_TO = "com.evvono.quran.Pashto.translation.extra.SEEK_TO";
	private static final String SEEK_POSITION = "com.evvono.quran.Pashto.translation.extra.SEEK_POSITION";

	// DOWNLOAD AND CACHE ARGUMENTS
	private static final String FROM_URI = "com.evvono.quran.Pashto.translation.extra.FROM_URI";
	/**
	 * Sent with download intents and read back from downloaded broadcasts to decide whether
	 * playback starts.
	 */
	private static final String AUTOPLAY = "com.evvono.quran.Pashto.translation.extra.AUTOPLAY";
	private static final String ERROR_MESSAGE = "com.evvono.quran.Pashto.translation.extra.ERROR_MESSAGE";
	private static final String PROGRESS_BYTES = "com.evvono.quran.Pashto.translation.extra.PROGRESS_BYTES";
	private static final String TOTAL_BYTES = "com.evvono.quran.Pashto.translation.extra.TOTAL_BYTES";

	// ****** AUDIO CACHE SERVICE RECEIVER ******
	private AudioCacheServiceReceiver cacheReceiver;
	// ****** DOWNLOADER SERVICE RECEIVER ******
	private FileDownloaderReceiver downloaderReceiver;
	// ****** AUDIO SERVICE RECEIVER ******
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Receives playback state, position, track and error broadcasts from the audio service while
	 * the screen is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// *** AUDIO -----------------------------------------------------------------------------------
			// PLAYBACK STATE CHANGED
			if (STATE_CHANGED_BROADCAST.equals(action))
			{
				String playerStatus = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.STATE");
				// GET THE PLAYER TYPE
				int playerType = intent.getIntExtra(PLAYER_TYPE, 0);
				AudioItem item = intent.getParcelableExtra("com.evvono.quran.Pashto.translation.extra.CURRENT_ITEM");
				// --- PLAYER TYPE 2 AND THE CURRENT ITEM IS THE TRACK SHOWN HERE ---
				if (playerType == 2 && playlist != null && item != null &&
					playlist.getCurrentIndex() == trackIndex && item.matches(playlist.getCurrentItem()))
				{
					// Enum.valueOf throws for a null or unknown name, so the STATE extra must hold
					// the exact name of a PlaybackState constant.
					PlaybackState state = PlaybackState.valueOf(playerStatus);
					updatePlayPauseButtons(state == PlaybackState.Playing);
					if (state == PlaybackState.Playing)
					{
						refreshPlaybackUi();
						stopBlinking();
						setStatusText(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
					}
					else if (state == PlaybackState.Paused)
					{
						// PAUSED STATE IS BLINKING
						startBlinking();
						setStatusText(CacheState.PAUSED);
					}
					else if (state == PlaybackState.Stopped)
					{
						resetSeekBar();
						stopBlinking();
						// CHECK CACHE STATUS
						setStatusText(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
					}
					else if (state == PlaybackState.Preparing)
					{
						stopBlinking();
						// BUFFERING MESSAGE
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isDownloadable() == true &&
								(cacheService == null || cacheService.isDownloaded(audioItem.uri) == false))
							{
								showStatusMessage(getString(R.string.buffering));
							}
						}
					}
					// Only a Playing state updates the goto item here; the other states leave it
					// as it is.
					if (PlaybackState.valueOf(playerStatus) == PlaybackState.Playing)
					{
						updateGotoVisibility();	
					}
				}
				// --- DEFAULT BEHAVIOR IS TO DISABLE PLAYER CONTROLS AND RESET ---
				else
				{
					// A broadcast for another track or player resets the bar and shows the play
					// button, since the displayed track is not the one playing.
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			}
			// PLAYBACK POSITION CHANGED
			else if (POSITION_CHANGED_BROADCAST.equals(action))
			{
				String uri = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FILE");
				// Positions for other URIs are ignored, so a track playing elsewhere does not move
				// this bar.
				if (isCurrentUri(uri) == true)
				{
					int seekPosition = intent.getIntExtra(SEEK_POSITION, 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					if (cacheService != null)
					{
						// Every reported position is stored for the URI, which is what
						// refreshProgress and refreshPlaybackUi read back later.
						cacheService.putInt(uri, seekPosition);
					}
				}
			}
			// NOW PLAYING TEXT CHANGED
			else if (TEXT_CHANGED_BROADCAST.equals(action))
			{
			}
			// TRACK CHANGED BROADCAST
			else if (TRACK_CHANGED_BROADCAST.equals(action))
			{
				int index = intent.getIntExtra(TRACK_INDEX, -1);
				// DON'T RELOAD A TRACK WE ALREADY HAVE LOADED DUE TO EVENT LOOPING
				if (index != trackIndex)
				{
					loadTrack(index);
				}
			}
			else if (AUDIO_ERROR_BROADCAST.equals(action))
			{
				// Errors are shown only while bound to the service.
				if (audioService != null)
				{
					setStatusText(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Receives download, cache, delete, cancel, error and status broadcasts from the audio cache
	 * service while the screen is started.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// *** AUDIO CACHE ----------------------------------------------------------------------------
			if (AUDIOCACHE_LOADED_BROADCAST.equals(action))
			{
				String cacheFilename = intent.getStringExtra(FILENAME);
				// A cache file being loaded matters only when it is this screen's file, whose
				// entries decide the download items.
				if (cacheFilename != null && cacheFilename.equals("Podcast29315_cache.dat"))
				{
					updateDownloadMenuItems();
				}
			}
			// A DOWNLOAD IS IN PROGRESS
			else if (AUDIOCACHE_DOWNLOADING_BROADCAST.equals(action))
			{
				String fromUri = intent.getStringExtra(FROM_URI);
				// A download that has started only changes the menu, for the displayed track
				// alone.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					updateDownloadMenuItems();
				}
			}
			// EACH COMPLETED, CACHED DOWNLOAD
			else if (AUDIOCACHE_DOWNLOADED_BROADCAST.equals(action) ||
					 AUDIOCACHE_ALREADY_IN_CACHE_BROADCAST.equals(action))
			{
				String fromUri = intent.getStringExtra(FROM_URI);
				// Both a finished download and a file that was already cached are handled the same
				// way, for the displayed track only.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null)
					{
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
					// 
					boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
					// With AUTOPLAY, the finished file starts playing at once; without it, the
					// entry is marked DOWNLOADED.
					if (autoplay)
					{
						// BUILD THE AUDIO INTENT
						Intent audioIntent;
						audioIntent = new Intent(AUDIO_PLAY, null, getApplicationContext(), AudioService.class);
						// NOW STATUS INDICATES PLAYING
						setStatusText(CacheState.PLAYING);
						// MARK AS PLAYING IN THE CACHE
						if (cacheService != null && playlist != null)
						{
							// GET CURRENT POSITION IF SERVICE IS ACTIVE
							int position = (audioService != null ? audioService.getPosition() : -1);
							if (position != -1)
							{
								cacheService.putItemWithPosition(fromUri, position, CacheState.PLAYING);
							}
							else
							{
								cacheService.putItem(fromUri, CacheState.PLAYING);
							}
						}
						// As in playTrack, TRACK_INDEX must index this screen's playlist.
						if (audioService != null)
						{
							// As in playTrack, the playlist is set on the service before the
							// intent, so the TRACK_INDEX extra indexes this screen's playlist.
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setPlaylistActive(true);
						}
						audioIntent.putExtra(TRACK_INDEX, trackIndex);
						audioIntent.putExtra(PLAYER_TYPE, 2);
						// START THE SERVICE AND BIND TO IT
						startPlaybackService(audioIntent);
					}
					else
					{
						// NOW STATUS INDICATES DOWNLOADED
						setStatusText(CacheState.DOWNLOADED);
						// MARK AS DOWNLOADED IN THE CACHE
						if (cacheService != null && playlist != null)
						{
							// GET CURRENT POSITION IF SERVICE IS ACTIVE
							int position = (audioService != null ? audioService.getPosition() : -1);
							if (position != -1)
							{
								cacheService.putItemWithPosition(fromUri, position, CacheState.DOWNLOADED);
							}
							else
							{
								cacheService.putItem(fromUri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			// A DOWNLOADED FILE WAS DELETED FROM THE CACHE
			else if (AUDIOCACHE_DELETED_BROADCAST.equals(action))
			{
				String fromUri = intent.getStringExtra(FROM_URI);
				// A deletion of the displayed track's file shows a deleted note and a toast; the
				// note is replaced after 4500 ms by the state the track is then in.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					// SHOW THE DELETED STATUS BRIEFLY
					showStatusMessage(context.getString(R.string.status_deleted));
					// RESET THE STATUS BACK TO ITS LOGICAL STATE
					if (handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// The reset prefers the live service state (playing or paused),
								// then the cache's state for the URI, and also refreshes the
								// download items.
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										setStatusText(CacheState.PLAYING);
									}
									else if (audioService.isPaused())
									{
										setStatusText(CacheState.PAUSED);
									}
									else
									{
										if (cacheService != null)
										{
											setStatusText(cacheService.getItemInfo(getCurrentUri()));
										}
									}
								}
								else
								{
									if (cacheService != null)
									{
										setStatusText(cacheService.getItemInfo(getCurrentUri()));
									}
								}
								updateDownloadMenuItems();		
							}
						}, 4500);
					}
					Toast.makeText(Podcast29315_Episode.this,
								   context.getString(R.string.downloaded_file_deleted),
								   Toast.LENGTH_LONG).show();
				}
			}
			// A DOWNLOAD WAS CANCELLED
			else if (AUDIOCACHE_CANCELLED_BROADCAST.equals(action))
			{
				String fromUri = intent.getStringExtra(FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					// A cancelled download shows the CANCELLED label and brings the Download item
					// back through the menu update.
					setStatusText(CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			}
			// ERROR FOR A DOWNLOAD WAS RAISED
			else if (AUDIOCACHE_ERROR_BROADCAST.equals(action))
			{
				String fromUri = intent.getStringExtra(FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					String errorMsg = intent.getStringExtra(ERROR_MESSAGE);
					// A non-empty error message from the cache is shown in the error_message
					// string; otherwise the generic ERROR label is used.
					if (errorMsg != null && errorMsg.length() > 0)
					{
						showStatusMessage(context.getString(R.string.error_message, errorMsg));
					}
					else
					{
						setStatusText(CacheState.ERROR);
					}
					updateDownloadMenuItems();
				}
			}
			else if (AUDIOCACHE_STATUS_BROADCAST.equals(action))
			{
				String fileUri = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FILE");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri()))
				{
					String status = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.STATUS");
					if (status != null)
					{
						// Like PlaybackState above, the STATUS extra must be an exact CacheState
						// name, or valueOf throws.
						setStatusText(CacheState.valueOf(status));
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Receives progress, cancel and error broadcasts from the file downloader and mirrors them in
	 * the status text and the download progress bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public FileDownloaderReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// *** FILE DOWNLOADER ----------------------------------------------------------------------------
			if (DOWNLOADER_PROGRESS_BROADCAST.equals(action))
			{
				String fromUri = intent.getStringExtra(FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					long bytesWritten = intent.getLongExtra(PROGRESS_BYTES, 0);
					long bytesTotal = intent.getLongExtra(TOTAL_BYTES, 0);
					// With a known total, the status shows bytes written out of total and the
					// progress bar is filled; with no total only the running byte count is shown.
					if (bytesTotal > 0)
					{
						showStatusMessage(TimeFormatter.formatProgress(context, bytesWritten, bytesTotal,
												  context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both byte counts go through the same conversion so the bar's maximum and
						// progress use one scale.
						int progress = TimeFormatter.toProgressUnits(bytesWritten);
						int total = TimeFormatter.toProgressUnits(bytesTotal);
						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setMax(total);
							downloadProgress.setProgress(progress);
							// The bar hides itself once progress reaches the total.
							downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						showStatusMessage(TimeFormatter.formatBytes(context, bytesWritten,
												  context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenuItems();	
				}
			}
			// A DOWNLOAD WAS CANCELLED
			else if (DOWNLOADER_CANCELLED_BROADCAST.equals(action))
			{
				String fromUri = intent.getStringExtra(FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					// A cancel or error also hides the progress bar, which only a progress
					// broadcast makes visible again.
					setStatusText(CacheState.CANCELLED);
					// HIDE DOWNLOAD PROGRESS
					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null)
					{
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
				}
			}
			// A DOWNLOAD FAILED
			else if (DOWNLOADER_ERROR_BROADCAST.equals(action))
			{
				String fromUri = intent.getStringExtra(FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					String errorMsg = intent.getStringExtra(ERROR_MESSAGE);
					if (errorMsg != null && errorMsg.length() > 0)
					{
						showStatusMessage(context.getString(R.string.error_message, errorMsg));
					}
					else
					{
						setStatusText(CacheState.ERROR);
					}
					// HIDE DOWNLOAD PROGRESS
					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null)
					{
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
				}
			}
		}
	}

	/* PLAY AND PAUSE LISTENERS */

	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
		    // Uses the preferred play mode set in onStart, unlike the context menu's Stream item,
		    // which always streams.
		    playTrack(playMode);
			String title = getString(R.string.Podcast29315_activity_title);
		}
	}
	
	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
		    // Does nothing unless the displayed track is the service's current one.
		    pausePlayback();
		}
	}
	
	/* BLINKING AND PLAYBACK SERVICE UTILITY METHODS */

	private void startBlinking()
	{
		if (blinker != null)
		{
			// Started for the Paused state; stopped by any other state, by onStop and by a reset.
			blinker.start();	
		}
	}
	
	private void stopBlinking()
	{
		// Visibility is restored after stopping, so the text is not left hidden halfway through a
		// blink.
		if (blinker != null && currentTimeText != null)
		{
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void startPlaybackService(Intent intent)
	{
		// The service is started before binding so it keeps running after the screen unbinds in
		// onStop. If already bound, the UI is refreshed at once; otherwise onServiceConnected does
		// it.
		startService(intent);
		// IF NOT BOUND, REQUEST BIND
		if (audioBound == false)
		{
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			// UPDATE UI
			refreshPlaybackUi();
		}
	}
}
