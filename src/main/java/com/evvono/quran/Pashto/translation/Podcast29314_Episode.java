/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, rewind or delete it. The activity binds to an audio playback service and an audio
 * cache service in onStart and releases both in onStop. Three broadcast receivers, registered in
 * the same window, feed service state, playback position and download progress back into the
 * labels, seek bar, status text and menus. currentTrackIndex picks the shown item: showTrack sets
 * it, and comparing it with the service's current index decides whether live playback or the
 * cached position drives the seek bar. Playback starts through service intents that carry the
 * track index, player type 2 and a seek offset.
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

import com.evvono.quran.Pashto.translation.AudioService.PlaybackState;
import com.evvono.quran.Pashto.translation.CacheItem.CacheState;

import java.util.Date;

/**
 * Every playback request from this screen uses player type 2. A playlist held by the service is
 * adopted as this screen's own only when the service reports that type and this class owns the
 * playlist.
 */
public class Podcast29314_Episode extends AndromoActivity {
	/**
	 * Static, so all instances share one helper; here it is used only for the ad decision in
	 * isAdsEnabled.
	 */
	private static AndromoActivity.ActivityHelper andromoHelper = 
		new AndromoActivity.ActivityHelper();
	//allow download of files, set to false to disable all downloading
	private static boolean downloadsAllowed = true;
	
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean shareEnabled = true;
	
	/**
	 * Replaced in every onStart by the preference value. The play button and context "play" use
	 * it: STREAM plays an uncached remote item at once, while any other mode downloads it first
	 * (with autoplay) when canDownload allows.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	
	/**
	 * Created with the activity, so posted runnables run on the UI thread; used to restore the
	 * status label some time after a delete broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Only written when applyThemeColors receives a colour other than -1; that colour paints the
	 * music controls and the episode header.
	 */
	private int headerBackgroundColor;
	
	/**
	 * Tint for the play and pause icons and the colour of the time, status, track and date labels.
	 * applyThemeColor overwrites it from the theme or from its argument before use.
	 */
	private int toolbarColor = 0xdfffffff;
	
	/**
	 * Comes from Podcast29314_PlaylistManager or is adopted from the audio service. When both
	 * describe the same list, the service's instance replaces this one, so getCurrentIndex follows
	 * live playback.
	 */
	private Playlist playlist;
	/**
	 * Index of the episode on screen, -1 while none is shown. onSaveInstanceState stores it under
	 * "Track" so it survives recreation.
	 */
	private int currentTrackIndex = -1;
	/**
	 * These four menu items are cached in onCreateOptionsMenu and stay null until the menu exists,
	 * which is why every update method null-checks them.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgressBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsLayout;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set as soon as bindService is called and cleared in onStop; together with audioServiceBound
	 * it stops onStart from binding again while a connection is still pending.
	 */
	private boolean audioServiceBinding;
	private boolean audioServiceBound;	
	private AudioService audioService;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private boolean cacheServiceBinding;
	private boolean cacheServiceBound;	
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SeekBar seekBar;
	/**
	 * Both listeners are single instances, so updatePlayPauseButtons can swap buttonsLayout's
	 * click handler between them without allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();	
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Reconciles this screen's playlist with the service's on connect. An empty service playlist,
	 * or one that is idle on another list, is replaced by this one; an equal one is adopted so
	 * both share one current index. One preparing, playing or paused on another list is left
	 * alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder b = (ServiceBinder)service;
			// The binder holds a reference to the service; if get() returns null, the bound flag
			// stays false and nothing else happens.
			audioService = (AudioService)b.serviceRef.get();
			if (audioService != null) {
				audioServiceBound = true;					
				// Runs before the playlist is reconciled, so it reflects the service state as it
				// was when the connection came up.
				syncPlaybackUi();
				if (playlist != null) {
					Playlist p = audioService.getPlaylist();
					if (p == null || p.size() == 0) {
						audioService.setPlaylist(playlist);
						// The player type is set right after setPlaylist so the service marks the
						// new list as this screen's kind of playback.
						audioService.playerType = 2;
					} else if (playlist.isSamePlaylist(p)) {
						// Keeping the service's own instance means later index changes made by the
						// service are visible here without copying.
						playlist = p;
					} else {
						// Only a list that is not preparing, playing or paused is replaced, so
						// connecting never cuts off playback another screen started.
						if (p.state != PlaybackState.Preparing &&
							p.state != PlaybackState.Playing &&
							p.state != PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
					// Rebuilds the menu so the "go to current track" item reflects the playlist
					// just chosen.
					supportInvalidateOptionsMenu();
					// onStop stopped the blink, so a track that is still paused on the shown index
					// starts blinking again here, but only if the paused item matches the
					// service's current item.
					if (audioService != null &&
						playlist.getCurrentIndex() == currentTrackIndex) {
						if (audioService.playbackState == PlaybackState.Paused) {
							AudioItem i = playlist.getCurrentItem();
							if (i != null && i.matches(audioService.getCurrentItem())) {
								startBlinking();
							}
						}
					}
				} else {
					//no playlist set. See if the audio service is actually
					//playing something for this activity and if so point
					//the current playlist at it
					Playlist p = audioService.getPlaylist();
					// With no playlist of its own, the screen adopts the service's list only when
					// it is non-empty and of player type 2.
					if (p != null && p.size() > 0 && 
						audioService.getPlayerType() == 2) {
						String activityName = getClass().getName();
						// The owner check accepts either an exact class-name match or ownerName
						// appearing anywhere inside the class name.
						if (activityName.equals(p.ownerClassName) ||
								activityName.contains(p.ownerName))
						{
							playlist = p;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}										
			}
		}
		// Called when the service process goes away without an unbind; nulling the reference makes
		// every later service call fall through its null checks.
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
			audioService = null;
		}
	};	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder b = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)b.serviceRef.get();
			// Marked bound even when get() returned null; the later null check then skips all
			// cache work.
			cacheServiceBound = true;
			if (audioCacheService != null) {
				// The cache file must be selected before any lookup, because the status and
				// positions read next come from it; onStop saves to the same file name.
				audioCacheService.switchCacheFile("Podcast29314_cache.dat");
				if (playlist != null) {
					AudioItem i = playlist.getItem(currentTrackIndex);
					if (i != null) {
						updateStatusFromCache(i.uri);
						//update progress, but only if the audio service isn't currently playing this item
						boolean isCurrent = false;
						if (audioService != null) {
							isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
							            audioService.currentIndex == currentTrackIndex;
						}
						if (!isCurrent) {
							updateProgressFromCache(i.uri);	
						}						
					}
					// Download, cancel and delete visibility all depend on the cache state that
					// just became readable.
					updateDownloadMenuItems();
				}
			}
		}
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};
	
	/**
	 * Phase of the blink; each tick applies it and then flips it, so visibility alternates once
	 * per tick.
	 */
	private boolean blinkVisible;
	/**
	 * Toggles the current-time label on each tick. stopBlinking forces it visible, so it never
	 * stays hidden after blinking ends.
	 */
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * -1 means the key has not been looked up yet.
	 */
	int activityKey = -1;
	
