/*
 * Shows a podcast's tracks in a RecyclerView, plays them through a bound AudioService and
 * downloads them through a bound AudioCacheService. The playlist is either built inline from four
 * resource arrays or, when expandable, loaded, expanded and saved by Podcast29314_PlaylistManager,
 * which answers through broadcasts and hands playlists over in a static holder. onStart binds both
 * services and registers four broadcast receivers, and onStop saves, cancels the sync task,
 * unbinds and unregisters, so service references and receivers are live only between those two
 * calls. List clicks, context menu groups, option items and the control buttons each become an
 * intent to one of the services, while PlaylistSyncTask keeps each item's cache state in line with
 * the player and the files on disk. Track info is fetched by an async task behind a progress
 * dialog and then shown in a second dialog whose fields survive recreation through the saved-state
 * bundle.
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

/**
 * PlaylistAdapter calls back into onItemClick and onCreateContextMenu, and the inflated player
 * controls call onClick, so the three interfaces are the only routes from the UI into the playback
 * and download logic.
 */
public class Podcast29314 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog calls; removeDialog with
	 * one of them drops the cached dialog, so the next showDialog builds it again.
	 */
	private static final int DIALOG_ID_TRACK_INFO = 2;
	private static final int DIALOG_ID_GET_TRACK_INFO = 3;

	/**
	 * The group id of a context menu item names the action and its item id carries the list
	 * position; the first three groups are also passed as the request code to requestPermissions,
	 * which is why onRequestPermissionsResult switches on them.
	 */
	private static final int GROUP_ID_SET_RINGTONE = 1;
	private static final int GROUP_ID_SET_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ID_SET_ALARM_SOUND = 3;
	private static final int GROUP_ID_SHARE = 4;
	private static final int GROUP_ID_TRACK_INFO = 6;
	private static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_ID_DOWNLOAD = 12;
	private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_ID_STREAM = 14;
	private static final int GROUP_ID_PLAY = 15;
	private static final int GROUP_ID_PAUSE = 16;
	private static final int GROUP_ID_STOP = 17;
	private static final int GROUP_ID_REWIND = 18;
	private static final int GROUP_ID_DELETE = 19;

	/**
	 * Keys for the onSaveInstanceState bundle. KEY_GETTING_TRACK_INFO stores the item whose track
	 * info was being fetched; onCreate reads its presence as a lookup still in progress.
	 */
	private static final String KEY_TRACK_INFO_VISIBLE = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * Package-private so that other classes in the package can use the same bundle keys.
	 */
	static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	static final String KEY_TRACK_INFO_DESC = "TrackInfoDescription";
	static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	static final String KEY_STATUS_TEXT = "StatusText";

	/**
	 * Static, so the value is shared by every instance; onCreateContextMenu offers the download
	 * entries only while it is true.
	 */
	private static boolean downloadsAllowed = true;
	/**
	 * One helper shared by all instances; isAdsEnabled asks it whether ads are shown.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	/**
	 * The binding flag is set when bindService is called and the bound flag when
	 * onServiceConnected runs; onStop unbinds if either is set and clears both, so each bind is
	 * matched by exactly one unbind.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Playlist playlist;
	private CacheStore cacheStore;
	/**
	 * The item whose track info is being fetched; set before showDialog and cleared when the fetch
	 * finishes, fails or is cancelled, and also on destroy.
	 */
	AudioItem pendingItem;
	private PlaylistSyncTask playlistSyncTask;
	/**
	 * The running track info task; cancelled on destroy or when the progress dialog is cancelled.
	 */
	Cancelable currentTask;
	/**
	 * Uri of the last live stream whose info lookup came back empty; volatile so a write from
	 * another thread is seen here without locking.
	 */
	volatile String lastFailedStreamUrl;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * When true, refreshList or the audio service connection starts track 0 and then clears it;
	 * onCreate resets it to false.
	 */
	private boolean playPending;
	/**
	 * Gate the set-ringtone, notification-sound and alarm-sound groups in onContextItemSelected;
	 * while false, choosing those groups does nothing.
	 */
	private boolean group1Enabled = false;
	private boolean group2Enabled = false;
	private boolean group3Enabled = false;
	private boolean contextShareEnabled = true;
	private boolean optionsShareEnabled = true;
	/**
	 * Whether the playlist comes from the manager service rather than inline arrays; saved across
	 * recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the options menu keeps the refresh item; refreshItem holds that item so a progress
	 * view can be set on it.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
	 * spinner and startRefreshProgress clears the flag.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	private View trackInfoView;
	/**
	 * Track info dialog state; written by showTrackInfo and the static helpers, saved in
	 * onSaveInstanceState and drawn by onPrepareDialog.
	 */
	boolean trackInfoShowing;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * -1 in both means no ringtone request is waiting for a permission; they are set together and
	 * cleared together.
	 */
	private int pendingItemId = -1;
	private int pendingGroup = -1;
	int appLabelId = -1;
	private int lastCode;
	private String statusMessage;
	private Toast toast = null;
	private TextView currentTimeText;
	private int defaultTextColor = -536870913;
	private int toolbarTextColor = -536870913;
	private boolean blinkVisible = false;
	/**
	 * Created during construction on the main thread, so its posts run on the main thread; track
	 * info results are moved onto it before touching dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read once in onCreate; -1 until then or if no display is returned.
	 */
	private int rotation = -1;

	private SeekBar seekBar;
	private TextView trackTitleText;

	// toggles the visibility of the current time text
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
		@Override
		public void run() {
			// Body of blinkTimer; each run applies the visibility stored in blinkVisible and then
			// flips it, so successive runs alternate visible and invisible. Nothing happens until
			// the time text has been looked up.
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

	// updates the seek bar and current time once a second while playing
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			// Body of seekBarUpdater; it posts itself again after 1000 ms only while the service
			// reports playing, so pausing or stopping ends the chain, and a STATE_CHANGED
			// broadcast starts it again. A position of -1 sets progress -1 and shows "0:00" in
			// place of a formatted time.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast29314.this.seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected final boolean isAdsEnabled() {
		// Passes "none" to the shared helper, which decides whether this activity shows ads.
		return activityHelper.shouldShowAds(this, "none");
	}

	@Override
	protected final boolean isHomeActivity() {
		return false;
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Podcast";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast29314_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the controls, sets up the list and restores dialog, status and menu state from the
	 * bundle, then gets a playlist either inline or through the manager service. Services and
	 * receivers are attached later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//region activity initInline

		setToolbarTitle(R.string.Podcast29314_activity_title);
		// the player controls, whose buttons call onClick
		((ViewStub) findViewById(R.id.music_controls)).inflate();
		// Rows are laid out by a vertical LinearLayoutManager; the fixed-size hint tells
		// RecyclerView that content changes do not resize the view itself.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 means the app label id has not been looked up yet.
		if (appLabelId == -1) {
			appLabelId = ResourceHelper.getAppLabelId(this);
		}
		// Set when a track info fetch was in progress at recreation; it forces the zero max age
		// below together with trackInfoShowing.
		boolean pendingTrackInfo = false;
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean(KEY_TRACK_INFO_VISIBLE);
			lastFailedStreamUrl = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
			pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				pendingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESC);
			// Defaults to 0 when the dialog was not showing at save time, because no scroll key is
			// written then.
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusMessage = savedInstanceState.getString(KEY_STATUS_TEXT);
			// Re-applies the last status or error text to the track title view.
			if (statusMessage != null) {
				setStatusText(statusMessage);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}
		// Cleared on every create, so a pending play never survives recreation.
		playPending = false;

		// load (or expand) the playlist
		if (!Podcast29314_PlaylistManager.isLoadingOrExpanding(this)) {
			// Only when the manager is idle is expandability checked and a load started; a running
			// load or expand will report through PlaylistManagerReceiver instead.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast29314_track_types, R.array.Podcast29314_track_files);
			if (playlistExpandable) {
				// Keeps the refresh item in the menu; the playlist then arrives later through
				// PLAYLIST_LOADED or, after PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED.
				needRefreshAction = true;
				// A max age of 0 is passed when the track info dialog was showing or a track info
				// lookup was in progress at recreation. Otherwise one day is passed.
				loadPlaylist(trackInfoShowing || pendingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else { // build the non-expandable playlist inline
				// Uses the same id string, source, modes and episode class as expandPlaylist, so
				// both routes build the playlist the same way apart from the track list.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Podcast29314/podcast_playlist_715881_644395_29314";
				expander = expander.addTracks(this, R.array.Podcast29314_track_files, R.array.Podcast29314_track_titles, R.array.Podcast29314_track_descriptions, R.array.Podcast29314_track_types);
				expander.source = Playlist.Source.MANUAL;
				expander.playbackMode = getOrderMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.activityClassName = "com.evvono.quran.Pashto.translation.Podcast29314_Episode";
				playlist = expander.build();
				// The playlist exists synchronously here, so the adapter is installed now; the
				// cache store is added later by the cache service connection.
				refreshList();
			}
		} else {
			// On a fresh start the flags are worked out again; after recreation the values
			// restored from the bundle are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast29314_track_types, R.array.Podcast29314_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expand still running from before recreation gets its spinner back;
			// startRefreshProgress defers it until the menu exists.
			if (Podcast29314_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		//endregion

		//region other stuff

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Loads a content ad into the layout container.
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Reads the display rotation once into the rotation field.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		//endregion
	}

	//region activity

	@Override
	protected final void setSelectedPosition(int resultCode, int requestCode) {
		// An OK result leaves lastCode unchanged.
		if (resultCode != RESULT_OK)
			lastCode = resultCode;
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Re-read in each onStart so a change made on the preferences screen takes effect on
		// return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Does nothing when the audio service is already bound or a bind is in flight.
		bindAudioService();

		// start/bind cache service
		if (!cacheServiceBound && !cacheServiceBinding) {
			// The binding flag is set before bindService, so a second onStart before the
			// connection arrives does not bind twice.
			cacheServiceBinding = true;
			// BIND_AUTO_CREATE creates the cache service if it is not running; onServiceConnected
			// then switches it to this podcast's cache file.
			bindService(new Intent("com.evvono.quran.Pashto.translation.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// register audio cache service receiver
		if (audioCacheServiceReceiver == null) {
			// Each receiver is registered only while its field is null, and onStop unregisters it
			// and nulls the field, keeping registrations and unregistrations paired across start
			// and stop cycles.
			IntentFilter filter = new IntentFilter("com.evvono.quran.Pashto.translation.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.evvono.quran.Pashto.translation.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.evvono.quran.Pashto.translation.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.evvono.quran.Pashto.translation.AudioCache.broadcast.DELETED");
			filter.addAction("com.evvono.quran.Pashto.translation.AudioCache.broadcast.LOADED");
			filter.addAction("com.evvono.quran.Pashto.translation.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.evvono.quran.Pashto.translation.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		// register audio service receiver
		if (audioServiceReceiver == null) {
			// Player broadcasts; AudioServiceReceiver ignores them unless the service is playing
			// this activity's playlist.
			IntentFilter filter = new IntentFilter("com.evvono.quran.Pashto.translation.broadcast.STATE_CHANGED");
			filter.addAction("com.evvono.quran.Pashto.translation.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evvono.quran.Pashto.translation.broadcast.POSITION_CHANGED");
			filter.addAction("com.evvono.quran.Pashto.translation.broadcast.TRACK_CHANGED");
			filter.addAction("com.evvono.quran.Pashto.translation.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// register set ringtone service receiver
		if (setRingtoneReceiver == null) {
			// Results of SetRingtoneService, which setAsRingtone starts.
			IntentFilter filter = new IntentFilter("com.evvono.quran.Pashto.translation.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evvono.quran.Pashto.translation.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// register playlist receiver
		if (playlistManagerReceiver == null) {
			// Results of load, expand and save requests sent to the playlist manager.
			IntentFilter filter = new IntentFilter("com.evvono.quran.Pashto.translation.Podcast29314.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evvono.quran.Pashto.translation.Podcast29314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evvono.quran.Pashto.translation.Podcast29314.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evvono.quran.Pashto.translation.Podcast29314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evvono.quran.Pashto.translation.Podcast29314.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// check if the playlist is currently expanding
		if (playlistExpandable) {
			// Runs only for an expandable playlist, when the activity comes back from being
			// stopped.
			AdLoader.refresh();
			// An EXPANDED status leads to another expand request and a SAVED status to a load
			// request; any other status leaves things as they are.
			PlaylistStatus status = Podcast29314_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) { // check if it's time for the playlist to expand again
				// This runs once the saved playlist exists; the one-day max age is passed along
				// with the load request.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stores the list position and playback state before the activity leaves the foreground.
		savePreferences();

		// Paired with onRetainCustomNonConfigurationInstance, which sets it to true.
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding, since that job
		// writes the file itself.
		if (playlistExpandable && !Podcast29314_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Stops a running sync so it does not go on using services that are about to be unbound.
		if (playlistSyncTask != null) {
			playlistSyncTask.cancel(true);
			playlistSyncTask = null;
		}

		// unbind audio service
		if (audioServiceBound || audioServiceBinding) {
			// Unbinds when connected or still binding, then clears both flags so the next onStart
			// binds again.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		// clear cache store from list items
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The adapter drops its cache store before the cache service is unbound, so rows stop
		// reading from it.
		if (adapter != null) {
			adapter.setCacheStore(null);
		}

		// unbind cache service
		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
		}

		// unregister audio cache service receiver
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// unregister audio service receiver
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// unregister set ringtone service receiver
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// unregister playlist receiver
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// clear references to widgets that
		// may change on configuration changes
		trackTitleText = null;
		seekBar = null;

		// Also clears startProgressWhenReady, so no stale spinner request carries over into the
		// next menu.
		stopRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// cancel track info task and clear task reference
		if (currentTask != null) {
			// The track info task is cancelled here, not in onStop, so a lookup can finish while
			// the activity is only stopped.
			currentTask.cancel(true);
			currentTask = null;
		}

		// clear references to objects that may have
		// a reference to this activity
		pendingItem = null;
		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained for a configuration change; onPause resets the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written only when a lookup is in progress; onCreate reads its presence as the sign to
		// reload with a zero max age.
		if (pendingItem != null)
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);

		outState.putString(KEY_LAST_BAD7_HTML, lastFailedStreamUrl);
		outState.putBoolean(KEY_TRACK_INFO_VISIBLE, trackInfoShowing);

		// The scroll offset is read from the live dialog view, so it is saved only while the
		// dialog is showing and its scroll view exists.
		if (trackInfoShowing && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESC, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusMessage);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist() {
		// Built with the application context; the manager expands the four track arrays into the
		// shell playlist given to setCurrentPlaylist, saves it to the named file afterwards and
		// answers with PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.evvono.quran.Pashto.translation.Podcast29314.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast29314_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Podcast29314/podcast_playlist_715881_644395_29314";
		expander.source = Playlist.Source.MANUAL;
		expander.playbackMode = getOrderMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.activityClassName = "com.evvono.quran.Pashto.translation.Podcast29314_Episode";
		Podcast29314_PlaylistManager.setCurrentPlaylist(expander.build());
		// The resource ids of the four parallel arrays are sent, not their contents, so the
		// manager reads the arrays itself.
		intent.putExtra("com.evvono.quran.Pashto.translation.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast29314_track_files);
		intent.putExtra("com.evvono.quran.Pashto.translation.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast29314_track_titles);
		intent.putExtra("com.evvono.quran.Pashto.translation.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast29314_track_descriptions);
		intent.putExtra("com.evvono.quran.Pashto.translation.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast29314_track_types);
		intent.putExtra("com.evvono.quran.Pashto.translation.PlaylistManager.extra.FILENAME", "Podcast29314_playlist.json");
		intent.putExtra("com.evvono.quran.Pashto.translation.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays on until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop stops
		// it.
		startRefreshProgress();
	}

	private void refreshList() {
		if (recyclerView != null) {
			// The adapter is created once; later calls swap in the new playlist and attach the
			// cache store only while the cache service is bound.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast29314));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null)
						adapter.setCacheStore(audioCacheService);
				}
			}

			// restore last list position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			// listIndex is written by savePreferences; on first run it defaults to 0, the top of
			// the list.
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A pending play starts track 0 only when the service is stopped, or paused on a
			// different playlist; in every case the pending flag is cleared.
			if (playPending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				playPending = false;
			}
		}
	}

	private Playlist.ShuffleMode getOrderMode() {
		// The local starts as SEQUENTIAL, so the method returns SEQUENTIAL; the playlist and
		// service fallbacks apply only when that local is null.
		Playlist.ShuffleMode orderMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (orderMode == null) {
			if (playlist != null) {
				orderMode = playlist.playbackMode;
			} else if (audioService != null) {
				orderMode = audioService.getShuffleMode();
			} else {
				orderMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return orderMode;
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED, which installs the playlist, or
		// PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
		Intent intent = new Intent("com.evvono.quran.Pashto.translation.Podcast29314.PlaylistManager.action.LOAD", null, this, Podcast29314_PlaylistManager.class);
		intent.putExtra("com.evvono.quran.Pashto.translation.PlaylistManager.extra.FILENAME", "Podcast29314_playlist.json");
		intent.putExtra("com.evvono.quran.Pashto.translation.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.evvono.quran.Pashto.translation.Podcast29314.PlaylistManager.action.SAVE", null, this, Podcast29314_PlaylistManager.class);
		intent.putExtra("com.evvono.quran.Pashto.translation.PlaylistManager.extra.FILENAME", "Podcast29314_playlist.json");
		// The playlist is handed over through the manager's static holder before the SAVE intent
		// starts the service.
		Podcast29314_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// hands a newly loaded playlist to the audio service, keeping its current track
	private void syncWithService(Playlist newPlaylist) {
		// Hands a new playlist to the service while keeping the service's current track. If the
		// service plays a different playlist it is left alone; with no service or no new playlist
		// nothing happens.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.validate();
				// When the service's playlist is identical to this activity's list, no index is
				// carried over; only the state is copied and the list handed over.
				if (!currentPlaylist.isIdenticalTo(playlist)) {
					// The service is playing some other playlist, so it keeps it and the method
					// returns without handing anything over.
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service list's own index is trusted only if it points at the item the
					// service is playing. Example: the index is 5 but the service plays the item
					// at 3, so the item is searched for in the new list, first as an item and then
					// by its uri.
					int currentTrackIndex = currentPlaylist.getCurrentIndex();
					if (currentTrackIndex == -1 || !AudioItem.areEqual(currentPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							currentTrackIndex = newPlaylist.indexOf(currentAudioItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOf(currentAudioItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					// An index not found, or out of range for the new list, leaves the new list's
					// own current index unchanged.
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The new list takes over the playback state so rows and the menu show the real
				// state.
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			// Each hand-over of a playlist in this class also sets playerType to 2 on the service.
			audioService.playerType = 2;
		}
	}

	private void playTrack(int pos) {
		if (playlist != null) {
			// The index is set even when the adapter or service is missing, so the list still
			// marks the chosen row.
			playlist.setCurrentIndex(pos);
		}
		AudioItem audioItem = null;
		// The item is read from the adapter, which holds the same playlist; with no adapter or no
		// bound service nothing plays.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(pos);
		}
		// The service is given this playlist and marked active before the play intent, which
		// carries the track index.
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlaylistActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.evvono.quran.Pashto.translation.extra.TRACK_INDEX", pos);
			if (audioCacheService != null) {
				// A stored resume position of 0 or more is sent as SEEK_TO; a negative value means
				// no position is stored and playback starts from the top.
				int position = audioCacheService.getInt(audioItem.uri);
				if (position >= 0) {
					intent.putExtra("com.evvono.quran.Pashto.translation.extra.SEEK_TO", position);
				}
			}
			startService(intent);
			// will clear references to widgets that may change on
			// configuration changes so that they will be re-loaded
			trackTitleText = null;
			// If the service is not yet bound, binding with the play intent gives a connection,
			// and onServiceConnected then reconciles the playlists.
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void setStatusText(String text) {
		statusMessage = text;
		// find widget references that may have changed on a configuration
		// change and/or if they just became available because the activity has started
		if (trackTitleText == null) {
			// The view is looked up again after onStop or playTrack nulls the field, since a
			// configuration change can replace it.
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null)
			trackTitleText.setText(text);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(text);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
			playlist.repeatMode = mode;

		// The repeat mode is kept under "REPEAT_MODE" in a separate shared preferences file, not
		// in this activity's own preferences.
		SharedPreferences prefs = getSharedPreferences("com.evvono.quran.Pashto.translation.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously on the calling thread.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			updateStatusMessage(message);
		}
	}

	private void updateStatusMessage(String message) {
		if (message != null && message.length() > 0) {
			// One toast is reused, so a new message replaces the text of a toast still showing
			// rather than queueing another.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void savePreferences() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example while the list is empty; 0 is stored
			// instead so refreshList scrolls to the top.
			int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (idx == -1)
				idx = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", idx);
					if (playlist != null) {
						// The playback state name and current index are stored only when a
						// playlist exists.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	//endregion

	//region options menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The share item is forced onto the toolbar with its icon; when sharing is off it is
		// removed from the menu.
		if (optionsShareEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshItem is kept so startRefreshProgress can place its progress view on it, and a
		// spinner requested before the menu existed starts now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Goto-current-track is shown only when the service plays this playlist and the playlist
		// has a current index.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean servicePlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				boolean currentTrackValid = (currentTrackIndex != -1);
				item.setVisible(servicePlayingPlaylist && currentTrackValid);
			} else {
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A handled selection returns true; otherwise the base class gets the item.
		boolean shouldCallBase = !handleOptionsMenuSelection(item);
		return !shouldCallBase || super.onOptionsItemSelected(item);
	}

	/**
	 * Returns whether this class handled the item. The shuffle items, repeat items without a
	 * playlist, and unknown ids return false so the base class can act.
	 */
	private boolean handleOptionsMenuSelection(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
			case R.id.share:
				// Share text: with a track loaded it is the listening-to text for a real title
				// plus the item's uri; otherwise describeItem of the current item; with neither,
				// the app label.
				String description = "";
				if (audioService != null && audioService.hasTrackLoaded()) {
					final String nowPlaying = audioService.getTrackTitle();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (description.length() > 0)
							description += " ";
						description += currentItem.uri;
					}
				} else { // not playing, at least get current track name
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						description = describeItem(playlist.getCurrentItem());
					}
				}
				if (description.length() == 0) {
					description = getString(R.string.listening_to, ResourceHelper.getLabel(this, appLabelId));
				}

				// A plain-text ACTION_SEND intent lets any app that accepts text handle the share.
				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(sendIntent);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.refresh:
				// The list position is saved first, because the expanded playlist is installed
				// through refreshList, which scrolls back to the saved index.
				savePreferences();
				expandPlaylist();
				getEventName();
				getString(R.string.Podcast29314_activity_title);
				break;
			case R.id.shuffle_mode_on:
				// Not handled here, so the base class receives it.
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// Each repeat item works only with a playlist; without one the selection falls
				// through to the base class.
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
			case R.id.goto_current_track:
				// The episode screen opens on the current index only when the service plays this
				// playlist; otherwise a toast says there is no current track.
				if ((playlist != null) && (audioService != null)) {
					boolean servicePlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrackIndex = playlist.getCurrentIndex();
					boolean currentTrackValid = (currentTrackIndex != -1);
					if (!servicePlayingPlaylist || !currentTrackValid) {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, Podcast29314_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrackIndex);
						Podcast29314_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			default:
				handled = false;
		}
		return handled;
	}

	private void startRefreshProgress() {
		// Without a menu item yet, the request is stored in startProgressWhenReady and
		// onCreateOptionsMenu starts the spinner later.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		// Removing the action view brings back the plain refresh icon.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	//endregion

	//region recycler view

	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored; the episode screen gets the index in TRACK_INDEX and the
		// playlist through the manager's static holder, and the intent is passed to
		// showInterstitial wrapped in an EpisodeLauncher.
		if (index >= 0) {
			Intent intent = new Intent(this, Podcast29314_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast29314_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.showInterstitial(this, new EpisodeLauncher(this, intent));
		}
	}

	/**
	 * Builds the menu for one row; each entry's group id names the action and its item id is the
	 * row position, which onContextItemSelected reads back. Nothing is added for an invalid
	 * position or without a playlist.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		boolean currentItem;

		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				// This branch is for remote, downloadable items not yet downloaded; downloadable,
				// local or already downloaded items take the else branch.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocalFile() && !audioCacheService.isDownloaded(audioItem.uri)) {
					if (downloadsAllowed) {
						boolean canDownload = false;
						final String fromUri = audioItem.uri;
						if (audioCacheService != null) {
							CacheItem.CacheState cacheState = audioCacheService.getItemInfo(fromUri);
							// Downloading is offered unless the item is QUEUED, DOWNLOADING,
							// DOWNLOADED or PLAYING. Example: STOPPED offers both download
							// entries, STREAMING offers only Download.
							canDownload = (cacheState != CacheItem.CacheState.QUEUED &&
									cacheState != CacheItem.CacheState.DOWNLOADING &&
									cacheState != CacheItem.CacheState.DOWNLOADED &&
									cacheState != CacheItem.CacheState.PLAYING);
						}
						if (canDownload) {
							if (audioCacheService.getItemInfo(audioItem.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(GROUP_ID_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(GROUP_ID_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						}
					}
					final String uri = audioItem.uri;
					// Cancel is offered only while the cache service reports the item as
					// DOWNLOADING.
					boolean downloading = audioCacheService != null && audioCacheService.getItemInfo(uri) == CacheItem.CacheState.DOWNLOADING;
					if (downloading) {
						menu.add(GROUP_ID_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					}

					final String fromUrl = audioItem.uri;
					boolean canStream = false;
					if (audioCacheService != null) {
						CacheItem.CacheState cacheState = audioCacheService.getItemInfo(fromUrl);
						canStream = cacheState != CacheItem.CacheState.STREAMING &&
								cacheState != CacheItem.CacheState.DOWNLOADING &&
								cacheState != CacheItem.CacheState.DOWNLOADED &&
								cacheState != CacheItem.CacheState.PLAYING;
					}
					if (canStream) {
						menu.add(GROUP_ID_STREAM, position, 0, R.string.audio_context_menu_stream);
					}
					// The row is the service's current item only when the service plays this
					// playlist and this position is its current index.
					currentItem = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (currentItem && audioService.isPlaying()) {
						menu.add(GROUP_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					// Stop is offered for the current item while playing or paused, and Rewind
					// once its position is past 0.
					if (currentItem && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(GROUP_ID_STOP, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getInt(audioItem.uri) > 0) {
						// A row that is not current offers Rewind when a resume position above 0
						// is stored for it.
						menu.add(GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				} else { // not available for caching
					// For items not offered for download the playback state is read from the
					// playlist rather than asked from the service.
					currentItem = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					AudioService.PlaybackState playbackState = playlist.state;
					// Play is offered unless this row is the current item and the playlist state
					// is Playing.
					if (!currentItem || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(GROUP_ID_PLAY, position, 0, R.string.audio_context_menu_play);
					}
					if (currentItem) {
						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(GROUP_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(GROUP_ID_STOP, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getInt(audioItem.uri) > 0) {
						menu.add(GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete is offered only when the cache service says the file is downloaded.
					if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri)) {
						menu.add(GROUP_ID_DELETE, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (contextShareEnabled) {
				menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
			}
			// Track info is added for every valid row, even when the cache service is not bound.
			menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		// The item id is the row position that onCreateContextMenu stored; -1 means the item did
		// not come from that menu and goes to the base class.
		final int position = item.getItemId();

		if (position != -1) {
			switch (item.getGroupId()) {
				case GROUP_ID_SET_RINGTONE:
					if (group1Enabled) {
						// WRITE_SETTINGS is checked first; without it the settings screen is
						// opened, and its result code 50 brings the flow back to
						// requestStoragePermission.
						if (canWriteSettings()) {
							requestStoragePermission(GROUP_ID_SET_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(GROUP_ID_SET_RINGTONE, position);
						}
					}
					break;
				case GROUP_ID_SET_NOTIFICATION_SOUND:
					if (group2Enabled) {
						if (canWriteSettings()) {
							requestStoragePermission(GROUP_ID_SET_NOTIFICATION_SOUND, position);
						} else {
							requestWriteSettingsPermission(GROUP_ID_SET_NOTIFICATION_SOUND, position);
						}
					}
					break;
				case GROUP_ID_SET_ALARM_SOUND:
					if (group3Enabled) {
						if (canWriteSettings()) {
							requestStoragePermission(GROUP_ID_SET_ALARM_SOUND, position);
						} else {
							requestWriteSettingsPermission(GROUP_ID_SET_ALARM_SOUND, position);
						}
					}
					break;
				case GROUP_ID_SHARE:
					if (contextShareEnabled) {
						Intent sendIntent = null;
						String description;
						// Each failure shows its own toast: no playlist, or no item at the
						// position.
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								description = describeItem(audioItem);
								if (description.length() == 0) {
									description = getString(R.string.listening_to, ResourceHelper.getLabel(this, appLabelId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, description);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				case GROUP_ID_TRACK_INFO:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.trackType.isLiveStream();
							// Recording the item and showing the progress dialog is enough;
							// onPrepareDialog starts the fetch for pendingItem.
							pendingItem = audioItem;
							showDialog(DIALOG_ID_GET_TRACK_INFO);
						}
					}
					break;
				case GROUP_ID_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
							// When the cache service is bound it is called directly; otherwise a
							// DOWNLOAD intent starts it. Playback follows when a DOWNLOADED or
							// ALREADY_IN_CACHE broadcast carries AUTOPLAY true.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true);
							} else {
								final Intent intent = new Intent("com.evvono.quran.Pashto.translation.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.evvono.quran.Pashto.translation.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getString(R.string.Podcast29314_activity_title);
						}
					}
					break;
				case GROUP_ID_DOWNLOAD:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							} else {
								final Intent intent = new Intent("com.evvono.quran.Pashto.translation.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.evvono.quran.Pashto.translation.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case GROUP_ID_CANCEL_DOWNLOAD:
					// Cancelling needs a bound cache service; no intent route exists here.
					if (playlist != null && audioCacheService != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case GROUP_ID_STREAM:
					// Stream and Play both go through playTrack, which sends any stored resume
					// position.
					playTrack(position);
					getEventName();
					getString(R.string.Podcast29314_activity_title);
					break;
				case GROUP_ID_PLAY:
					playTrack(position);
					getEventName();
					getString(R.string.Podcast29314_activity_title);
					break;
				case GROUP_ID_PAUSE:
					if (audioService != null && playlist != null) {
						final boolean playingPlaylist =
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
										playlist.isCurrentIndex(position);
						// Pause and Stop act only when the row is the service's current item of
						// this playlist.
						if (playingPlaylist) {
							audioService.playerType = 2;
							audioService.setPlaylistActive(true);
							final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case GROUP_ID_STOP:
					if (audioService != null && playlist != null) {
						final boolean playingPlaylist =
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
										playlist.isCurrentIndex(position);
						if (playingPlaylist) {
							audioService.playerType = 2;
							audioService.setPlaylistActive(true);
							final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case GROUP_ID_REWIND:
					if (audioService != null && playlist != null) {
						boolean playingPlaylist =
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
										playlist.isCurrentIndex(position);
						boolean updated = false;
						// On the current item the player seeks to 0 and the stored resume position
						// becomes 0; on any other row only the stored position is reset, so a
						// later play starts from the top.
						if (playingPlaylist) {
							audioService.playerType = 2;
							audioService.setPlaylistActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.putInt(playlist.getUri(position), 0);
							}
							updated = true;
						} else if (audioCacheService != null) {
							audioCacheService.putInt(playlist.getUri(position), 0);
							updated = true;
						}
						// The list is redrawn so the row drops its resume indication.
						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case GROUP_ID_DELETE:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Bound service: direct call; otherwise a DELETE intent; the DELETED
							// broadcast then shows a toast.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								final Intent intent = new Intent("com.evvono.quran.Pashto.translation.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					// Unknown groups return the base result directly; known groups return true
					// even when their guard let nothing happen.
					return super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	//endregion

	//region on click listener

	@Override
	public void onClick(View v) {
		// Dispatches the player control buttons by view id; views with other ids, and null, are
		// ignored.
		if (v != null) {
			int wid = v.getId();
			// Play hands this playlist to the service and starts its current index, or index 0
			// with no playlist.
			if (wid == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The current index can be -1 when nothing has been chosen; that value is
					// passed through as it is.
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.evvono.quran.Pashto.translation.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.evvono.quran.Pashto.translation.extra.PLAYER_TYPE", 2);
					startService(intent);
					getEventName();
					getString(R.string.Podcast29314_activity_title);
				}
			} else if (wid == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (wid == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (wid == R.id.prev) {
				// With the service on this playlist, previous and next go to the service;
				// otherwise only the local index moves and the list is redrawn.
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			} else if (wid == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			} else if (wid == R.id.indicator_shuffle) {
				Playlist.ShuffleMode orderMode = getOrderMode();
				if (orderMode == Playlist.ShuffleMode.SEQUENTIAL) {
					orderMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					orderMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (wid == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, toasting each new
				// mode; with no playlist the current mode counts as OFF.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	//endregion

	//region broadcast receivers

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Updates the list, seek bar and status from player broadcasts, acting only while the
		 * service plays this playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The seek bar that onStop clears is looked up again, as Radio200004 does.
			if (seekBar == null) {
				// The seek bar field is nulled in onStop and looked up again here on the first
				// broadcast after a restart.
				seekBar = (SeekBar) findViewById(R.id.seekbar);
			}
			// Broadcasts for another playlist fall into this empty branch and change nothing.
			if (!isServicePlayingPlaylist()) {
			} else if ("com.evvono.quran.Pashto.translation.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.STATE");
				final int type = intent.getIntExtra("com.evvono.quran.Pashto.translation.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				if (seekBar != null) {
					// Removing before posting keeps a single updater chain running, so the seek
					// bar is not advanced twice a second.
					seekBar.removeCallbacks(seekBarUpdater);
					seekBar.post(seekBarUpdater);
				}
			} else if ("com.evvono.quran.Pashto.translation.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek position from the broadcast moves both the bar and the time text.
					final int trackPosition = intent.getIntExtra("com.evvono.quran.Pashto.translation.extra.SEEK_POSITION", 0);
					seekBar.setProgress(trackPosition);
					setCurrentTimeText(TimeFormatter.format(trackPosition));
				}
			} else if ("com.evvono.quran.Pashto.translation.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.evvono.quran.Pashto.translation.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.evvono.quran.Pashto.translation.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setStatusText(errorMessage);
			}
		}
	}

	/**
	 * Turns cache service broadcasts into list redraws, autoplay, toasts and a sync run.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evvono.quran.Pashto.translation.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.evvono.quran.Pashto.translation.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.evvono.quran.Pashto.translation.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Index stays -1 when there is no playlist or the uri is not in it; then nothing
				// plays.
				final String fromUri = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					int index = -1;
					if (playlist != null)
						index = playlist.indexOf(fromUri);
					if (index != -1 && intent.getBooleanExtra("com.evvono.quran.Pashto.translation.extra.AUTOPLAY", false)) {
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setPlaylistActive(true);
						}
						// The PLAY intent targets the AudioService class, so it works even before
						// the service is bound, and bindAudioService then attaches to it.
						Intent intent2 = new Intent("com.evvono.quran.Pashto.translation.audio.action.PLAY", null, Podcast29314.this, AudioService.class);
						intent2.putExtra("com.evvono.quran.Pashto.translation.extra.TRACK_INDEX", index);
						intent2.putExtra("com.evvono.quran.Pashto.translation.extra.PLAYER_TYPE", 2);
						startService(intent2);
						bindAudioService();
					}
				}
			} else if ("com.evvono.quran.Pashto.translation.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI");
				// The toast appears only for uris belonging to this playlist.
				if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOf(fromUri) != -1) {
					Toast.makeText(Podcast29314.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.evvono.quran.Pashto.translation.AudioCache.broadcast.LOADED".equals(action)) {
				final String extFile = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FILENAME");
				// Only a LOADED broadcast for this podcast's cache file starts a sync and a
				// redraw; other files are ignored.
				if (extFile != null && extFile.equals("Podcast29314_cache.dat")) {
					startSyncTask();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.evvono.quran.Pashto.translation.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.evvono.quran.Pashto.translation.AudioCache.broadcast.ERROR".equals(action)) {
				// Cache errors appear as a long toast; empty messages are dropped.
				final String errorMessage = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast29314.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evvono.quran.Pashto.translation.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.evvono.quran.Pashto.translation.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Installs playlists delivered by the manager and keeps the service in step with them.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean servicePlayingPlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode orderMode;
			String action = intent.getAction();
			if ("com.evvono.quran.Pashto.translation.Podcast29314.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced: true when the service has no
				// playlist or plays the same one, false when no service is bound.
				servicePlayingPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				repeatMode = Playlist.RepeatMode.OFF;
				orderMode = getOrderMode();
				// The manager passes the playlist through its static holder, not through the
				// intent; a null holder leaves everything unchanged.
				Playlist newplaylist = Podcast29314_PlaylistManager.getCurrentPlaylist();
				if (newplaylist != null) {
					playlist = newplaylist;
					// Repeat is reset to OFF and the order comes from getOrderMode, whatever the
					// loaded file held.
					playlist.repeatMode = repeatMode;
					playlist.playbackMode = orderMode;
					syncWithService(playlist);
					refreshList();
					// After a load the list is saved again through the manager; after an expand
					// this is not needed, since the expand request asked for a save.
					savePlaylist();
					if (servicePlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.evvono.quran.Pashto.translation.Podcast29314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, so the playlist is built again from the resource arrays.
				expandPlaylist();
			} else if ("com.evvono.quran.Pashto.translation.Podcast29314.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				servicePlayingPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				repeatMode = Playlist.RepeatMode.OFF;
				orderMode = getOrderMode();
				Playlist newplaylist = Podcast29314_PlaylistManager.getCurrentPlaylist();
				if (newplaylist != null) {
					playlist = newplaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackMode = orderMode;
					syncWithService(playlist);
					refreshList();
					if (servicePlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The spinner stops even when the holder returned no playlist.
				stopRefreshProgress();
			} else if ("com.evvono.quran.Pashto.translation.Podcast29314.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.evvono.quran.Pashto.translation.Podcast29314.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusCode = intent.getStringExtra("com.evvono.quran.Pashto.translation.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING is acted on.
					switch (PlaylistStatus.valueOf(statusCode)) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	//endregion

	//region service connections

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		// Stores the service reference and reconciles playlists: if the service already holds a
		// non-empty copy of this playlist, its instance is adopted; if it holds nothing or an
		// empty list, it is given this one.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service is read from the binder's serviceRef.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				Playlist enqueuedPlaylist = audioService.getPlaylist();
				// A non-empty list for some other playlist is left in place, so the service keeps
				// playing it.
				if (enqueuedPlaylist != null && enqueuedPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(enqueuedPlaylist)) {
						// Adopting the service's instance keeps the current index and state shared
						// between the list and the player.
						playlist = enqueuedPlaylist;
						audioService.playerType = 2;
						audioService.setPlaylistActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(enqueuedPlaylist);
						}
					}
				} else { // service has no playlist, so hand it the current playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlaylistActive(true);
				}

				// A sync runs once the player is known, so current-item states can be set.
				startSyncTask();

				// A play requested before the service was bound starts now, at track 0.
				if (playPending) {
					playTrack(0);
					playPending = false;
				}
			}

			// Rebuilds the menu so goto-current-track visibility reflects the service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; the service reference stays until onDestroy.
			audioServiceBound = false;
		}

	};

	/**
	 * Connects the cache service, points it at this podcast's cache file and gives the adapter its
	 * store; a disconnect removes both the service and the adapter's store.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			// Switching to this podcast's cache file leads to a LOADED broadcast for that file,
			// which starts another sync.
			audioCacheService.switchCacheFile("Podcast29314_cache.dat");
			// Marks the service's playlist active when it is this activity's playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setPlaylistActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStore(audioCacheService);
			}
			startSyncTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Unlike the audio connection, the reference is dropped here, so later code takes the
			// intent routes.
			cacheServiceBound = false;
			audioCacheService = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStore(null);
			}
		}

	};

	private void startSyncTask() {
		// Each call creates a new task and replaces the field; onStop cancels the task the field
		// holds at that time.
		playlistSyncTask = new PlaylistSyncTask();
		if (playlistSyncTask != null) {
			playlistSyncTask.execute(new Void[0]);
		}
	}

	//endregion

	//region dialogs

	@Override
	protected Dialog onCreateDialog(int id) {
		// Creates the track info dialog and the progress dialog; other ids go to the base class.
		Dialog dialog = null;
		switch (id) {
			case DIALOG_ID_TRACK_INFO:
				// The inflated view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear the flag, so a closed dialog is not
								// saved and shown again after recreation.
								trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								trackInfoShowing = false;
							}
						})
						.create();
				break;
			case DIALOG_ID_GET_TRACK_INFO:
				// Indeterminate spinner shown while a lookup runs; onPrepareDialog starts the
				// lookup.
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the task and clears the pending item; with no task
						// running, the dialog just closes.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(DIALOG_ID_GET_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {

			case DIALOG_ID_TRACK_INFO:
				// Fields are drawn only while trackInfoShowing is set and the view exists.
				if (trackInfoShowing && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// A null or empty title shows the no-title text instead.
						if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
							textView.setText(getString(R.string.track_has_no_title));
						} else {
							textView.setText(trackInfoTitle);
						}
					}
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each optional field hides its heading, divider line and text when null or
					// empty, and shows all three otherwise; the same pattern repeats for album,
					// year, stream info and description.
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					} else {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					} else {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0) {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					} else {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					} else {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					} else {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The saved offset is applied in a post so the scroll runs after the
							// new text is laid out; an earlier scroll would be limited by the old
							// content height.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;

			case DIALOG_ID_GET_TRACK_INFO:
				// Picks a lookup by item kind: live streams use ShoutcastInfoDownloader, assets
				// use MetadataTask, others use the remote task, each storing itself in
				// currentTask.
				final AudioItem item = pendingItem;
				if (item != null) {
					// Each started task reports through a listener built with this activity and
					// the item, which leads to showTrackInfo or the static helpers.
					if (item.trackType.isLiveStream()) {
						// A live stream whose uri equals lastFailedStreamUrl, the last stream whose
						// lookup returned nothing, skips the fetch and shows empty stream info
						// straight away.
						if (isNotLastFailedStream(item.uri)) {
							pendingItem = item;
							// A failed look-up records this uri in lastFailedStreamUrl, so the next
							// request for the same stream does not fetch again.
							ShoutcastInfoDownloader task = new ShoutcastInfoDownloader(new Podcast29314DownloadListener(this, item));
							currentTask = task;
							task.execute(new String[] { item.uri });
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						pendingItem = item;
						final TrackInfoCallback listener = new Podcast29314TrackInfoCallback(this, item);
						// Assets are opened from the app's assets through an AssetFileDescriptor
						// handed to MetadataTask.
						if (item.isAsset()) {
							MetadataTask task = new MetadataTask(listener);
							currentTask = task;
							try {
								final String uri = item.uri;
								final String folder = playlist.folder;
								// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
								// null or empty folder uses the uri alone.
								final String filename = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
							} catch (IOException e) {
								// When the file cannot be opened, the fetch state is cleared and
								// the dialog is removed with a toast.
								e.printStackTrace();
								currentTask = null;
								pendingItem = null;
								// Posted to the handler, so the dialog is removed after this
								// prepare call returns.
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_ID_GET_TRACK_INFO);
											Toast.makeText(Podcast29314.this, R.string.could_not_open_local_file, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							// Remote items are looked up by uri with the podcast's remote task.
							Podcast29314_RemoteTrackInfoTask task = new Podcast29314_RemoteTrackInfoTask(listener);
							currentTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				} else { // no pending item
					// Showing the progress dialog with no pending item closes it again and toasts
					// that no track is selected.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_ID_GET_TRACK_INFO);
								Toast.makeText(Podcast29314.this, R.string.error_no_track_selected, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// 50 is the request code used when opening the write-settings screen. If the
			// permission is now granted and a request is recorded, the storage step follows;
			// otherwise the pending request is dropped.
			case 50:
				if (canWriteSettings()) {
					if (pendingGroup != -1 && pendingItemId != -1)
						requestStoragePermission(pendingGroup, pendingItemId);
				} else { // user didn't grant permission
					pendingGroup = -1;
					pendingItemId = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	//endregion

	//region permissions stuff

	private void requestStoragePermission(int group, int position) {
		// Records the request so the asynchronous permission answer can finish it; every path ends
		// by acting on the item or clearing both fields.
		pendingGroup = group;
		pendingItemId = position;
		// Without the storage permission the system is asked, using the group as the request code,
		// after a rationale dialog when Android says one should be shown.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingGroup is read when the button is pressed, so it has to
								// still hold the group.
								ActivityCompat.requestPermissions(Podcast29314.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroup);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingGroup = -1;
								pendingItemId = -1;
						}
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingGroup = -1;
						pendingItemId = -1;
					}
				});
			} else { // just request the permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
			}
		} else { // already have permission
			// With the permission already granted, the group maps to RingtoneManager's ringtone,
			// notification or alarm type.
			switch (group) {
				case GROUP_ID_SET_RINGTONE:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case GROUP_ID_SET_NOTIFICATION_SOUND:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case GROUP_ID_SET_ALARM_SOUND:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingGroup = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button value.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).
				setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// pendingItemId, set before the request, supplies the row; a denial or empty result does
		// nothing.
		switch (requestCode) { // this requestCode is the group passed into requestPermissions()
			case GROUP_ID_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // user granted the permission
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case GROUP_ID_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // user granted the permission
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case GROUP_ID_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // user granted the permission
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared after every answer, including ones passed to the base
		// class.
		pendingGroup = -1;
		pendingItemId = -1;
	}

	private void requestWriteSettingsPermission(int group, int position) {
		pendingGroup = group;
		pendingItemId = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system screen where the user grants this package permission to
						// modify system settings; its result comes back with request code 50.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.evvono.quran.Pashto.translation"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingGroup = -1;
						pendingItemId = -1;
						break;
				}
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingGroup = -1;
				pendingItemId = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		// Below API 23 this always returns true; from 23 on, Settings.System.canWrite decides.
		if (Build.VERSION.SDK_INT >= 23) {
			if (!Settings.System.canWrite(this)) {
				return false;
			}
		}
		return true;
	}

	//endregion

	//region helpers

	private boolean isNotLastFailedStream(String uri) {
		// False for a null uri. Example: lastFailedStreamUrl "s1" and uri "s1" give false, uri
		// "s2" gives true.
		return uri != null && !uri.equals(lastFailedStreamUrl);
	}

	private boolean isDownloadedFileOnDisk(String fromUri) {
		// True only with a bound cache service, a non-empty uri and an existing file at the
		// service's path for it.
		return audioCacheService != null && fromUri != null && fromUri.length() > 0 && new File(audioCacheService.getFilePath(fromUri)).exists();
	}

	/**
	 * Called with a lookup's result; clears the fetch state at once and moves the dialog work onto
	 * the main thread through the handler.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo scinfo) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_ID_GET_TRACK_INFO);
					// ShoutcastInfo.empty() is compared by identity, so only that exact instance
					// counts as "no stream info".
					if (scinfo != null && scinfo != ShoutcastInfo.empty()) {
						// Uses the platform line separator between the item title and the stream's
						// song title.
						String newline = System.getProperty("line.separator");
						// Example: item title "Ep 1" and song "Intro" give "Ep 1", a blank line,
						// then "Intro"; an empty song title leaves just "Ep 1".
						if (scinfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + scinfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A nonzero status reads as online; current and unique listeners, peak,
						// maximum and bitrate follow, one per line.
						trackInfoShoutcast = (scinfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
								+ newline + getString(R.string.metadata_current_listeners, scinfo.currentListeners, scinfo.uniqueListeners)
								+ newline + getString(R.string.metadata_peak_listeners, scinfo.peakListeners)
								+ newline + getString(R.string.metadata_max_listeners, scinfo.maxListeners)
								+ newline + getString(R.string.metadata_bitrate, scinfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked, so onPrepareDialog hides their rows;
					// only the description comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new dialog starts at the top, and trackInfoShowing makes onPrepareDialog
					// fill it.
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(DIALOG_ID_TRACK_INFO);
					isNotLastFailedStream(item.uri);
				}
			});
		}
	}

	// the steps of the track info callbacks
	static void clearTrackInfoFetch(Podcast29314 podcast) {
		// Static helpers used by the track info callback classes to change this activity's state.
		podcast.currentTask = null;
		podcast.pendingItem = null;
	}

	/**
	 * Sets the saved scroll offset back to the top.
	 */
	static void resetTrackInfoScroll(Podcast29314 podcast) {
		podcast.trackInfoScrollY = 0;
	}

	// the track info dialog is built afresh when it is shown next
	static void resetTrackInfoDialog(Podcast29314 podcast) {
		// Drops the cached track info dialog so the next showDialog calls onCreateDialog again.
		podcast.removeDialog(DIALOG_ID_TRACK_INFO);
	}

	/**
	 * Checks mounted external storage, a valid row and a non-live item, then hands the item,
	 * playlist folder and sound type to SetRingtoneService; each failed check gives its own toast.
	 */
	private void setAsRingtone(int pos, int type) {
		// check for sdcard availability
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// check for current playlist
			if (playlist != null) {
				// get selected item, given the specified position
				AudioItem ai = null;
				if (playlist.isValidIndex(pos)) {
					ai = playlist.getItem(pos);
				}
				if (ai != null) {
					boolean liveStream = ai.trackType.isLiveStream();
					if (!liveStream) {
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A device whose phone type is NONE cannot take a ringtone; notification
						// and alarm sounds are still allowed. A null TelephonyManager counts as
						// having a phone.
						boolean noPhone = telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
						boolean canSetRingtone = !noPhone || type != RingtoneManager.TYPE_RINGTONE;
						if (canSetRingtone) {
							Intent setRingtoneServiceIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneServiceIntent.putExtra("com.evvono.quran.Pashto.translation.SetRingtoneService.AUDIO_ITEM", ai);
							setRingtoneServiceIntent.putExtra("com.evvono.quran.Pashto.translation.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneServiceIntent.putExtra("com.evvono.quran.Pashto.translation.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneServiceIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else { // can't set ringtone from a live stream
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					}
				} else { // couldn't get specified item
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else { // no playlist
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else { // no sd card
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		String typeName = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	private String describeItem(AudioItem audioItem) {
		String description;
		if (audioItem != null) {
			// With a title: "title (album, artist, year) uri", listing only the parts present.
			// Example: artist "R" alone gives "T (R) uri". Without a title only the uri is used,
			// or nothing.
			description = audioItem.title;
			if (description != null && description.length() > 0) {
				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String year = audioItem.year;
				final boolean haveAlbum = album != null && album.length() > 0;
				final boolean haveArtist = artist != null && artist.length() > 0;
				final boolean haveYear = year != null && year.length() > 0;
				// The year is parsed by DateParser and formatted with DateUtils before being
				// appended.
				if (haveAlbum || haveArtist || haveYear) {
					description += " (";
					if (haveAlbum) {
						description += album;
						if (haveArtist)
							description += ", " + artist;
						if (haveYear)
							description += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
									524304);
					} else if (haveArtist) {
						description += artist;
						if (haveYear)
							description += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
									524304);
					} else if (haveYear) {
						description += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), 524304);
					}
					description += ")";
				}
				if (description.length() > 0)
					description += " ";
				// The uri always ends the text, separated by a space.
				description += audioItem.uri;
			} else {
				final String fromUri = audioItem.uri;
				if (fromUri != null && fromUri.length() > 0) {
					description = audioItem.uri;
				} else {
					description = "";
				}
			}
		} else {
			description = "";
		}
		// The result is always wrapped in the listening-to string.
		return getString(R.string.listening_to, description);
	}

	private void bindAudioService() {
		// Binds with the START action; the binding flag keeps a bind from running twice before the
		// connection arrives.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.evvono.quran.Pashto.translation.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.evvono.quran.Pashto.translation.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	//endregion

	//region tasks & threads

	// brings the cache states of the playlist items in line with the player and the files on disk
	final class PlaylistSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Runs off the main thread: clears downloaded flags whose files are gone, starts queued
		 * downloads when auto-download is on, and sets play states from the service. Returns
		 * whether any state changed.
		 */
		@Override
		protected Boolean doInBackground(Void... args) {
			boolean storageAvailable, autoDownload;
			boolean needListRefresh = false;
			// One list for the whole pass, even if a load replaces the field meanwhile.
			final Playlist playlist = Podcast29314.this.playlist;
			// Without the cache service or a playlist nothing is checked and false is returned.
			if (playlist != null && audioCacheService != null) {
				// Both settings are read once for the whole pass.
				storageAvailable = CachePrefs.isStorageAvailable();
				autoDownload = CachePrefs.isAutoDownloadEnabled();
				if (audioService != null) {
					// Only when the service plays this playlist is its current item matched;
					// otherwise AudioItem.empty() is compared against each row.
					final boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					final int size = playlist.size();
					for (int i = 0; i < size; i++) {
						// Cancellation is checked before each item, so onStop can end a long pass
						// early.
						if (isCancelled())
							break;
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							final boolean isCurrentItem = item.matches(currentItem);
							if (audioCacheService.contains(fromUri)) {
								final CacheItem cacheItem = audioCacheService.getItem(fromUri);
								boolean isDownloaded = cacheItem.downloaded;
								if (isDownloaded) {
									// The downloaded flag is kept only when storage is available
									// and the file exists; otherwise it is cleared and a redraw is
									// needed.
									final boolean keepDownloads = storageAvailable && isDownloadedFileOnDisk(fromUri);
									if (!keepDownloads) {
										audioCacheService.putBoolean(fromUri, false);
										needListRefresh = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// A QUEUED item is downloaded only when auto-download is on and it
								// is downloadable and not a live stream.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										audioCacheService.download(item.uri, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING item that is not the service's
									// current item becomes STOPPED.
									final boolean playingItem = playingPlaylist && isCurrentItem;
									if (!playingItem) {
										audioCacheService.putItem(fromUri, CacheItem.CacheState.STOPPED);
										needListRefresh = true;
									}
								}
							}
							// The current item gets STREAMING or PLAYING while playing, by how the
							// service plays it, or PAUSED when paused; a stopped player sets
							// nothing here.
							if (playingPlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.putItem(fromUri, CacheItem.CacheState.STREAMING);
										needListRefresh = true;
									} else {
										audioCacheService.putItem(fromUri, CacheItem.CacheState.PLAYING);
										needListRefresh = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.putItem(fromUri, CacheItem.CacheState.PAUSED);
									needListRefresh = true;
								}
							}
						}
					}
				} else { // audio service is not bound
					// Without the audio service only the downloaded flags are checked, using the
					// same storage-and-file rule.
					final int size = playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled())
							break;
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (audioCacheService.contains(fromUri) && audioCacheService.getItem(fromUri).downloaded
									&& !(storageAvailable && isDownloadedFileOnDisk(fromUri))) {
								audioCacheService.putBoolean(fromUri, false);
								needListRefresh = true;
							}
						}
					}
				}
			}
			// The result tells onPostExecute whether the list needs a redraw.
			return new Boolean(needListRefresh);
		}

		@Override
		protected void onPostExecute(Boolean needRefresh) {
			// Runs on the main thread; a cancelled task or an unchanged state leaves the list as
			// it is.
			if (!isCancelled() && needRefresh && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	//endregion

}
