/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step sets a PlaylistStatus in the
 * volatile field and in a private SharedPreferences file, so other components can poll it through
 * the static readStatus helpers. Outcomes go out as local broadcasts with filename, playlist id or
 * status extras. A loaded or expanded playlist is kept in the static currentPlaylist, which later
 * expand and save requests use as input. Cancel intents are caught in onStartCommand on the main
 * thread, which flags the running loader or expander.
 */
package com.daldavan.djtiktokviral;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1606833745_3a9d9e7b0a_PlaylistManager
		extends
		    IntentService
{
	/**
	 * Replaced by each load or save and kept in a field so onStartCommand and onDestroy, on the
	 * main thread, can mark the worker's current read or write cancelled; volatile makes that
	 * change visible across threads.
	 */
	private volatile Playlist.PlaylistIo loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set true only in onStartCommand for a cancel intent; nothing in this class sets it back.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus; error and not-loaded broadcasts read it, so
	 * setStatus must run before they are built.
	 */
	private volatile PlaylistStatus status;
	/**
	 * With its trailing dot removed, this prefix is also the name of the SharedPreferences file
	 * that holds the status.
	 */
	private static String ACTION_PREFIX = "com.daldavan.djtiktokviral.Audioplayer_1606833745_3a9d9e7b0a.PlaylistManager.";
	private static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String EXTRA_PREFIX = "com.daldavan.djtiktokviral.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * When this extra is missing, a load uses 86400000 ms (one day); zero or a negative value
	 * turns the age check off.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
			"PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Static, so it outlives one service instance and is shared with callers of getCurrentPlaylist
	 * and setCurrentPlaylist while the process lives.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1606833745_3a9d9e7b0a_PlaylistManager()
	{
		super("Audioplayer_1606833745_3a9d9e7b0a_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 disables the staleness check, so a file with any timestamp is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606833745_3a9d9e7b0a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the playlist is stale, missing, failed to read, or cancelled. A read that
	 * fails without throwing sets ERROR_LOADING; a cancelled one leaves the status to the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistIo();
		if (loader != null)
		{
			try
			{
				// The clock is read before open, so age is measured from the start of the request.
				// Example: start 1000000, timestamp 900000 gives age 100000, accepted under the
				// one-day default.
				long millisecsAtStart = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long ageMillisecs = millisecsAtStart - loader.timestamp;
					// A positive max age rejects playlists that are too old or dated in the future.
					if ((maxAgeMilliseconds > 0)
						&& ((ageMillisecs < 0) || (ageMillisecs > maxAgeMilliseconds)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// The body is read only after the timestamp check passes. AudioService
						// hears of the playlist before onHandleIntent sends the loaded broadcast.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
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

	/**
	 * Reads the status that putStatusPref stores under "STATUS" and returns UNKNOWN when the key
	 * is absent. valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), Context.MODE_PRIVATE);
		if ((sharedPrefs != null) && sharedPrefs.contains("STATUS"))
		{
			String statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Lets other components seed the playlist that later expand and save requests work on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from write all fall through to
	 * ERROR_SAVING and an error broadcast. Success returns early after SAVED and the saved
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistIo(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSavedBroadcast(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatusPref("STATUS", status);
	}

	private void sendPlaylistSavedBroadcast(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(Audioplayer_1606833745_3a9d9e7b0a_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatusPref(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPrefs = getSharedPreferences(
			ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a readStatus call elsewhere
				// sees the new value once setStatus returns.
				editor.commit();
			}
		}
	}

	private void sendErrorBroadcast(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so callers can query progress without holding a
	 * reference to the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is left alone so the write can finish. Otherwise an active read
		// or write is marked cancelled, and any preparing or expanding expander is cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isReading() || loader.isWriting()))
			{
				loader.state = Playlist.PlaylistIo.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPreparing() || expander.isExpanding()))
		{
			expander.cancel();
		}
		super.onDestroy();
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
				// Loads sent without createLoadIntent get the one-day default. createLoadIntent's
				// explicit 0 turns the check off.
				final long maxAgeMilliseconds = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even when loadPlaylist left the status at LOADING.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
					else if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status distinguishes STALE, NOT_FOUND and ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist seedPlaylist = currentPlaylist;
				if (seedPlaylist != null)
				{
					String seedPlaylistId = seedPlaylist.id;
					// Each resource id defaults to 0 when absent. The four string arrays are
					// passed together to addTracks.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check. Example: null filename and flag true
					// give true, and savePlaylist then rejects the null name with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					if (!cancelled)
					{
						if (seedPlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// The expander starts from the seed's id and title, and copies its
								// description, category, creator and artwork.
								expander = new Playlist.PlaylistExpander(seedPlaylist.id, seedPlaylist.title);
								if (expander != null)
								{
									String[] fileUrls = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions =
										resources.getStringArray(descriptionsResId);
									String[] trackTypeLabels =
										resources.getStringArray(trackTypesResId);
									expander.description = seedPlaylist.description;
									expander.category = seedPlaylist.category;
									expander.creator = seedPlaylist.creator;
									expander.artwork = seedPlaylist.artwork;
									expandedPlaylist = expander.addTracks(fileUrls, titles, descriptions, trackTypeLabels).build();
								}
							}
						}
					}
					// Cancellation is checked after building, so an expanded playlist made before
					// a cancel is dropped and never becomes current.
					if (cancelled || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, seedPlaylistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							// Order: status, AudioService, currentPlaylist, expanded broadcast,
							// then the optional save. A saved or error broadcast from the save
							// always follows the expanded one.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, seedPlaylistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again and decides between SAVED and ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread, so a cancel reaches a job already running on the worker.
		// The cancel intent is still passed to super and queued, and onHandleIntent then ignores
		// it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistIo.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
