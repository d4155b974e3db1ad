/*
 * Runs playlist load, expand, save and cancel requests one at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every status change goes through
 * setStatus, which keeps it in a volatile field and commits it to private shared preferences, so
 * the static getStatus helpers can read it from any component. The most recently loaded or
 * expanded playlist lives in a static field, so an expand or save works on whatever an earlier
 * request left there. Cancel requests act in onStartCommand, before the intent is queued, by
 * flagging the task objects that the worker is running.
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

public class Audioplayer_1606923696_b37d45047d_PlaylistManager extends IntentService {

    public Audioplayer_1606923696_b37d45047d_PlaylistManager() {
        super(Audioplayer_1606923696_b37d45047d_PlaylistManager.class.getSimpleName());
    }

    /**
     * Action and broadcast names are built from PREFIX, while extra keys use the shorter
     * EXTRA_PREFIX, so senders and receivers must use these constants rather than retyping the
     * strings.
     */
    private static final String PREFIX = "com.daldavan.djtiktokviral.Audioplayer_1606923696_b37d45047d.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.daldavan.djtiktokviral.PlaylistManager.extra.";
    private static final String PREFS_NAME = "com.daldavan.djtiktokviral.Audioplayer_1606923696_b37d45047d.PlaylistManager";

    private static final String ACTION_LOAD    = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND  = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE    = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL  = PREFIX + "action.CANCEL";

    private static final String EXTRA_FILE_RES_ID   = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESC_RES_ID   = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPE_RES_ID  = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME         = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE          = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPAND = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX = PREFIX + "broadcast." ;
    private static final String BROADCAST_PLAYLIST_LOADED           = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_EXTRA_STATUS              = EXTRA_PREFIX + "STATUS";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED       = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED         = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED            = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                     = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_EXTRA_PLAYLIST_ID         = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String PREFS_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are written by onStartCommand on the main thread and read by the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistIo loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Only this instance's view of the status; getStatus reads the committed preference copy
     * instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty;
     * EXPAND and SAVE read it, and LOAD and a successful EXPAND replace it.
     */
    private static Playlist loadedPlaylist;

    public static String getActionPrefix() {
        return PREFIX;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606923696_b37d45047d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load built here never
        // ends as STALE.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet; the stored value is an enum name
     * written by saveStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_STATUS)) {
            String value = settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name() );
            status = PlaylistStatus.valueOf( value );
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Each branch sets its status before any broadcast, because broadcastError copies
                // the current status into the intent.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Used only when the extra is absent: 86400000 ms is 24 hours.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);    // 24hrs
                if ( filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Returns null for STALE, NOT_FOUND and failed loads, and loadPlaylist has already
                // recorded which of these applied.
                Playlist playlist = loadPlaylist( filename, maxAge );
                // Cancellation wins over the load result, because a cancel may land after
                // loadPlaylist has returned a playlist.
                if (cancelled ||
                    (loadTask != null && loadTask.isCancelled()) ||
                    (expandTask != null && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if ( playlist == null ) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    setLoadedPlaylist(playlist);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist already placed by an earlier LOAD or by
                // setLoadedPlaylist.
                final Playlist playlist = getLoadedPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = playlist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILE_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESC_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPE_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, so with the flag set it reaches savePlaylist,
                // which rejects it with ERROR_SAVING.
                final boolean shouldSaveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false));

                Playlist p = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is kept in the field so that onStartCommand and onDestroy
                        // can cancel it while addTracks runs.
                        expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expandTask != null) {
                            String[] filenameArray = resources.getStringArray(filesResId);
                            String[] titlesArray = resources.getStringArray(titlesResId);
                            String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                            expandTask.description = playlist.description;
                            expandTask.category = playlist.category;
                            expandTask.artwork = playlist.artwork;

                            // The four resource arrays are passed side by side to addTracks, and
                            // header fields are copied from the loaded playlist first.
                            p = expandTask
                                .addTracks(filenameArray, titlesArray, descriptionsArray, trackTypesArray)
                                .build();
                        }
                    }
                }
                // Checked after the build, since a cancel arriving during addTracks is seen only
                // through the expander's own flag.
                if ( expandTask != null && expandTask.isCancelled() ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if ( p == null ) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(p);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so receivers that call
                    // getLoadedPlaylist see the expanded list.
                    setLoadedPlaylist(p);
                    broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // The save runs on this same worker call, after EXPANDED has been broadcast,
                    // and sends its own SAVED or ERROR broadcast.
                    if ( shouldSaveAfter ) {
                        savePlaylist( p, filename );
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static field holds; a null playlist or empty filename ends as
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Reports failure through the status and broadcasts rather than by returning a value.
     */
    private void savePlaylist(Playlist p, String filename ) {
        if ( p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Stored in loadTask so that a cancel from onStartCommand can flag the writer through its
        // state.
        loadTask = new Playlist.PlaylistIo(p);
        if ( loadTask == null ) {
            return;
        }
        try {
            loadTask.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;
        loadTask = new Playlist.PlaylistIo();
        if (loadTask == null) {
            return p;
        }
        try {
            // Captured before open, so the age is measured from the start of this load.
            final long now = System.currentTimeMillis();
            loadTask.open( this, filename );

            if ( !loadTask.isCancelled() && !loadTask.isFailed() ) {
                // determine if playlist is too old
                long age = now - loadTask.timestamp;
                // A negative age means the stored timestamp is in the future, which is also
                // treated as stale; for example, with a max age of 86400000 and a file written 25
                // hours ago, the age is 90000000, so the load ends as STALE without reading
                // tracks.
                if (maxAge > 0 && (age < 0  || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return p;
                }
                // Status becomes FRESH only after the read returns without throwing.
                p = loadTask.read(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(p);
            } else if (loadTask.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    private void setStatus( PlaylistStatus status ) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void saveStatus( String key, PlaylistStatus status ) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ( settings != null ) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made right after setStatus sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when they are non-null, so receivers must
     * tolerate either being absent.
     */
    private void broadcastError( String filename, String playlistId ) {
        Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_ERROR);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        if ( filename != null ) {
            bIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if ( playlistId != null ) {
            bIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId );
        }
        broadcastManager.sendBroadcast(bIntent);
    }

    private void broadcastPlaylistSaved( String filename ) {
        Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An IntentService queues intents on a single worker, so a cancel must act here, on the
        // main thread, to reach work that is already running.
        if ( intent != null ) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // flag the task to be cancelled
                cancelled = true;
                // cancel internal loading/command-processing tasks if possible
                if (loadTask != null) {
                    // Setting the state directly lets a read or write that is running stop at its
                    // next check.
                    loadTask.state = Playlist.PlaylistIo.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // halt service if possible
                stopSelf();
            }
        }
        // The cancel intent is still queued and later reaches onHandleIntent, where its branch
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // cancel internal loading/command-processing tasks if possible
        if ( status != PlaylistStatus.SAVING ) {
            // While saving, the IO task is left alone so that a write in progress is not flagged
            // as cancelled.
            if (loadTask != null && (loadTask.isReading() || loadTask.isWriting())) {
                loadTask.state = Playlist.PlaylistIo.LoaderState.CANCELLED;
            }
        }
        if (expandTask != null && (expandTask.isPreparing() || expandTask.isExpanding())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }
}
