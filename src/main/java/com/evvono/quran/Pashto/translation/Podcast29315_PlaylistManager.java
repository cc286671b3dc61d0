package com.evvono.quran.Pashto.translation;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each start intent one at a time on a single worker thread, in arrival order. The exception
 * is ACTION_CANCEL, which acts in onStartCommand on the main thread. Status is also persisted so
 * other components can read it through getStatus without binding.
 */
public class Podcast29315_PlaylistManager extends IntentService
{
	public static final String ACTION_LOAD = "com.evvono.quran.Pashto.translation.Podcast29315.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.evvono.quran.Pashto.translation.Podcast29315.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.evvono.quran.Pashto.translation.Podcast29315.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.evvono.quran.Pashto.translation.Podcast29315.PlaylistManager.action.CANCEL";

	// Extras for intents used to start/communicate with the service
	public static final String EXTRA_FILENAME = "com.evvono.quran.Pashto.translation.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.evvono.quran.Pashto.translation.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.evvono.quran.Pashto.translation.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.evvono.quran.Pashto.translation.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evvono.quran.Pashto.translation.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evvono.quran.Pashto.translation.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evvono.quran.Pashto.translation.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.evvono.quran.Pashto.translation.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.evvono.quran.Pashto.translation.PlaylistManager.extra.PLAYLIST_ID";

	// Intents broadcast by the service
	public static final String BROADCAST_PLAYLIST_LOADED = "com.evvono.quran.Pashto.translation.Podcast29315.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evvono.quran.Pashto.translation.Podcast29315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.evvono.quran.Pashto.translation.Podcast29315.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.evvono.quran.Pashto.translation.Podcast29315.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.evvono.quran.Pashto.translation.Podcast29315.PlaylistManager.broadcast.ERROR";

