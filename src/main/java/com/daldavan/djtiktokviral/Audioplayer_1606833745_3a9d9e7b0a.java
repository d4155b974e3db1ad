/*
 * Shows the current playlist as a grid of tiles and drives playback and the track-info dialogs.
 * onCreate starts and binds the cache service, listens for playlist broadcasts and asks the
 * playlist manager to load the saved playlist. If none loads, the receiver seeds a playlist and
 * requests an expand that saves it. Taps load a track through TrackLoader once the cache service
 * is bound, and its listener passes the result to handleLoadResult. Long presses show dialog 3
 * while tags are read, and the helper callbacks use the static methods here to end the request,
 * compose the text and replace it with dialog 2.
 */
package com.daldavan.djtiktokviral;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the playlist's tracks as tiles. A tap plays a track, a long press shows its
 * info.
 */
public class Audioplayer_1606833745_3a9d9e7b0a extends AppCompatActivity
		implements View.OnClickListener, View.OnLongClickListener
{
	/**
	 * The private file that holds the cache map, selected through switchCache once the service is
	 * bound.
	 */
	static final String CACHE_FILENAME = "audio_cache.json";
	/**
	 * Loaded on every create. When it is missing, the expand writes it, so the next launch loads
	 * it.
	 */
	static final String PLAYLIST_FILENAME = "playlist.json";

	/**
	 * These fields feed dialog 2: the title comes from infoTitle, and composeInfoText reads the
	 * artist, album, year and path.
	 */
	String infoTitle = "";
	String infoArtist = "";
	String infoAlbum = "";
	String infoYear = "";
	String infoComment = "";
	String infoPath = "";
	/**
	 * Only the unable-to-play toast reads this, and this class never assigns it.
	 */
	String errorFilename = "";
	/**
	 * Cleared on each long press, before the info read starts.
	 */
	boolean trackInfoReady;
	// the track whose info is being read
	private AudioItem infoItem;
	private String infoText = "";
	/**
	 * Null until the service connects and again after it disconnects, so both click handlers check
	 * it.
	 */
	private AudioCacheService cacheService;
	/**
	 * The adapter's backing list, replaced as a whole by the playlist receiver.
	 */
	private final List<AudioItem> tracks = new ArrayList<>();
	private final TrackAdapter adapter = new TrackAdapter();
	private final ServiceConnection connection = new CacheConnection();
	private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();

	// handles the result of getting a track's file: plays it or names the file that failed
	static void handleLoadResult(Audioplayer_1606833745_3a9d9e7b0a outer, AudioItem item, LoadResult result) {
		if (result.success) {
			// AudioService releases any player it already has, so this replaces whatever is
			// playing, with the item's title in its notification.
			outer.startService(new Intent(AudioService.ACTION_PLAY, null, outer, AudioService.class)
					.putExtra(AudioService.EXTRA_PATH, result.path)
					.putExtra(AudioService.EXTRA_TITLE, item.title));
		} else {
			// The toast names errorFilename, not the result's path.
			Toast.makeText(outer, outer.getString(R.string.unable_to_play, outer.errorFilename), Toast.LENGTH_LONG).show();
		}
	}

	// composes the info dialog's text from the info fields
	static void composeInfoText(Audioplayer_1606833745_3a9d9e7b0a outer) {
		// The track title is not part of this text, because it is the dialog's title.
		outer.infoText = outer.getString(R.string.track_info, outer.infoArtist, outer.infoAlbum, outer.infoYear, outer.infoPath);
	}

	// ends the pending track-info request
	static void endInfoRequest(Audioplayer_1606833745_3a9d9e7b0a outer) {
		// With no item pending, a rebuilt dialog 3 has an empty title.
		outer.infoItem = null;
	}

	// drops the shown info dialog, so that showDialog(2) builds it anew
	static void removeInfoDialog(Audioplayer_1606833745_3a9d9e7b0a outer) {
		// A managed dialog is built once per id and then reused, so without this showDialog(2)
		// would show the previous track's text.
		outer.removeDialog(2);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		RecyclerView view = findViewById(R.id.tracks);
		// The starting column count comes from a resource.
		view.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.default_columns)));
		view.setAdapter(adapter);
		// the cache lies in shared storage
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// AudioCacheMap places downloaded files in the public Music folder, which needs write
			// access to shared storage.
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}
		// The service is started as well as bound, so it keeps running after this activity
		// unbinds.
		startService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
		IntentFilter filter = new IntentFilter(Audioplayer_1606833745_3a9d9e7b0a_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audioplayer_1606833745_3a9d9e7b0a_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audioplayer_1606833745_3a9d9e7b0a_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		// A broadcast that carries the default category only matches filters that list it, and
		// AudioCacheSaver.answer adds it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// The load is requested after the receiver is registered, so its answer cannot arrive
		// unheard.
		startService(Audioplayer_1606833745_3a9d9e7b0a_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		// This mirrors the registration and the bind in onCreate.
		unbindService(connection);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// This is the only menu item, so onOptionsItemSelected does not check which one was
		// chosen.
		menu.add(R.string.settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		startActivity(new Intent(this, SettingsActivity.class));
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows the composed info and is built from the fields as they are at its first
		// show.
		if (id == 2) {
			return new AlertDialog.Builder(this)
					.setTitle(infoTitle)
					.setMessage(infoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		// Dialog 3 is the reading placeholder, titled with the pending item.
		if (id == 3) {
			return new AlertDialog.Builder(this)
					.setTitle(infoItem != null ? infoItem.title : "")
					.setMessage(R.string.reading_track_info)
					.create();
		}
		return super.onCreateDialog(id);
	}

	// plays a tile's track
	@Override
	public void onClick(View view) {
		// The tag is set in onBindViewHolder.
		AudioItem item = (AudioItem) view.getTag();
		// Taps made before the cache service connects are ignored.
		if (cacheService != null) {
			new TrackLoader(this, cacheService, item.path, new Audioplayer_1606833745_3a9d9e7b0a_LoadResultListener(this, item)).load();
		}
	}

	// shows a tile's track info, with its tags once the track is cached
	@Override
	public boolean onLongClick(View view) {
		AudioItem item = (AudioItem) view.getTag();
		infoItem = item;
		trackInfoReady = false;
		showDialog(3);
		// Only a cached track has a local file to read tags from. Otherwise the fallback runs, and
		// since long presses arrive on the UI thread, runOnUiThread runs it at once.
		if (cacheService != null && cacheService.isCached(item.path)) {
			TrackInfo.read(cacheService.getPath(item.path),
					new Audioplayer_1606833745_3a9d9e7b0a_TrackInfoCallback(this, item),
					new Audioplayer_1606833745_3a9d9e7b0a_TrackInfoFailureTask(this));
		} else {
			runOnUiThread(new Audioplayer_1606833745_3a9d9e7b0a_ShowTrackInfoTask(this, item));
		}
		return true;
	}

	private final class CacheConnection implements ServiceConnection {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// This assumes the service's binder is a LocalBinder.
			cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
			// The cache file is chosen only once the service exists.
			cacheService.switchCache(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	}

	/**
	 * Shows a loaded or expanded playlist. When none was saved, a seed playlist is expanded with
	 * the app's tracks and saved.
	 */
	private final class PlaylistReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// No saved playlist: the receiver seeds one with the package name as id and the app
			// name as title, then expands it from the resource arrays and saves it under
			// PLAYLIST_FILENAME.
			if (Audioplayer_1606833745_3a9d9e7b0a_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				Audioplayer_1606833745_3a9d9e7b0a_PlaylistManager.setCurrentPlaylist(
						new Playlist(getPackageName(), getString(R.string.app_name)));
				startService(new Intent(Audioplayer_1606833745_3a9d9e7b0a_PlaylistManager.getActionPrefix() + "action.EXPAND",
						null, context, Audioplayer_1606833745_3a9d9e7b0a_PlaylistManager.class)
						.putExtra(Audioplayer_1606833745_3a9d9e7b0a_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
						.putExtra(Audioplayer_1606833745_3a9d9e7b0a_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
						.putExtra(Audioplayer_1606833745_3a9d9e7b0a_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
						.putExtra(Audioplayer_1606833745_3a9d9e7b0a_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
						.putExtra(Audioplayer_1606833745_3a9d9e7b0a_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
						.putExtra(Audioplayer_1606833745_3a9d9e7b0a_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
			} else {
				// A loaded or expanded playlist both lead to rereading the manager's current
				// playlist.
				tracks.clear();
				tracks.addAll(Audioplayer_1606833745_3a9d9e7b0a_PlaylistManager.getCurrentPlaylist().tracks);
				adapter.notifyDataSetChanged();
			}
		}
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TileHolder> {
		@Override
		public TileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			TextView tile = (TextView) getLayoutInflater().inflate(R.layout.tile, parent, false);
			// This activity is the listener for every tile.
			tile.setOnClickListener(Audioplayer_1606833745_3a9d9e7b0a.this);
			tile.setOnLongClickListener(Audioplayer_1606833745_3a9d9e7b0a.this);
			return new TileHolder(tile);
		}

		@Override
		public void onBindViewHolder(TileHolder holder, int position) {
			AudioItem item = tracks.get(position);
			// The tag lets the click handlers find the tile's track.
			holder.itemView.setTag(item);
			((TextView) holder.itemView).setText(item.title);
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}

	private static final class TileHolder extends RecyclerView.ViewHolder {
		TileHolder(View tile) {
			super(tile);
		}
	}
}
