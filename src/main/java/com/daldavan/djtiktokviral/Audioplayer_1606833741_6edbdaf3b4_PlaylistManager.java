/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, with
 * the intent action choosing the work. Each step records a PlaylistStatus in a volatile field and
 * in private shared preferences, so static helpers such as readStatus and isLoading can report
 * progress from any context. Results go out as local broadcasts carrying the file name, the
 * playlist id or the status name. The latest loaded or expanded playlist sits in a static field,
 * so an expand or save request acts on whatever an earlier load or expand left there. A cancel
 * intent is caught in onStartCommand on the main thread and flags the loader or expander that is
 * running.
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

public class Audioplayer_1606833741_6edbdaf3b4_PlaylistManager extends IntentService {

    /**
     * The status field starts as UNKNOWN here, but nothing is written to preferences until the
     * first request calls setStatus.
     */
    public Audioplayer_1606833741_6edbdaf3b4_PlaylistManager() {
		super(Audioplayer_1606833741_6edbdaf3b4_PlaylistManager.class.getSimpleName());
		status = PlaylistStatus.UNKNOWN;
    }
    
    // prefix of the actions we receive and the broadcasts we send
    static final String ACTION_PREFIX = "com.daldavan.djtiktokviral.Audioplayer_1606833741_6edbdaf3b4.PlaylistManager.";
    /**
     * Extra keys use a different prefix from actions and broadcasts, so receivers must read extras
     * through these constants rather than building keys from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.daldavan.djtiktokviral.PlaylistManager.extra.";
    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    // shared preferences holding the last status
    private static final String PREFS_NAME = "com.daldavan.djtiktokviral.Audioplayer_1606833741_6edbdaf3b4.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    @Override
    public void onCreate () {
        super.onCreate();
        // Every broadcast helper below uses this manager, so none of them may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
    	// A running loader is cancelled only when the status is not SAVING, so a save that is in
    	// progress is left to finish. The expander is cancelled whenever it is still preparing or
    	// expanding.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
    		loader.state = Playlist.PlaylistIo.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isPreparing() || expander.isExpanding())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the file name is checked, so readers of the stored
                // status see the request as soon as it starts.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is 86400000 ms, which is 24 hours. createLoadIntent
                // always passes 0, which turns the age check off.
                long ageMillis = intent.getLongExtra
                (EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist newPlaylist = loadPlaylist(filename, ageMillis);
                // Cancellation wins over a result: even a playlist that loaded is dropped and
                // reported as CANCELLED_LOADING. The && operators bind tighter than ||, so each
                // null check guards only its own call.
                if (cancelled || loader != null && loader.isCancelled()
                || this.expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (newPlaylist != null) {
                    // On success the status stays as loadPlaylist left it, and the new playlist
                    // replaces currentPlaylist before the broadcast goes out.
                    Intent completedIntent = new Intent();
                    completedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    completedIntent.putExtra(EXTRA_FILENAME, filename);
                    completedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(completedIntent);
                }
                else {
                    // No playlist came back without a cancel, so the status name set by
                    // loadPlaylist, for example STALE or NOT_FOUND, tells receivers why.
                    Intent completedIntent = new Intent();
                    completedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    completedIntent.putExtra(EXTRA_STATUS, status.name());
                    completedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(completedIntent);
                }
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist that an earlier load, an earlier expand or
                // setCurrentPlaylist put in place. With none, the request fails at once.
                Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = source.id;
                // An id that is absent reads as 0, which is never a valid resource id, so the
                // caller must pass all four array ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Both the flag and a file name that is not empty are needed. A null file name
                // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;
                // A cancel that arrived before this point stops the work before any expander is
                // built.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                }
                else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander goes into the field before any work starts, so
                        // onStartCommand and onDestroy can reach it and cancel it.
                        this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = source.description;
                            expander.artwork = source.artwork;
                            // The four arrays are handed over together. Description and artwork
                            // are copied from the source playlist onto the expander before build.
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // As with loading, a cancel during expansion is checked before the result and wins
                // over it.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    // AudioService is told about the expanded playlist before the broadcast.
                    // currentPlaylist is replaced, so a later save acts on the expanded list.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    Intent completedIntent = new Intent();
                    completedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    completedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(completedIntent);
                    if (saveAfterExpanding) {
                        // The save runs on the same worker thread after the broadcast and replaces
                        // EXPANDED with its own SAVING and SAVED or ERROR_SAVING statuses.
                        savePlaylist(expanded, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again after its checks. A null currentPlaylist or a
                // missing file name ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            // ACTION_CANCEL is handled in onStartCommand, before queued work runs
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	// This runs on the main thread while onHandleIntent may be busy on the worker
            	// thread, so the flag and the loader and expander fields are volatile. The cancel
            	// intent is still queued by super.onStartCommand, and onHandleIntent has no branch
            	// for it.
            	cancelled = true;
                if (loader != null) {
                	loader.state = Playlist.PlaylistIo.LoaderState.CANCELLED;
                }
                if (expander != null) {
                	expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load the playlist with a given on-disk file name. If the saved playlist is too old, or if
     * loading is cancelled, fails or raises an error, return null.
     *
     * @param  filename     name of the saved playlist file
     * @param  maxAgeMillis maximum accepted age of the saved playlist, or 0 for no limit
     * @return Playlist or null if we failed to load a sufficiently up to date version
     */