	@Override
	protected boolean useToolbar() {
		return true;
	}
	
	@Override
	public String[] getActivityClasses() {
		// The class list comes from a string array resource rather than being built in code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Podcast29314_activity_title);
	}
	
	@Override
	protected String getActivityType() {
		return "Podcast Episode";
	}
	
	@Override
	protected boolean isAdsEnabled() {
		return andromoHelper.shouldShowAds(this, "none");
	}

	@Override
	protected void setContentLayout() {			
		setContentView(R.layout.audio_episode_main);		
	}
	
	/**
	 * Looks up the play, pause and button-row views and registers all three for the same context
	 * menu, so a long press on any of them opens the episode actions.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast29314_activity_title);
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {			
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null) {
			registerForContextMenu(buttonsLayout);
		}	
		
		// The key is looked up once per instance and later used in showTrack to look up the
		// activity name.
		if (activityKey == -1) {
			activityKey = ResourceHelper.getActivityKey(this, "com.evvono.quran.Pashto.translation.Podcast29314");
		}
		
		if (savedInstanceState != null) {
			// Restores only the index; because onCreate runs before onStart has loaded a playlist,
			// the index is normally displayed by onStart's showTrack call.
			currentTrackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrackIndex != -1) {
				showTrack(currentTrackIndex);
			}									
		}				
		// Falls back to the TRACK_INDEX extra when a playlist exists but no track has been chosen.
		if (playlist != null && currentTrackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast29314_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);									
			}			
		}				
		//display content ad		
		AdLoader.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		//make volume control bind to multimedia stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Passing -1 makes applyThemeColor take the tint from the toolbar theme.
		applyThemeColor(-1);
	}
	
	/**
	 * With themeColor -1, the colour is read from the toolbar_theme attribute; a resolved id of 0
	 * leaves toolbarColor unchanged. Any other value is used as given. The play and pause icons
	 * are then tinted with SRC_IN, which keeps each icon's shape (its alpha) and replaces its
	 * colours, and five labels take the same colour as text.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor == -1) {
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				themeColor = ThemeUtils.getBaseColor(ThemeUtils.getThemedValue(this, themeId));
				toolbarColor = themeColor;						
			}
		} else {
			toolbarColor = themeColor;
		}		
		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);						
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);						
		}
		TextView tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(toolbarColor);						
		}
		tv = (TextView)findViewById(R.id.status_text);
		if (tv != null) {
			tv.setTextColor(toolbarColor);						
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(toolbarColor);						
		}
		tv = (TextView)findViewById(R.id.track_text);
		if (tv != null) {
			tv.setTextColor(toolbarColor);						
		}
		tv = (TextView)findViewById(R.id.date_text);
		if (tv != null) {
			tv.setTextColor(toolbarColor);						
		}
	}
	
	@Override
	protected void applyThemeColors(int color, int themeColor) {
		// -1 means no header colour is supplied, so both backgrounds keep their layout colour; the
		// tint is still applied.
		if (color != -1) {
			headerBackgroundColor = color;
					
			//set the background color of the music controls
			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
			if (ll != null) {
	        	ll.setBackgroundColor(headerBackgroundColor);
	        }
			
			//set the background color of the header
			ll = (LinearLayout)findViewById(R.id.episode_header);
			if (ll != null) {
				ll.setBackgroundColor(headerBackgroundColor);
		    }
		}
		applyThemeColor(themeColor);
	}
	
	/**
	 * Loads the playlist and shows the track before binding, so the connection callbacks find a
	 * playlist to reconcile; then binds both services, registers the three receivers and syncs the
	 * playback UI.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast29314_PlaylistManager.getCurrentPlaylist();			
			playlist = Podcast29314_PlaylistManager.getCurrentPlaylist();
		}		
		if (playlist != null) {
			// A restored or earlier index takes priority over the launch intent's TRACK_INDEX; -1
			// from the intent leaves the screen empty.
			if (currentTrackIndex != -1) {
				showTrack(currentTrackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}
		// Read on each start, so a mode changed on the preferences screen applies when the user
		// comes back.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);				
    	// The START action carries player type 2 so the service knows which kind of playback
    	// binds; BIND_AUTO_CREATE creates the service if it is not running.
    	if (!audioServiceBound && !audioServiceBinding) {			
    		audioServiceBinding = true;
			Intent i = new Intent("com.evvono.quran.Pashto.translation.audio.action.START", null,
				getApplicationContext(), AudioService.class);
			i.putExtra("com.evvono.quran.Pashto.translation.extra.PLAYER_TYPE", 2);			
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
    	}
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent i = new Intent("com.evvono.quran.Pashto.translation.AudioCache.action.START", null,
			getApplicationContext(), AudioCacheService.class);
			bindService(i, cacheServiceConnection, Context.BIND_AUTO_CREATE);			
		}
		// Each receiver is registered only when its field is null; onStop unregisters and nulls
		// all three, so every start registers one fresh set.
		if (audioServiceReceiver == null) {			
			IntentFilter intentFilter = new IntentFilter("com.evvono.quran.Pashto.translation.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.evvono.quran.Pashto.translation.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.evvono.quran.Pashto.translation.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.evvono.quran.Pashto.translation.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.evvono.quran.Pashto.translation.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evvono.quran.Pashto.translation.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.evvono.quran.Pashto.translation.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.evvono.quran.Pashto.translation.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.evvono.quran.Pashto.translation.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evvono.quran.Pashto.translation.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.evvono.quran.Pashto.translation.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.evvono.quran.Pashto.translation.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.evvono.quran.Pashto.translation.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.evvono.quran.Pashto.translation.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.evvono.quran.Pashto.translation.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.evvono.quran.Pashto.translation.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.evvono.quran.Pashto.translation.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				registerReceiver(audioCacheServiceReceiver, intentFilter);
			}
		}
		// Without a bound audio service this only refreshes the seek bar reference; the connection
		// callback repeats it once the service is available.
		syncPlaybackUi();
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
	}
	
	/**
	 * setIntent replaces the stored intent, so later onStart calls read the new TRACK_INDEX rather
	 * than the launch one.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);		    		
    		// A newer playlist from the manager replaces the current one; when the manager has
    		// none, the old playlist is kept.
    		Playlist p = Podcast29314_PlaylistManager.getCurrentPlaylist();
			if (p != null) {
				playlist = p;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}
	
	@Override
	protected void onPause() {		
		super.onPause();
	}

	/**
	 * Persists cached positions and states, then tears down exactly what onStart set up, so each
	 * start and stop pair stays balanced.
	 */
	@Override
	protected void onStop() {		
		super.onStop();
		//save any updates to mem cache to the file system
		if (audioCacheService != null) {
			audioCacheService.saveCache("Podcast29314_cache.dat");
		}  else {
			//not bound to the cache service, so start it and ask it
			//to save the cache data
			Intent i = new Intent("com.evvono.quran.Pashto.translation.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);
			i.putExtra("com.evvono.quran.Pashto.translation.extra.FILENAME", "Podcast29314_cache.dat");
			startService(i);
		}
		// A pending bind is unbound as well, because bindService was already issued; clearing both
		// flags lets the next onStart bind again.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// The next onStart's binding starts the blink again if the track is still paused.
		stopBlinking();
		// The status label and seek bar references are dropped so later calls look them up again
		// instead of using stale views.
		statusText = null;
		seekBar = null;
	}
	
	@Override
	protected void onDestroy() {	
		super.onDestroy();
		
	}

	@Override
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		   super.onSaveInstanceState(savedInstanceState);
		   // Saved under the same "Track" key that onCreate reads back.
		   savedInstanceState.putInt("Track", currentTrackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();        
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);        
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
 
        if (shareEnabled) {
        	MenuItem share = menu.findItem(R.id.share);
        	if (share != null) {            
    	        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	        if (share != null) {
    	        	share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	        	share.setIcon(R.drawable.ic_share_black_24dp);
    	        }        	        	           
	        }
        } else {
        	menu.removeItem(R.id.share);
        }
        return super.createOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {		
		// "Go to current track" appears only when the service holds this playlist and is on a
		// valid index different from the one shown.
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(isCurrentPlaylist &&
					currentTrack != -1 && currentTrack != currentTrackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		
		// Download and cancel apply only to a remote item not yet in the cache, delete only to a
		// cached one. All three are hidden while downloads are off, the cache service is unbound
		// or there is no playlist.
		if (downloadsAllowed && audioCacheService != null && playlist != null) {
			// Example: a remote downloadable item that is not yet cached and is in state
			// DOWNLOADING shows cancel but not download; once cached, only delete shows.
			String currentFile = getCurrentFileUri();
			AudioItem item = playlist.getItem(currentTrackIndex);
			boolean trackMeetsDownloadRequirements = item != null && item.isDownloadable() &&
			                      !audioCacheService.isDownloaded(currentFile);
			if (downloadItem != null) {
				downloadItem.setVisible(trackMeetsDownloadRequirements && canDownload(currentFile));				
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(trackMeetsDownloadRequirements && isDownloading(currentFile));				
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUri()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
		Intent i;
		
		switch (item.getItemId()) {
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			// Builds "title (artist, album, date) uri", leaving out empty parts. Example: artist
			// "A", album empty, and a date that parses gives "Title (A, <formatted date>) uri". A
			// date that does not parse is dropped, so an item with only such a date yields "Title
			// () uri". With a playlist but no item, the body stays empty.
			case R.id.share:
				String textBody = "";
				String title = getTitle().toString();
				if (playlist != null) {					
					AudioItem currentItem = playlist.getItem(currentTrackIndex);
					if (currentItem != null) {
						String s = currentItem.title;
						String artist = currentItem.artist;
						String album = currentItem.album;
						String date = currentItem.date;
						
						boolean add_artist = artist != null && artist.length() > 0;
						boolean add_album = album != null && album.length() > 0;
						boolean add_date = date != null && date.length() > 0;						
						if (add_artist || add_album || add_date) {						
							s += " (";						
							if (add_artist) {
								s += artist;
								if (add_album) {
									s += ", " + album;
								}
								if (add_date) {									
									Date date_obj = DateParser.parse(date);
									if (date_obj != null) {										
										s += ", " + DateUtils.formatDateTime(
											this, date_obj.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | 
											DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (add_album) {
								s += album;
								if (add_date) {
									Date date_obj = DateParser.parse(date);
									if (date_obj != null) {
										s += ", " + DateUtils.formatDateTime(
											this, date_obj.getTime(),
												DateUtils.FORMAT_ABBREV_ALL | 
												DateUtils.FORMAT_SHOW_DATE);				
									}
								}
							} else if (add_date) {
								Date date_obj = DateParser.parse(date);
								if (date_obj != null) {
									s += DateUtils.formatDateTime(
										this, date_obj.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | 
											DateUtils.FORMAT_SHOW_DATE);
								}
							}
							s += ")";
						}
						s += " ";
						s += currentItem.uri;
						textBody = s;
					}
				} else {
					// Without a playlist, only the activity title is shared.
					textBody = title;
				}
				//start share intent
				i = new Intent(Intent.ACTION_SEND);
		        i.setType("text/plain");
		        // The body is placed into the listening_to format string before sending as plain
		        // text.
		        i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, textBody));
		        startActivity(i);
				return true;
			case R.id.stop:
				// STOP is sent only while the service is playing from this playlist, so another
				// screen's playback is not stopped.
				if (isServicePlaylistActive()) {
					i = new Intent("com.evvono.quran.Pashto.translation.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
					startService(i);
				}
                return true;
			case R.id.download:
				if (audioCacheService != null) {
					// Bound: call the cache service directly; otherwise start it with a DOWNLOAD
					// intent carrying the same uri and autoplay false.
					audioCacheService.download(getCurrentFileUri(), false, false);
				} else {
					i = new Intent("com.evvono.quran.Pashto.translation.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI", getCurrentFileUri());
					i.putExtra("com.evvono.quran.Pashto.translation.extra.AUTOPLAY", false);
					startService(i);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					// Cancelling needs a bound cache service; when unbound, nothing is sent.
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			case R.id.goto_current_track:
				//show the currently playing track, if possible
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						showTrack(currentTrack);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			// Seeks the service to 0 and stores 0 as the saved position, so reopening the episode
			// also starts at the beginning. The visible bar resets only when the shown track is
			// the one playing.
			case R.id.rewind:
				//restart from beginning of current track
				if (isServicePlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.putInt(audioItem.uri, 0);
						}
					}					
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}								
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					// Bound: delete directly; otherwise a DELETE intent starts the cache service
					// to do it.
					audioCacheService.deleteCachedFile(getCurrentFileUri());
				} else {
					i = new Intent("com.evvono.quran.Pashto.translation.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI", getCurrentFileUri());
					startService(i);
				}
				return true;
		 }
		 return super.onOptionsItemSelected(item);
	}

    /**
     * Adds an item only when its id is not already in the menu, so no entry appears twice.
     */
    private static void addContextMenuItem(ContextMenu menu, int id, int title_id) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, 0, title_id);
		}    	
    }
    
    /**
     * Apart from the header, items are added only when the cache service is bound and a playlist
     * exists. Remote items not yet cached get download, cancel and stream actions; other items get
     * play. Pause and stop appear only while the shown track is the active one. Rewind and delete
     * depend on seek progress and cache state.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {			
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
    	if (menu != null) {
    		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	if (audioCacheService != null && playlist != null) {
	    		AudioItem i = playlist.getItem(currentTrackIndex);
	    		if (i != null && i.isDownloadable() && 
	    			!audioCacheService.isDownloaded(getCurrentFileUri())) {
					// Both download actions (ids 11 and 12) need downloads enabled and a cache
					// state that canDownload accepts.
					if (downloadsAllowed &&
						canDownload(getCurrentFileUri())) {
						addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
	    			if (isDownloading(getCurrentFileUri())) {
	    				addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
	    			}
	    			//streaming is offered only while the file isn't already streaming, downloading, downloaded, playing or paused
	    			boolean isStreamable = false;
	    			String currentFile = getCurrentFileUri();
	    			if (audioCacheService != null) {					 
	    				CacheState state = audioCacheService.getItemInfo(currentFile);
	    				if (state != CacheState.STREAMING &&
	    					state != CacheState.DOWNLOADING &&
	    					state != CacheState.DOWNLOADED &&
	    					state != CacheState.PLAYING &&
	    					state != CacheState.PAUSED) {
	    					isStreamable = true;
	    				}					
	    			}
	    			if (isStreamable) {
	    				addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
	    			}
	    			// isCurrentTrackActive is checked first, which makes audioService
	    			// non-null before isPlaying is called.
	    			if (isCurrentTrackActive() && audioService.isPlaying()) {
	    				addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
	    			} 
	    			if (isCurrentTrackActive() && 
	      				(audioService.isPlaying() || audioService.isPaused())) {
	    				addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
	    			} 
	    		} else {
	    			//either it's not a remote item, or it's already cached
	    			if (audioService != null) {
		    			if (!isCurrentTrackActive() || !audioService.isPlaying()) {
		    				addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
		    			}
		    			if (isCurrentTrackActive() && audioService.isPlaying()) {
		    				addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
		    			} 
		    			if (isCurrentTrackActive() && 
		      				(audioService.isPlaying() || audioService.isPaused())) {
		    				addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
		    			}
	    			} else {
	    				// audioService is null here, so isCurrentTrackActive is false and
	    				// the || stops before audioService is touched; play is always offered.
	    				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
	        				addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
	        			}
	    			}
	    		}
	    		// Rewind is offered only after playback has moved, that is when the seek bar
	    		// progress is above 0.
	    		if (seekBar != null && seekBar.getProgress() > 0) {
	    			addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
	    		}
	    		// Here audioCacheService is known to be bound, because the enclosing branch
	    		// checked it.
	    		if (audioCacheService.isDownloaded(getCurrentFileUri())) {
	    			addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
	    		}
	    	}
    	}
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	Intent i;
    	
    	// The ids handled below are the same values that onCreateContextMenu adds.
    	switch (item.getItemId()) {
    		case 15:	//play	
    			// Uses the preferred mode, whereas id 14 forces STREAM whatever the preference.
    			playTrack(playbackMode);
    			getString(R.string.Podcast29314_activity_title);    			
    			return true;
    		case 11:	//download and play
    			if (audioCacheService != null) {
					// Autoplay true: when the cache service later broadcasts DOWNLOADED for this
					// uri, AudioCacheServiceReceiver starts playback.
					audioCacheService.download(getCurrentFileUri(), false, true);
				} else {
					i = new Intent("com.evvono.quran.Pashto.translation.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI", getCurrentFileUri());
					i.putExtra("com.evvono.quran.Pashto.translation.extra.AUTOPLAY", true);
					startService(i);
				}
    			getString(R.string.Podcast29314_activity_title);    			
    			return true;
    		case 12:	//download
    			if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUri(), false, false);
				} else {
					i = new Intent("com.evvono.quran.Pashto.translation.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI", getCurrentFileUri());
					i.putExtra("com.evvono.quran.Pashto.translation.extra.AUTOPLAY", false);
					startService(i);
				}
                return true;
    		case 13:	//cancel download
    			if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
    		case 14:	//stream
    			playTrack(PlayerType.STREAM);
    			getString(R.string.Podcast29314_activity_title);
    			return true;
    		case 16:	//pause
    			// Pausing is limited to the case where the service is on this playlist and on the
    			// shown index.
    			if (isCurrentTrackActive()) {
   					pauseCurrentTrack();
    			}
    			return true;
    		case 17:	//stop
    			//if an audio recording is currently playing, stop it
    			if (isServicePlaylistActive()) {
					i = new Intent("com.evvono.quran.Pashto.translation.audio.action.STOP", null,
						this.getApplicationContext(), AudioService.class);
					startService(i);
				}
    			return true;
    		case 18:	//rewind
    			//if an audio recording is currently playing, skip to the beginning of it
    			if (isServicePlaylistActive()) {					
					audioService.seekTo(0);					
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.putInt(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {										
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}					
    			}
    			return true;
    		case 19:	//delete
    			if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFileUri());
				} else {
					i = new Intent("com.evvono.quran.Pashto.translation.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI", getCurrentFileUri());
					startService(i);
				}
                return true;
    	}
    	return super.onContextItemSelected(item);
    }
	
	/**
	 * Looks up the seek bar lazily and keeps the reference until onStop or syncPlaybackUi replaces
	 * it.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * True only when the service holds a playlist equal to this one and its current index is the
	 * shown track.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null &&
			   playlist.isSamePlaylist(audioService.getPlaylist()) && 
			   audioService.currentIndex == currentTrackIndex;
	}
	
	/**
	 * Unlike isCurrentTrackActive, this ignores which track is playing; it only checks that the
	 * service holds this playlist.
	 */
	private boolean isServicePlaylistActive() {
		return audioService != null && playlist != null &&
			   playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * False when the cache service is unbound, or when the item is queued, downloading, downloaded
	 * or playing; any other state allows a new download.
	 */
	private boolean canDownload(String uri) {
		boolean result = false;
		if (audioCacheService != null) {
			CacheState state = audioCacheService.getItemInfo(uri);
			if (state != CacheState.QUEUED &&
				state != CacheState.DOWNLOADING &&
				state != CacheState.DOWNLOADED &&
				state != CacheState.PLAYING) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Counts both queued and actively downloading items, so cancel is offered before bytes arrive.
	 */
	private boolean isDownloading(String uri) {
		boolean result = false;
		if (audioCacheService != null) {
			CacheState state = audioCacheService.getItemInfo(uri);
			if (state == CacheState.QUEUED ||
				state == CacheState.DOWNLOADING) {
				result = true;
			}
		}
		return result;
	}
   
	/**
	 * Records PAUSED in the cache before sending PAUSE, so the stored state already matches when
	 * the broadcast arrives.
	 */
	private void pauseCurrentTrack() {
		if (isCurrentTrackActive()) {
			if (audioCacheService != null) {
				audioCacheService.putItem(getCurrentFileUri(), CacheState.PAUSED);
			}
			Intent j = new Intent("com.evvono.quran.Pashto.translation.audio.action.PAUSE", null,
				getApplicationContext(), AudioService.class);
			startService(j);
		}		
	}
	
	/**
	 * Returns 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		int position = 0;
		if (getSeekBar() != null) {
			position = seekBar.getProgress();
		}
		return position;
	}
	
	/**
	 * Three paths: local files and assets play directly; remote downloadable non-link items play
	 * from the cache when downloaded, stream when the mode is STREAM, or otherwise download with
	 * autoplay. Link items and items that are not downloadable start nothing. Does nothing unless
	 * the playlist exists and currentTrackIndex is valid.
	 */
	private void playTrack(PlayerType playerType) {
		if (playlist != null &&
			   playlist.isValidIndex(currentTrackIndex)) {
			// The service gets this playlist first, so the TRACK_INDEX in the PLAY intent refers
			// to an item in it.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlaylistActive(true);				
			}									
			AudioItem item = playlist.getItem(currentTrackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isAsset()) {
					//play the item directly
					Intent i = new Intent("com.evvono.quran.Pashto.translation.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
					i.putExtra("com.evvono.quran.Pashto.translation.extra.TRACK_INDEX", currentTrackIndex);
					i.putExtra("com.evvono.quran.Pashto.translation.extra.PLAYER_TYPE", 2);					
					// The seek bar position becomes the start offset and is stored under the item
					// uri. Example: a bar at 30000 sends SEEK_TO 30000 and saves 30000.
					int seekTo = getSeekPosition();
					i.putExtra("com.evvono.quran.Pashto.translation.extra.SEEK_TO", seekTo);
					if (audioCacheService != null) {
						audioCacheService.putInt(item.uri, seekTo);
					}
					
					setStatusState(CacheState.PLAYING);
					startPlaybackService(i);
				} else if (!item.isLink() && item.isDownloadable()) {
					//if you have setup audio cache service, use it
					if (audioCacheService != null) {
						if (audioCacheService.isDownloaded(item.uri)) {
							//play the cached file							
							Intent i = new Intent("com.evvono.quran.Pashto.translation.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
							i.putExtra("com.evvono.quran.Pashto.translation.extra.TRACK_INDEX", currentTrackIndex);
							i.putExtra("com.evvono.quran.Pashto.translation.extra.PLAYER_TYPE", 2);							
							int seekTo = getSeekPosition();
							i.putExtra("com.evvono.quran.Pashto.translation.extra.SEEK_TO", seekTo);
							audioCacheService.putInt(item.uri, seekTo);								
							// If the service is already streaming this same uri, the label stays
							// STREAMING even though a cached copy now exists.
							if (audioService != null && audioService.getCurrentItem() != null && isCurrentTrack(audioService.getCurrentItem().uri) &&
								audioService.isStreaming()) {
								setStatusState(CacheState.STREAMING);
							} else {
								setStatusState(CacheState.PLAYING);
							}
							startPlaybackService(i);							
						} else {
							if (playerType == PlayerType.STREAM) {
								//not in cache, stream it
								Intent i = new Intent("com.evvono.quran.Pashto.translation.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
								i.putExtra("com.evvono.quran.Pashto.translation.extra.TRACK_INDEX", currentTrackIndex);
								i.putExtra("com.evvono.quran.Pashto.translation.extra.PLAYER_TYPE", 2);								
								int seekTo = getSeekPosition();
								i.putExtra("com.evvono.quran.Pashto.translation.extra.SEEK_TO", seekTo);
								audioCacheService.putInt(item.uri, seekTo);
								// The mirror case: if the service is already playing this uri from
								// the cache, the label reads PLAYING rather than STREAMING.
								if (audioService != null && audioService.getCurrentItem() != null && isCurrentTrack(audioService.getCurrentItem().uri) &&
									audioService.isPlayingFromCache()) {
									setStatusState(CacheState.PLAYING);
								} else {
									setStatusState(CacheState.STREAMING);
								}
								startPlaybackService(i);								
							} else if (canDownload(item.uri)) {
								//download then play
								String fromUri = item.uri;
								if (fromUri != null && fromUri.length() > 0) {
									if (CachePrefs.isStorageAvailable()) {
										// The current seek position is saved under the uri before
										// the download begins.
										audioCacheService.putInt(item.uri, getSeekPosition());
										// A false return means the cache service refused to start
										// the download, which is reported with a toast.
										if (!audioCacheService.download(fromUri, false, true)) {
											Toast.makeText(this, 
												R.string.error_unable_to_start_download, 
												Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, 
												R.string.error_external_storage_not_available, 
												Toast.LENGTH_LONG).show();
									}
								}
							}							
						}
					} else {
						Toast.makeText(this, 
							R.string.error_unable_to_access_cache, 
							Toast.LENGTH_LONG).show();						
					}
				}
			}
		}		
	}
   
	/**
	 * An empty string when there is no playlist or no track shown. isCurrentTrack rejects empty
	 * uris, so nothing matches it.
	 */
	private String getCurrentFileUri() {
		AudioItem item = (playlist != null) ? playlist.getItem(currentTrackIndex) : null;
		return (item != null) ? item.uri : "";
	}
	
	/**
	 * STOPPED and READY clear the label; every other state shows its label text.
	 */
	private void setStatusState(CacheState state) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (state != CacheState.STOPPED &&
				state != CacheState.READY) {
				statusText.setText(state.getLabel(this));
			} else {
				statusText.setText("");
			}
		}
	}
	
	private void setStatusMessage(String s) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(s);
		}
	}
	
	/**
	 * A null or empty uri never matches, even when no track is shown.
	 */
	private boolean isCurrentTrack(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
	}

	/**
	 * Exactly one of play and pause is visible, and the whole button row triggers the same action
	 * as the visible button.
	 */
	private void updatePlayPauseButtons(boolean isAlreadyPlaying) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null) {
			if (isAlreadyPlaying) {
				buttonsLayout.setOnClickListener(pauseClickListener);
			} else {
				buttonsLayout.setOnClickListener(playClickListener);
			}
		}
		if (playButton != null) {
			playButton.setVisibility(isAlreadyPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {				
			pauseButton.setVisibility(isAlreadyPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Shows the item while the service plays this playlist at an index other than the one on
	 * screen; the menu is invalidated only when the visibility actually changes.
	 */
	private void updateGotoItem() {
		if (gotoCurrentTrackItem != null) {
			boolean isVisibleAlready = gotoCurrentTrackItem.isVisible();
			boolean shouldBeVisible = audioService != null && currentTrackIndex != -1 &&
				isServicePlaylistActive() &&
				(playlist == null || playlist.getCurrentIndex() != currentTrackIndex);
			if (isVisibleAlready != shouldBeVisible) {
				gotoCurrentTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Same visibility rules as onPrepareOptionsMenu, except that cancel here needs the DOWNLOADING
	 * state. Each item is changed only when its visibility differs, so frequent progress
	 * broadcasts do not rebuild the menu every time.
	 */
	private void updateDownloadMenuItems() {
		boolean mustInvalidateMenu = false;
		if (audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFileUri();
			AudioItem item = playlist.getItem(currentTrackIndex);
			boolean trackMeetsDownloadRequirements = item != null && item.isDownloadable() &&
			                      !audioCacheService.isDownloaded(currentFile);
			if (downloadItem != null) {
				boolean isVisibleAlready = downloadItem.isVisible();
				boolean shouldBeVisible = trackMeetsDownloadRequirements && canDownload(currentFile);
				if (isVisibleAlready != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);				
					mustInvalidateMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isVisibleAlready = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = audioCacheService != null && 
					trackMeetsDownloadRequirements &&
					audioCacheService.getItemInfo(currentFile) == CacheState.DOWNLOADING;								
				if (isVisibleAlready != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);				
					mustInvalidateMenu = true;
				}
			}
			if (deleteItem != null) {
				boolean isVisibleAlready = deleteItem.isVisible();
				boolean shouldBeVisible = audioCacheService.isDownloaded(getCurrentFileUri());
				if (isVisibleAlready != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					mustInvalidateMenu = true;
				}				
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				mustInvalidateMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				mustInvalidateMenu = true;				
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				mustInvalidateMenu = true;				
			}
		}
		// One invalidation covers all three items, and only when at least one changed.
		if (mustInvalidateMenu) {
			supportInvalidateOptionsMenu();
		}
	}	
	
	private void setTotalTimeText(String s) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(s);
		}
	}
	
    private void setCurrentTimeText(String s) {
    	if (currentTimeText == null) {
    		currentTimeText = (TextView) findViewById(R.id.time_current);
    	}
    	if (currentTimeText != null) {
    		currentTimeText.setText(s);
    	}
	}
    
	private void startBlinking() {
		//blink the current time while the track is paused
		if (blinkTimer != null) {
			blinkTimer.start();
		}		
	}
	
	/**
	 * Skipped when the time label was never looked up, since there is nothing to force visible
	 * then.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeText != null) {								
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}			
	}

	/**
	 * startService keeps playback running independently of this activity's binding. When not yet
	 * bound, the same intent also binds, and the connection callback syncs the UI; otherwise the
	 * UI is synced at once.
	 */
	private void startPlaybackService(Intent i) {
		startService(i);		
		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncPlaybackUi();
		}
	}
	
	/**
	 * Re-fetches the seek bar, then fills it from the service when the service is prepared on the
	 * shown track, or from the stored cache position otherwise. Example: duration 180000 and
	 * position 65000 give max 180000 and progress 65000, and a playing service also schedules
	 * progressUpdater one second later.
	 */
	private void syncPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);		
		if (seekBar != null && audioService != null) {
			boolean isCurrentPlaylist = playlist != null && 
				playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentTrack = isCurrentPlaylist &&
					audioService.currentIndex == currentTrackIndex;
			if (audioService.isPrepared() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getPosition();
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}					
				int songTime = audioService.getDuration();
				if (songTime > 0) {					
					setTotalTimeText(TimeFormatter.format(songTime));
				} else {
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}						
			} else {
				//nothing is playing or it's playing a different track.
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(currentTrackIndex);
				}
				if (audioCacheService != null && item != null) {
					int seekPosition = audioCacheService.getInt(item.uri);
					if (seekPosition > 0) {						
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));						
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}										
				} else {
					seekBar.setProgress(0);
				}
			}
			// A new listener is installed on each sync. Only user drags act: they seek the service
			// when this is the live track, and always update the label and stored position, so a
			// later playTrack starts from the dragged point.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean isCurrentPlaylist = playlist != null && 
							playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentTrack = isCurrentPlaylist &&
								audioService.currentIndex == currentTrackIndex;
						if (isCurrentTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));						
						if (audioCacheService != null) {
							audioCacheService.putInt(getCurrentFileUri(), progress);
						}
					}
				}
	
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
	
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			// The pause button shows only when the service is playing and the shown track is its
			// current one.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}
	   
	private final class PlayClickListener implements View.OnClickListener {		
		public void onClick(View v) {
			playTrack(playbackMode);
			// Play uses the preferred playback mode read in onStart.
			getString(R.string.Podcast29314_activity_title);				
		}
	}

	private final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {			
			pauseCurrentTrack();			
		}
		
	}

	/**
	 * An index with no item leaves everything unchanged, including currentTrackIndex. Otherwise
	 * the method fills the title, position, date and description labels, restores status and
	 * progress from the cache, updates menus, and mirrors the service's playback state.
	 */
	private void showTrack(int trackIndex) {
		
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				currentTrackIndex = trackIndex;
				String title = item.title;
				String description = item.description;
				String date = "";
				if (item.date != null && item.date.length() > 0) {
					Date pubDate = DateParser.parse(item.date);
					Date today = new Date();
					if (pubDate != null) {
						// A parsable date is shown relative to now with minute resolution; an
						// unparsable one is shown as the raw string.
						date = DateUtils.getRelativeTimeSpanString(
							pubDate.getTime(), 
							today.getTime(),
							DateUtils.MINUTE_IN_MILLIS, 
							DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					} else {
						date = item.date;
					}
				}
				TextView tv = (TextView) findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(title);
				}
				tv = (TextView) findViewById(R.id.track_text);
				if (tv != null) {
					String trackCountStr = null;
					if (currentTrackIndex != -1 && playlist != null) {
						 // The position is one-based. Example: index 2 in a 10-item playlist
						 // passes 3 and 10 to x_of_y.
						 trackCountStr = getString(R.string.x_of_y, (currentTrackIndex+1), playlist.size());
					}
					if (trackCountStr != null) {
						tv.setText(trackCountStr);
						tv.setVisibility(View.VISIBLE);
					} else {
						tv.setVisibility(View.GONE);
					}
				}
				tv = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (tv != null) {
						tv.setText(date);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null) {						
						tv.setVisibility(View.GONE);
					}
				}
				tv = (TextView) findViewById(R.id.description_text);
				if (tv != null) {
					if (description != null) {
						tv.setText(description);
					} else {
						tv.setText(getString(R.string.no_description));
					}
				}				
				tv = (TextView)findViewById(R.id.artist_heading);
				View artistDivider = findViewById(R.id.artist_line);
				TextView artistView = (TextView)findViewById(R.id.artist_text);
				//update the artist name, if available
				String artistName = "";
				if (artistName.length() > 0) {
					if (tv != null) {
						tv.setVisibility(View.VISIBLE);
					}							
					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(artistName);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}							
					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				// Status and stored position come from the cache first; a playing service
				// overrides them further down.
				updateStatusFromCache(item.uri);
				updateProgressFromCache(item.uri);
				// The item duration is in seconds and the bar in milliseconds. Example: 240 gives
				// a maximum of 240000. A duration of 0 or less leaves both the total label and the
				// maximum as they were.
				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						//the duration is in seconds, the seek bar uses milliseconds
						seekBar.setMax(item.duration * 1000);
					}
				}
				updateGotoItem();
				updateDownloadMenuItems();
				//show play or pause buttons depending on whether the service is playing
				if (audioService != null) {										
					updatePlayPauseButtons(audioService.isPlaying());
					PlaybackState state = audioService.getPlaybackState();
					if (state == PlaybackState.Playing) {
						//activate seek bar to player time
						syncPlaybackUi();
						//turn off blinking when the song is playing					
						stopBlinking();
						setStatusState(resolveCacheState(getCurrentFileUri(), CacheState.PLAYING));
					} else if (state == PlaybackState.Paused) {
						startBlinking();
						setStatusState(CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetSeekBar();
						stopBlinking();						
						setStatusState(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(currentTrackIndex);
							if (currentItem != null && currentItem.isDownloadable() &&
								(audioCacheService == null ||
								 !audioCacheService.isDownloaded(currentItem.uri))) {
								// The buffering message appears only for a downloadable item that
								// is not in the cache (or when the cache service is unbound),
								// because a cached file does not buffer.
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				getString(R.string.Podcast29314_activity_title);
				new StringBuilder("Podcast (").append(ResourceHelper.getActivityName(this, activityKey)).append(")");
			}
		}
	}
	
	/**
	 * The cache state wins unless it is NONE or the cache service is unbound, in which case
	 * defaultState is used. Example: a downloaded item reported while playing shows DOWNLOADED,
	 * not PLAYING.
	 */
	private CacheState resolveCacheState(String uri, CacheState defaultState) {
		CacheState cacheState;
		if (audioCacheService != null) {
			cacheState = audioCacheService.getItemInfo(uri);
		} else {
			//fall back to a reasonable default
			cacheState = CacheState.NONE;
		}
		return (cacheState == CacheState.NONE) ? defaultState : cacheState;
	}
	
	private void updateStatusFromCache(String uri) {
		if (audioCacheService != null) {
			setStatusState(audioCacheService.getItemInfo(uri));
		}
	}	
	
	/**
	 * A stored position of 0 or less leaves the seek bar and time label unchanged.
	 */
	private void updateProgressFromCache(String uri) {
		if (audioCacheService != null) {
			int seekPosition = audioCacheService.getInt(uri);
			if (seekPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(seekPosition);								
				setCurrentTimeText(TimeFormatter.format(seekPosition));
			}									
		}		
	}
	
	/**
	 * Resets the time label to 0:00 even when no seek bar is found.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);					
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Applies service broadcasts to the screen. State changes count only for player type 2 when
	 * the playlist's current index is the shown track and the broadcast item matches it; any other
	 * state change resets the controls to stopped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {			
			String action = intent.getAction();
			if ("com.evvono.quran.Pashto.translation.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.STATE");
				int playerType = intent.getIntExtra("com.evvono.quran.Pashto.translation.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.evvono.quran.Pashto.translation.extra.CURRENT_ITEM");
				if (playerType == 2 && 
					playlist != null &&
					currentItem != null &&
					playlist.getCurrentIndex() == currentTrackIndex &&
					currentItem.matches(playlist.getCurrentItem()))
				{
					// stateName must be the name of a PlaybackState constant, because valueOf
					// throws for anything else, null included.
					PlaybackState state = PlaybackState.valueOf(stateName);
					updatePlayPauseButtons(state == PlaybackState.Playing);
					if (state == PlaybackState.Playing) {	
						//activate seek bar to player time
						syncPlaybackUi();
						//turn off blinking when the song is playing					
						stopBlinking();
						setStatusState(resolveCacheState(getCurrentFileUri(), CacheState.PLAYING));
					} else if (state == PlaybackState.Paused) {
						startBlinking();
						setStatusState(CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetSeekBar();
						stopBlinking();						
						setStatusState(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem i = playlist.getItem(currentTrackIndex);
							if (i != null && i.isDownloadable() &&
								(audioCacheService == null ||
								 !audioCacheService.isDownloaded(i.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}		
					// Only the Playing state updates the go-to item, since it shows up once the
					// service moves to a track different from the one displayed.
					if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					// Reached for other player types or other tracks, so this screen shows its
					// track as not playing.
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			} else if ("com.evvono.quran.Pashto.translation.broadcast.POSITION_CHANGED".equals(action)) {
				String uri = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FILE");
				// Positions for other files are ignored; the shown track's position is both
				// displayed and saved so it survives leaving the screen.
				if (isCurrentTrack(uri)) {
					int seekPosition = intent.getIntExtra("com.evvono.quran.Pashto.translation.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);								
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}									
					if (audioCacheService != null) {
						audioCacheService.putInt(uri, seekPosition);
					}
				}
			} else if ("com.evvono.quran.Pashto.translation.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				//ignored on this screen
			} else if ("com.evvono.quran.Pashto.translation.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra("com.evvono.quran.Pashto.translation.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only when it differs from the one shown,
				// which avoids redrawing the same episode.
				if (trackIndex != currentTrackIndex) {
					showTrack(trackIndex);
				}
			} else if ("com.evvono.quran.Pashto.translation.broadcast.ERROR".equals(action)) {
				// Only reported while bound, so errors from a service this screen is not using are
				// ignored.
				if (audioService != null) {
					setStatusState(CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * Handles cache service broadcasts; every event except LOADED is ignored unless its uri
	 * matches the shown item.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {			
			String action = intent.getAction();
			if ("com.evvono.quran.Pashto.translation.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FILENAME");
				// LOADED is handled only for this screen's cache file, since it is the one
				// switchCacheFile selected.
				if (filename != null && filename.equals("Podcast29314_cache.dat")) {
					updateDownloadMenuItems();
				}
			} else if ("com.evvono.quran.Pashto.translation.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && 
					fromUri.equals(getCurrentFileUri())) {					
					updateDownloadMenuItems();
				}				
			} else if ("com.evvono.quran.Pashto.translation.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					   "com.evvono.quran.Pashto.translation.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI");				
				if (fromUri != null && fromUri.length() > 0 && 
					fromUri.equals(getCurrentFileUri())) {
					downloadProgressBar = (downloadProgressBar != null) ? downloadProgressBar : 
						(ProgressBar) findViewById(R.id.download_progress);
					if (downloadProgressBar != null) {
						downloadProgressBar.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
					// With autoplay, the state is stored as PLAYING and PLAY is sent; without it,
					// the state is stored as DOWNLOADED.
					boolean autoplay = intent.getBooleanExtra("com.evvono.quran.Pashto.translation.extra.AUTOPLAY", false);
					if (autoplay) {
						Intent i = new Intent("com.evvono.quran.Pashto.translation.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						setStatusState(CacheState.PLAYING);
						if (audioCacheService != null && playlist != null) {
							// -1 marks an unbound audio service, in which case the state is stored
							// without a position.
							int seekPosition = (audioService != null) ? audioService.getPosition() : -1;
							if (seekPosition != -1) {
								audioCacheService.putItemWithPosition(fromUri, seekPosition, CacheState.PLAYING);
							} else {
								audioCacheService.putItem(fromUri, CacheState.PLAYING);
							}
						}
						// As in playTrack, TRACK_INDEX must index this screen's playlist.
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setPlaylistActive(true);
						}
						i.putExtra("com.evvono.quran.Pashto.translation.extra.TRACK_INDEX", currentTrackIndex);
						i.putExtra("com.evvono.quran.Pashto.translation.extra.PLAYER_TYPE", 2);
						// No SEEK_TO is put in this intent, unlike the ones playTrack sends.
						startPlaybackService(i);
					} else {
						setStatusState(CacheState.DOWNLOADED);
						if (audioCacheService != null && playlist != null) {
							int seekPosition = (audioService != null) ? audioService.getPosition() : -1;
							if (seekPosition != -1) {
								audioCacheService.putItemWithPosition(fromUri, seekPosition, CacheState.DOWNLOADED);
							} else {
								audioCacheService.putItem(fromUri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.evvono.quran.Pashto.translation.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI");				
				if (fromUri != null && fromUri.length() > 0 && 
					fromUri.equals(getCurrentFileUri())) {
					// The deleted message stays for 4500 ms; the delayed task then restores the
					// label from the service state, or from the cache when nothing is playing, and
					// updates the menus.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
				        handler.postDelayed(new Runnable() {
				        	public void run() {
				        		if (audioService != null) {
				        			if (audioService.isPlaying()) {
				        				setStatusState(CacheState.PLAYING);	
				        			} else if (audioService.isPaused()) {
					        			setStatusState(CacheState.PAUSED);
				        			} else {
				        				if (audioCacheService != null) {
				        					setStatusState(audioCacheService.getItemInfo(
				        						getCurrentFileUri()));
				        				}
				        			}
				        		} else {
				        			if (audioCacheService != null) {
			        					setStatusState(audioCacheService.getItemInfo(
			        						getCurrentFileUri()));
			        				}
				        		}				        		
								updateDownloadMenuItems();
				        	}
				        }, 4500);
					}
					// The toast is shown at once, while the status label returns to normal only
					// after the delay.
					Toast.makeText(Podcast29314_Episode.this, 
							context.getString(R.string.downloaded_file_deleted), 
							Toast.LENGTH_LONG).show();			
				}				
		    } else if ("com.evvono.quran.Pashto.translation.AudioCache.broadcast.CANCELLED".equals(action)) {
		    	String fromUri = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI");				
				if (fromUri != null && fromUri.length() > 0 && 
					fromUri.equals(getCurrentFileUri())) {
					setStatusState(CacheState.CANCELLED);
					updateDownloadMenuItems();
				}				
		    } else if ("com.evvono.quran.Pashto.translation.AudioCache.broadcast.ERROR".equals(action)) {
		    	String fromUri = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI");
		    	if (fromUri != null && fromUri.length() > 0 && 
					fromUri.equals(getCurrentFileUri())) {
		    		String errorMessage = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.ERROR_MESSAGE");
		    		if (errorMessage != null && errorMessage.length() > 0) {
		    			// A non-empty error text from the broadcast is shown through
		    			// error_message; otherwise the generic ERROR label is used.
		    			setStatusMessage(context.getString(R.string.error_message, errorMessage));
		    		} else {
		    			setStatusState(CacheState.ERROR);
		    		}
		    		updateDownloadMenuItems();
		    	}
		    } else if ("com.evvono.quran.Pashto.translation.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
		    	String fileUri = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FILE");
		    	if (fileUri != null && fileUri.length() > 0 && 
		    		fileUri.equals(getCurrentFileUri())) {
		    		String statusDescription = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.STATUS");
		    		if (statusDescription != null) {
		    			// The STATUS extra must name a CacheState constant, because valueOf throws
		    			// otherwise.
		    			setStatusState(CacheState.valueOf(statusDescription));
		    			updateDownloadMenuItems();
		    		}
		    	}
		    }
		}
	}			

	/**
	 * Refreshes the bar from the service and reschedules itself every 1000 ms while playing. A
	 * paused service gets one refresh without rescheduling, so the loop ends on pause or stop, and
	 * also when onStop nulls the seek bar or the service reference.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isCurrentPlaylist = playlist != null && 
						playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isCurrentPlaylist &&
							audioService.currentIndex == currentTrackIndex;
					if (isCurrentTrack) {									
						int seekPosition = audioService.getPosition();
						if (seekPosition > 0) {
							seekBar.setProgress(seekPosition);
							setCurrentTimeText(TimeFormatter.format(seekPosition));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}									
				}
			}
		}
	};
	
	/**
	 * Shows raw download progress for the shown item. PROGRESS updates the message and the
	 * progress bar, while CANCELLED and ERROR hide the bar; each then refreshes the menus.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {			
			String action = intent.getAction();			
			if ("com.evvono.quran.Pashto.translation.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && 
					fromUri.equals(getCurrentFileUri())) {					
					long progressBytes = intent.getLongExtra("com.evvono.quran.Pashto.translation.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.evvono.quran.Pashto.translation.extra.TOTAL_BYTES", 0);					
					// An unknown total (0 or less) gets a byte count alone, without a fraction or
					// a bar.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatProgress(
							context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						
						// Both values are converted to the same progress units, so the bar's
						// maximum and progress stay on one scale.
						int progressSize = TimeFormatter.toProgressUnits(progressBytes);
						int totalSize = TimeFormatter.toProgressUnits(totalBytes);
						
						downloadProgressBar = (downloadProgressBar != null) ? downloadProgressBar :
							(ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgressBar != null) {
							downloadProgressBar.setMax(totalSize);
							downloadProgressBar.setProgress(progressSize);
							// The bar stays visible until progress reaches the total, then hides
							// itself.
							downloadProgressBar.setVisibility((progressSize < totalSize) ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatBytes(
							context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenuItems();
				}
			} else if ("com.evvono.quran.Pashto.translation.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI");
		    	if (fromUri != null && fromUri.length() > 0 && 
		    		fromUri.equals(getCurrentFileUri())) {
		    		setStatusState(CacheState.CANCELLED);
		    		
		    		//hide the progress bar
					downloadProgressBar = (downloadProgressBar != null) ? downloadProgressBar :
						(ProgressBar) findViewById(R.id.download_progress);
					if (downloadProgressBar != null) {
						downloadProgressBar.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
		    	}
		    } else if ("com.evvono.quran.Pashto.translation.FileDownloader.broadcast.ERROR".equals(action)) {
		    	String fromUri = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI");
		    	if (fromUri != null && fromUri.length() > 0 && 
		    		fromUri.equals(getCurrentFileUri())) {
		    		String errorMessage = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.ERROR_MESSAGE");
		    		if (errorMessage != null && errorMessage.length() > 0) {
		    			// As with the cache error, a non-empty message is preferred over the
		    			// generic ERROR label.
		    			setStatusMessage(context.getString(R.string.error_message, errorMessage));
		    		} else {
		    			setStatusState(CacheState.ERROR);
		    		}
		    		
		    		//hide the progress bar
					downloadProgressBar = (downloadProgressBar != null) ? downloadProgressBar :
						(ProgressBar) findViewById(R.id.download_progress);
					if (downloadProgressBar != null) {
						downloadProgressBar.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
		    	}
		    }
		}
	}
}