	// Keys for saving the service status in Shared Preferences
	private static final String PREFS_FILE = "com.evvono.quran.Pashto.translation.Podcast29315.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	// The last playlist that was successfully loaded or expanded
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onHandleIntent uses them on the worker thread while
	 * onStartCommand and onDestroy use them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so the playlist outlives this service instance, which stops once its queue empties.
	 * The service sets it only after an uncancelled load or a successful expansion.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public Podcast29315_PlaylistManager()
	{
		super("Podcast29315_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// The loader is left alone while SAVING, because savePlaylist reuses the playlistLoader
		// field to write the file. The expander is always cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			// If playlistLoader is actively working, stop it.
			if (playlistLoader != null)
			{
				if (playlistLoader.isLoading() || playlistLoader.isSaving())
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// If playlistExpander is actively working, stop it.
		if (playlistExpander != null)
		{
			if (playlistExpander.isStarted() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * A cancel queued behind a running LOAD or EXPAND would wait for it to finish, so cancellation
	 * is applied here instead. The intent still goes to super, reaches onHandleIntent and does
	 * nothing there.
	 */
	@Override
	public int onStartCommand(Intent intent,
                              int flags,
                              int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// The flag also stops a job that has not yet created its loader or expander.
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				// Request stopping the service as soon as onStartCommand() exits
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								DateUtils.DAY_IN_MILLIS);

				// The default is 24 × 60 × 60 × 1000 = 86400000 ms. A value of 0 or less turns the
				// age check in loadPlaylist off.
				Playlist playlist = null;
				// A null or empty filename reports ERROR_LOADING. A null name adds no filename
				// extra to the error.
				if (filename != null && !"".equals(filename))
				{
					// Load the specified playlist if less than MAX_AGE old, and then send a
					// PLAYLIST_LOADED broadcast
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns, so a cancel arriving
					// mid-load discards even a successful result and leaves currentPlaylist
					// unchanged.
					if (!cancelled && !(playlistLoader != null && playlistLoader.isCancelled()) &&
							!(playlistExpander != null && playlistExpander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								// We have successfully loaded the Playlist from the file; broadcast
								// an intent with the PLAYLIST_LOADED action
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Receivers get only the filename and read the playlist through
								// getCurrentPlaylist, so it must be set before sendBroadcast.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// The playlist file was stale, missing or unreadable; therefore
							// broadcast an intent with a PLAYLIST_NOT_LOADED action
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
							// or LOADING if the loader failed without throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// User cancelled; therefore broadcast an error with the CANCELLED_LOADING status
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// No filename was specified; broadcast an error with the ERROR_LOADING status
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Recreate the playlist from the states of the "template" audiofiles, titles,
				// descriptions, and trackTypes arrays.
				Playlist playlist = null;

				// Read once, so the same playlist supplies the id, the copied metadata and the
				// error id.
				final Playlist loadedPlaylist = getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					final String loadedPlaylistId = loadedPlaylist.id;
					// All four ids must be supplied. The default 0 is not a resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null one still allows it, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							!("".equals(filename)) &&
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						// User cancelled; reported once, with the CANCELLED_EXPANDING status, below
					}
					else if (loadedPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Only id, title, author, link, description and image URL carry over;
							// the tracks come entirely from the four arrays.
							playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id,
									loadedPlaylist.title);
							if (playlistExpander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.author = loadedPlaylist.author;
								playlistExpander.link = loadedPlaylist.link;
								playlistExpander.description = loadedPlaylist.description;
								playlistExpander.imageUrl = loadedPlaylist.imageUrl;
								playlist = playlistExpander.expand(files,
										titles,
										descriptions,
										trackTypes)
										.build();
							}
						}
					}

					// Checked after build because ACTION_CANCEL can call cancel() while expand
					// or build is running.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						// User cancelled; broadcast an error with the CANCELLED_EXPANDING status
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// We have successfully expanded the Playlist; broadcast a Podcast29315_PlaylistManager
						// intent with an action of PLAYLIST_EXPANDED
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting, since the broadcast carries only the id.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}

						// The save runs after the EXPANDED broadcast and moves status on to SAVED
						// or ERROR_SAVING, with its own broadcast.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						// Could not expand the Playlist; broadcast an error with the
						// ERROR_EXPANDING status
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				}
				else
				{
					// There is no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever getCurrentPlaylist holds. A null playlist or filename gives
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns null unless the status ends FRESH. Otherwise the status is STALE, NOT_FOUND or
	 * ERROR_LOADING, or stays LOADING when the loader was cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis)
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before loading, so time spent loading does not count toward the file's
				// age.
				final long presentTimeMillis = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					final long fileAgeMillis = presentTimeMillis - playlistLoader.lastModifiedMillis;
					// Example: with maxAgeMillis 86400000 and a file modified two hours ago, the
					// age is 7200000, so it is FRESH. A negative age, from a modification time in
					// the future, counts as stale.
					if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis))
					{
						// maxAgeMillis > 0 and the file was modified within that time,
						// or maxAgeMillis <= 0 and the caller does not care how old the file is;
						// therefore extract the Playlist from the loaded file
						playlist = playlistLoader.read(this);

						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						// File is stale
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			if (filename != null && !("".equals(filename)))
			{
				setStatus(PlaylistStatus.SAVING);

				// Replacing the field lets a cancel reach the saving loader. onDestroy skips it
				// during SAVING.
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader != null)
				{
					boolean success = false;
					try
					{
						playlistLoader.save(this, filename);
						// success becomes true only if save returns; an IOException leaves it
						// false and reports ERROR_SAVING.
						success = true;

						setStatus(PlaylistStatus.SAVED);

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					if (!success)
					{
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(filename, null);
					}
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so getStatus elsewhere sees the new value before any
	 * broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(STATUS_KEY, status.name());

				// Commit the edits
				editor.commit();
			}
		}
	}

	/**
	 * Gives UNKNOWN when nothing was written. A stored string that is not a PlaylistStatus name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains(STATUS_KEY))
			{
				status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY,
						PlaylistStatus.UNKNOWN
								.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXTRA_STATUS carries the status set just before the call. Filename and id extras are added
	 * only when non-null.
	 */
	private void broadcastError(String filename,
                                String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