    private Playlist loadPlaylist (String filename, long maxAgeMillis) {
        // The result stays null on every path that fails, goes stale or is cancelled.
        Playlist result = null;
        Playlist.PlaylistIo loader = new Playlist.PlaylistIo();
        // The loader is published to the field before open, so a cancel that arrives during open
        // can still reach it.
        this.loader = loader;
        if (loader != null) {
            try {
                // The time is taken before open, so the age is measured from when the request
                // began.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillis = (now - loader.timestamp);
                    // Example: timestamp 25 hours ago gives 90000000 ms, which is over 86400000, so
                    // the playlist is STALE. A negative age, meaning a save time in the future, is
                    // also treated as stale.
                    if (maxAgeMillis > 0L && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    // The file is read only after the age check passes. AudioService is told about
                    // the playlist before it is returned.
                    result = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            }
            catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
       }
       return result;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet. writeStatus stores only enum names, so
     * valueOf reads back the same constant.
     */
    static PlaylistStatus readStatus (ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * The status and the loader and expander fields are volatile because main-thread callbacks
     * read them or write to them while the worker thread runs.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistIo loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The current playlist is static, so it outlives each service instance and is shared with
     * setCurrentPlaylist and getCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Once set, the cancelled flag stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    static void setCurrentPlaylist (Playlist playlist) {
    	currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist () {
    	return currentPlaylist;
    }

    /**
     * These checks read the status from preferences, not from the field, so they work without a
     * live service instance.
     */
    static boolean isExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.EXPANDING);

    }

    /**
     * EXPANDING counts as loading here, so an expansion in progress makes this return true.
     */
    static boolean isLoading (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving here.
     */
    static boolean isSaving (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent (Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606833741_6edbdaf3b4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age limit in loadPlaylist, so a playlist built by this
        // intent loads however old its saved copy is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    private static final String EXTRA_PLAYLIST_ID =
    EXTRA_PREFIX+"PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
    EXTRA_PREFIX+"FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
    EXTRA_PREFIX+"TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
    EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    private static final String BROADCAST_PLAYLIST_LOADED =
    ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String EXTRA_FILENAME =
    EXTRA_PREFIX+"FILENAME";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
    ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED =
    ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
    ACTION_PREFIX+"broadcast.ERROR";
    private static final String EXTRA_STATUS =
    EXTRA_PREFIX+"STATUS";

    private void broadcastSaved (String filename) {
    	Intent intent = new Intent();
   	    intent.setAction(BROADCAST_PLAYLIST_SAVED);
   	    intent.addCategory(Intent.CATEGORY_DEFAULT);
   	    intent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so once this returns, readStatus from any thread sees the new
     * status.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    private void writeStatus (String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the current field, so every caller sets the status first.
     * File name and playlist id are added only when not null.
     */
    private void broadcastError (String filename, String playlistId) {
    	Intent intent = new Intent();
   	    intent.setAction(BROADCAST_ERROR);
   	    intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
    	broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save a given playlist to the internal filesystem using a name provided as a parameter.  The
     * filename is passed in separately; it is not taken from the playlist itself.
     *
     * @param  playlist the playlist to save
     * @param  filename name of the file to save to
     */

    private void savePlaylist (Playlist playlist, String filename) {
        // A null playlist or a null or empty file name fails at once, before any file is touched.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        Playlist.PlaylistIo saver = new Playlist.PlaylistIo(playlist);
        // The saver sits in the loader field, so a cancel intent can mark it too. onDestroy leaves
        // it alone while the status is SAVING.
        this.loader = saver;
        if (saver == null) {
            return;
        }
        try {
            // SAVED is set only after write returns without an exception, and the saved broadcast
            // follows.
            saver.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

}
