/*
 * Drives the launcher activity under Robolectric against tracks that Host serves, and checks the
 * tile grid, playback, track info, adaptive column count and the settings screen. setUp boots Host
 * and keeps the served base URL. Each test then calls start(), which may first write a playlist so
 * the activity loads it instead of its seeded list. The helpers act on the tiles of the
 * RecyclerView and use Host.await to wait for services, caches and dialogs, which answer
 * asynchronously. start must run before titles, spanCount, download or longPressForInfo, because
 * they read the player and tiles fields it sets.
 */
package com.daldavan.djtiktokviral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// a screen 1600 px wide (w1600dp at mdpi)
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1600dp-h900dp")
public class PlayerTest {

	/**
	 * URL prefix from Host.serve. start prepends it to each track name to form the AudioItem path,
	 * and the expected "Path:" lines rebuild the same URI from it.
	 */
	private String base;
	private Audioplayer_1606833745_3a9d9e7b0a player;
	private RecyclerView tiles;

	@Before
	public void setUp() throws Exception {
		Host.boot();
		base = Host.serve();
	}

	// saves a playlist of the served tracks where the launcher looks for one, unless none is given
	private void start(String... names) throws IOException {
		// With no names nothing is written, so the activity falls back to its seeded playlist,
		// which the first test expects to show Beat, Drop and Loop.
		if (names.length > 0) {
			Playlist playlist = new Playlist("test", "Test list");
			for (String name : names) {
				playlist.tracks.add(new AudioItem(base + name, name, "", "audio/wav"));
			}
			// Written under the activity's own PLAYLIST_FILENAME before the activity is built, so
			// it is already there when the launch reads it.
			new Playlist.PlaylistIo(playlist).write(Host.app(), Audioplayer_1606833745_3a9d9e7b0a.PLAYLIST_FILENAME);
		}
		player = Robolectric.buildActivity(Audioplayer_1606833745_3a9d9e7b0a.class).setup().get();
		tiles = player.findViewById(R.id.tracks);
		// Waits until at least one tile is laid out, because the helpers index the grid's children
		// directly and would fail on an empty grid.
		Host.await(() -> tiles.getChildCount() > 0);
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < tiles.getChildCount(); i++) {
			titles.add(((TextView) tiles.getChildAt(i)).getText().toString());
		}
		return titles;
	}

	private int spanCount() {
		return ((GridLayoutManager) tiles.getLayoutManager()).getSpanCount();
	}

	// taps a tile and waits until its track is cached
	private String download(int tile) {
		AudioCacheService cache = Host.service(AudioCacheService.class);
		// The tile's tag holds its AudioItem, and that item's served URI is the key the cache
		// service answers isCached and getPath for.
		String uri = ((AudioItem) tiles.getChildAt(tile).getTag()).path;
		tiles.getChildAt(tile).performClick();
		Host.await(() -> cache.isCached(uri));
		return cache.getPath(uri);
	}

	private String longPressForInfo(int tile) {
		// Clears the flag first, so the await waits for this long press and does not pass on a
		// flag left set by an earlier one.
		player.trackInfoReady = false;
		tiles.getChildAt(tile).performLongClick();
		Host.await(() -> player.trackInfoReady);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Joins dialog title and message as "title|message", so a single assertEquals checks both.
		return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText() + "|"
				+ ((TextView) dialog.findViewById(android.R.id.message)).getText();
	}

	@Test
	public void startSeedsExpandsAndSavesThePlaylistAndSwitchesTheCache() throws IOException {
		start();
		assertEquals(Arrays.asList("Beat", "Drop", "Loop"), titles());
		// The activity saves the seeded playlist asynchronously, so the status is polled until
		// SAVED before the file is read back.
		Host.await(() -> Audioplayer_1606833745_3a9d9e7b0a_PlaylistManager.readStatus(player) == PlaylistStatus.SAVED);
		// The anonymous subclass opens the file in its initializer and then reads it; the saved
		// list must hold the three seeded tracks.
		assertEquals(3, new Playlist.PlaylistIo() {{ open(Host.app(), Audioplayer_1606833745_3a9d9e7b0a.PLAYLIST_FILENAME); }}
				.read(Host.app()).tracks.size());
		assertTrue(tiles.getLayoutManager() instanceof ColumnGridLayoutManager);
		// Host.started records started intents. One must target AudioCacheLoader and carry the
		// activity's CACHE_FILENAME as the cache's file name.
		assertTrue(Host.started.stream().anyMatch(i -> i.getComponent().getClassName().equals(AudioCacheLoader.class.getName())
				&& Audioplayer_1606833745_3a9d9e7b0a.CACHE_FILENAME.equals(i.getStringExtra(AudioCacheService.EXTRA_FILENAME))));
	}

	@Test
	public void tapPlaysTheDownloadedTrackAndAFailedOneIsNamed() throws IOException {
		start("beat.wav", "missing.mp3");
		String path = download(0);
		AudioService audio = Host.service(AudioService.class);
		// The foreground notification appears only after playback starts. Its title is the track's
		// title and its text is the playlist title "Test list".
		Host.await(() -> shadowOf(audio).getLastForegroundNotification() != null);
		Notification notification = shadowOf(audio).getLastForegroundNotification();
		assertEquals("beat.wav", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Test list", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(path, Host.service(AudioCacheService.class).getPath(base + "beat.wav"));

		// The second tile's track does not play, and the toast names it by its title.
		tiles.getChildAt(1).performClick();
		Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Unable to play missing.mp3", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressShowsTheTagsOfACachedTrack() throws IOException {
		start("beat.wav");
		String path = download(0);
		// Tags are registered under the cached local path, since that is what is read. The
		// dialog's Path line still shows the served URI.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Viral");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		assertEquals("beat.wav|Artist: DJ\nAlbum: Viral\nYear: 2020\nPath: " + base + "beat.wav", longPressForInfo(0));
	}

	@Test
	public void trackInfoFallsBackForAnUncachedTrackAndReportsAFailedRead() throws IOException {
		start("beat.wav", "drop.wav");
		// A track that is not cached shows empty Artist, Album and Year fields but still shows its
		// path.
		assertEquals("drop.wav|Artist: \nAlbum: \nYear: \nPath: " + base + "drop.wav", longPressForInfo(1));

		String path = download(0);
		// Makes the shadow retriever throw for that cached file, so the long press ends in a toast
		// instead of a dialog.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
		tiles.getChildAt(0).performLongClick();
		Host.await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void adaptiveColumnsFitTheReferenceTileWidthUnlessTurnedOff() throws IOException {
		// reference 1080 px over 3 columns: 1600 px fit 4 tiles of 400 px best
		start();
		// 1600 px over 4 columns gives 400 px tiles, the closest to the 360 px reference of 1080
		// px over 3.
		assertEquals(4, spanCount());
		// attached again, the grid searches from the default count once more
		ViewGroup parent = (ViewGroup) tiles.getParent();
		parent.removeView(tiles);
		parent.addView(tiles);
		assertEquals(4, spanCount());
		// commit writes synchronously, so the next start already reads adaptive columns as off and
		// keeps the default 3.
		android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
				.putBoolean(LayoutPrefs.KEY_ADAPTIVE_COLUMNS, false).commit();
		start();
		assertEquals(3, spanCount());
	}

	@Test
	public void settingsOpenFromTheMenuAndTheirWrappingCheckboxTogglesAdaptiveColumns() throws IOException {
		start();
		// Menu item 0 opens settings. The intent it started is used to build SettingsActivity.
		shadowOf(player).clickMenuItem(0);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(player).getNextStartedActivity()).setup().get();
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
				settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
		View row = fragment.getListView().getChildAt(0);
		// The title may wrap, so its max lines must not be 1.
		assertNotEquals(1, ((TextView) row.findViewById(android.R.id.title)).getMaxLines());
		// The first click turns adaptive columns off from its default of on, and the second turns
		// it back on.
		row.performClick();
		assertFalse(LayoutPrefs.useAdaptiveColumns(settings));
		row.performClick();
		assertTrue(LayoutPrefs.useAdaptiveColumns(settings));
	}
}
