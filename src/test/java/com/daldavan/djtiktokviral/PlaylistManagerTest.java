/*
 * Tests the playlist manager service through intents. Each request goes through app.startService
 * while the test records the broadcasts that answer it, then checks the answer's action, its
 * status extra and the status that readStatus returns. The current playlist is static state, set
 * with setCurrentPlaylist and read with getCurrentPlaylist, so tests set or clear it before the
 * request that depends on it. held pauses the worker in the middle of a request by holding the
 * status preferences' disk-write lock. This lets a test inspect in-progress status and queue
 * further requests behind it. Two other versions of the manager are checked for load failure and
 * cancellation through their own action prefixes.
 */
package com.daldavan.djtiktokviral;

import static com.daldavan.djtiktokviral.Audioplayer_1606833745_3a9d9e7b0a_PlaylistManager.*;
import static com.daldavan.djtiktokviral.PlaylistStatus.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * One hour in milliseconds, used for save ages and max ages.
	 */
	private static final long HOUR = 3600000L;
	private Application app;

	@Before
	public void setUp() {
		Host.boot();
		app = Host.app();
	}

	@Test
	public void savedPlaylistLoadsBackWithItsTracksAndMetadata() {
		Playlist mix = playlist("mix", "a", "b");
		setCurrentPlaylist(mix);
		assertEquals("mix.json", send(save("mix.json"), BROADCAST_PLAYLIST_SAVED, SAVED).getStringExtra(EXTRA_FILENAME));
		// Clears the current playlist, so the playlist present after the load can only have come
		// from the file.
		setCurrentPlaylist(null);
		assertEquals("mix", send(createLoadIntent(app, "mix.json"), BROADCAST_PLAYLIST_LOADED, FRESH).getStringExtra(EXTRA_PLAYLIST_ID));
		// The loaded playlist is a new object with the same text as the one saved.
		assertNotSame(mix, getCurrentPlaylist());
		assertEquals(text(mix), text(getCurrentPlaylist()));
	}

	@Test
	public void loadOfAMissingFileOrAnEmptyNameFails() {
		assertEquals("none.json", send(createLoadIntent(app, "none.json"), BROADCAST_PLAYLIST_NOT_LOADED, NOT_FOUND).getStringExtra(EXTRA_FILENAME));
		// An empty name fails as BROADCAST_ERROR with ERROR_LOADING, not as PLAYLIST_NOT_LOADED
		// like a missing file.
		send(createLoadIntent(app, ""), BROADCAST_ERROR, ERROR_LOADING);
	}

	@Test
	public void aFileThatIsNoPlaylistEndsTheLoadInErrorLoadingInEachVersion() throws Exception {
		// Content that is not JSON, so reading fails after the file is found.
		StorageUtils.writePrivateFile(app, "bad.json", "no playlist");
		send(createLoadIntent(app, "bad.json"), BROADCAST_PLAYLIST_NOT_LOADED, ERROR_LOADING);
		for (Intent load : new Intent[] {Audioplayer_1606833741_6edbdaf3b4_PlaylistManager.createLoadIntent(app, "bad.json"),
				Audioplayer_1606923696_b37d45047d_PlaylistManager.createLoadIntent(app, "bad.json")}) {
			// Strips "action.LOAD" from the action to get that version's prefix, for example
			// "p.action.LOAD" gives "p.". The broadcast name appends to that prefix, and the
			// preferences file is the prefix without its last character.
			String prefix = load.getAction().replace("action.LOAD", "");
			List<Intent> got = Host.record(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			app.startService(load);
			Host.await(() -> got.size() == 1);
			assertEquals(ERROR_LOADING.name(), got.get(0).getStringExtra(EXTRA_STATUS));
			// Each version also stores the failure in its own preferences under "STATUS", as the
			// enum name.
			assertEquals(ERROR_LOADING.name(), app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null));
		}
	}

	@Test
	public void maxAgeRejectsOldAndFutureSaveTimesUnlessZero() throws Exception {
		saveAged("old.json", 2 * HOUR);
		saveAged("future.json", -HOUR);
		saveAged("recent.json", 60000);
		saveAged("day.json", 25 * HOUR);
		// With a one-hour max age, a save two hours old or one hour in the future is STALE, while
		// one a minute old is FRESH.
		send(load("old.json", HOUR), BROADCAST_PLAYLIST_NOT_LOADED, STALE);
		send(load("future.json", HOUR), BROADCAST_PLAYLIST_NOT_LOADED, STALE);
		send(load("recent.json", HOUR), BROADCAST_PLAYLIST_LOADED, FRESH);
		// The same two-hour-old file loads FRESH through createLoadIntent, unlike the bare LOAD
		// request below, so the intent that createLoadIntent builds does not apply the one-day
		// default.
		send(createLoadIntent(app, "old.json"), BROADCAST_PLAYLIST_LOADED, FRESH);
		// without the extra the max age is one day
		send(request("LOAD").putExtra(EXTRA_FILENAME, "day.json"), BROADCAST_PLAYLIST_NOT_LOADED, STALE);
	}

	@Test
	public void expandTakesTheArrayTracksInOrderAndSavesOnlyWhenAsked() {
		Playlist expected = expanded();
		assertEquals(3, expected.tracks.size());
		setCurrentPlaylist(seed());
		// Expanding without the save flag answers with the seed's id and writes no file.
		assertEquals("seed", send(expand("e.json", false), BROADCAST_PLAYLIST_EXPANDED, EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
		assertEquals(text(expected), text(getCurrentPlaylist()));
		assertFalse(app.getFileStreamPath("e.json").exists());

		setCurrentPlaylist(seed());
		// With the save flag there are two answers, PLAYLIST_EXPANDED and then PLAYLIST_SAVED, and
		// the status ends as SAVED.
		List<Intent> got = send(expand("e.json", true), 2);
		assertEquals(BROADCAST_PLAYLIST_EXPANDED, got.get(0).getAction());
		assertEquals(BROADCAST_PLAYLIST_SAVED, got.get(1).getAction());
		assertEquals(SAVED, readStatus(app));
		setCurrentPlaylist(null);
		send(createLoadIntent(app, "e.json"), BROADCAST_PLAYLIST_LOADED, FRESH);
		assertEquals(text(expected), text(getCurrentPlaylist()));
	}

	@Test
	public void expandOrSaveWithoutPlaylistOrNameIsAnError() {
		setCurrentPlaylist(null);
		send(expand("x.json", true), BROADCAST_ERROR, ERROR_EXPANDING);
		send(save("x.json"), BROADCAST_ERROR, ERROR_SAVING);
		setCurrentPlaylist(seed());
		// This SAVE has a playlist but no filename extra, and still fails with ERROR_SAVING and
		// writes nothing.
		send(request("SAVE"), BROADCAST_ERROR, ERROR_SAVING);
		assertFalse(app.getFileStreamPath("x.json").exists());
	}

	@Test
	public void cancelEndsTheRunningLoadAndTheQueuedExpand() throws Exception {
		// Gives the LOAD a real file, so it is the cancel and not a missing file that stops it.
		new Playlist.PlaylistIo(playlist("c", "a")).write(app, "c.json");
		Playlist seed = seed();
		setCurrentPlaylist(seed);
		// CANCEL arrives while the LOAD has started and the EXPAND waits; the SAVE after them ends the run
		List<Intent> got = held(LOADING, "L", createLoadIntent(app, "c.json"), expand("ce.json", true),
				request("CANCEL"), save("s.json"));
		Host.awaitAction(got, BROADCAST_PLAYLIST_SAVED);
		// Only the failures carry a status, so the SAVE's answer shows "null".
		assertEquals(BROADCAST_ERROR + " " + CANCELLED_LOADING + ", " + BROADCAST_ERROR + " " + CANCELLED_EXPANDING + ", "
				+ BROADCAST_PLAYLIST_SAVED + " null", answers(got));
		// The current playlist is the same seed object, so the cancelled load never replaced it
		// and the cancelled expand never saved ce.json.
		assertSame(seed, getCurrentPlaylist());
		assertFalse(app.getFileStreamPath("ce.json").exists());
	}

	@Test
	public void aCancelBeforeAQueuedExpandEndsItCancelledOnceInTheLoadedPlaylistVersion() {
		String prefix = Audioplayer_1606923696_b37d45047d_PlaylistManager.getActionPrefix();
		Audioplayer_1606923696_b37d45047d_PlaylistManager.setLoadedPlaylist(seed());
		List<Intent> got = Host.record(prefix + "broadcast.ERROR", prefix + "broadcast.PLAYLIST_SAVED");
		for (String action : new String[] {"CANCEL", "EXPAND", "SAVE"}) {
			// Reuses the expand extras but replaces the action with this version's prefix and
			// targets its class.
			app.startService(expand("b.json", false).setAction(prefix + "action." + action)
					.setClass(app, Audioplayer_1606923696_b37d45047d_PlaylistManager.class));
		}
		Host.awaitAction(got, prefix + "broadcast.PLAYLIST_SAVED");
		// The CANCEL sent before the EXPAND still ends that queued EXPAND with a single
		// CANCELLED_EXPANDING answer, and the SAVE after it succeeds.
		assertEquals(prefix + "broadcast.ERROR " + CANCELLED_EXPANDING + ", " + prefix + "broadcast.PLAYLIST_SAVED null", answers(got));
	}

	@Test
	public void statusReportsEachStep() throws Exception {
		// Before any request the status is UNKNOWN and no flag is set.
		assertStatus(UNKNOWN, "");
		setCurrentPlaylist(seed());
		// An expand that saves sets all three flags while it runs.
		List<Intent> got = held(EXPANDING, "ELS", expand("st.json", true));
		Host.await(() -> got.size() == 2);
		assertStatus(SAVED, "");
		List<Intent> loaded = held(LOADING, "L", createLoadIntent(app, "st.json"));
		Host.await(() -> loaded.size() == 1);
		assertStatus(FRESH, "");
		List<Intent> saved = held(SAVING, "S", save("st.json"));
		Host.await(() -> saved.size() == 1);
		assertStatus(SAVED, "");
	}

	private Intent request(String action) {
		// Builds an explicit intent from this manager's action prefix, so the service receives it
		// without intent resolution.
		return new Intent(getActionPrefix() + "action." + action, null, app, Audioplayer_1606833745_3a9d9e7b0a_PlaylistManager.class);
	}

	private Intent save(String filename) {
		return request("SAVE").putExtra(EXTRA_FILENAME, filename);
	}

	private Intent load(String filename, long maxAge) {
		return createLoadIntent(app, filename).putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
	}

	private Intent expand(String filename, boolean save) {
		return request("EXPAND").putExtra(EXTRA_FILES_RES_ID, R.array.track_files)
				.putExtra(EXTRA_TITLES_RES_ID, R.array.track_titles)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
				.putExtra(EXTRA_FILENAME, filename).putExtra(EXTRA_SAVE_AFTER_EXPANDING, save);
	}

	private List<Intent> record() {
		return Host.record(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
				BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);
	}

	private List<Intent> send(Intent request, int answers) {
		// Starts recording before the request is sent, so an answer that arrives quickly is not
		// missed.
		List<Intent> got = record();
		app.startService(request);
		Host.await(() -> got.size() >= answers);
		return got;
	}

	// the one answer and the status it leaves, which a failure's answer also carries
	private Intent send(Intent request, String answer, PlaylistStatus status) {
		Intent got = send(request, 1).get(0);
		assertEquals(answer, got.getAction());
		assertEquals(status, readStatus(app));
		// Only BROADCAST_ERROR and PLAYLIST_NOT_LOADED answers carry the status name; success
		// answers must carry no status extra.
		boolean failure = answer.equals(BROADCAST_ERROR) || answer.equals(BROADCAST_PLAYLIST_NOT_LOADED);
		assertEquals(failure ? status.name() : null, got.getStringExtra(EXTRA_STATUS));
		return got;
	}

	/**
	 * Starts the requests while holding the status prefs' disk-write lock: the worker stops right
	 * after storing its first status in memory (readStatus sees it). Checks that status and the
	 * flags (E isExpanding, L isLoadingOrExpanding, S isSavingOrExpanding), then lets it go.
	 */
	private List<Intent> held(PlaylistStatus during, String flags, Intent... requests) throws Exception {
		// Same name rule as the prefix test: the action prefix without its last character names
		// the preferences file.
		Object prefs = app.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		// Reads the lock field of the preferences implementation by reflection. getDeclaredField
		// throws if that class has no such field.
		Field lock = prefs.getClass().getDeclaredField("mWritingToDiskLock");
		lock.setAccessible(true);
		List<Intent> got = record();
		synchronized (lock.get(prefs)) {
			for (Intent request : requests) {
				app.startService(request);
			}
			Host.await(() -> readStatus(app) == during);
			assertStatus(during, flags);
			// No answer may be broadcast while the worker is held.
			assertTrue(got.isEmpty());
		}
		return got;
	}

	private static String answers(List<Intent> got) {
		StringBuilder s = new StringBuilder();
		for (Intent i : got) {
			// Builds "action status" pairs joined by ", ", so a test can compare every answer and
			// its order with one string.
			s.append(s.length() > 0 ? ", " : "").append(i.getAction()).append(" ").append(i.getStringExtra(EXTRA_STATUS));
		}
		return s.toString();
	}

	private void assertStatus(PlaylistStatus status, String flags) {
		assertEquals(status, readStatus(app));
		assertEquals(flags.contains("E"), isExpanding(app));
		assertEquals(flags.contains("L"), isLoadingOrExpanding(app));
		assertEquals(flags.contains("S"), isSavingOrExpanding(app));
	}

	private void saveAged(String filename, long age) throws Exception {
		new Playlist.PlaylistIo(playlist(filename, "a")).write(app, filename);
		JSONObject json = new JSONObject(StorageUtils.readPrivateFile(app, filename));
		// Overwrites the saved "timestamp" with now minus age, so a positive age lies in the past
		// and a negative age in the future.
		StorageUtils.writePrivateFile(app, filename, json.put("timestamp", System.currentTimeMillis() - age).toString());
	}

	private static Playlist playlist(String id, String... tracks) {
		// Sets every metadata field, so the text comparison also proves each field survives save
		// and load.
		Playlist p = new Playlist(id, "Title " + id);
		p.description = "about " + id;
		p.category = "dance";
		p.creator = "dj";
		p.artwork = "http://localhost/" + id + ".png";
		for (String t : tracks) {
			p.tracks.add(new AudioItem("http://localhost/" + t + ".wav", "T" + t, "D" + t, "audio/wav"));
		}
		return p;
	}

	private static Playlist seed() {
		return playlist("seed");
	}

	// the seed with the app's four track arrays
	private Playlist expanded() {
		Resources r = app.getResources();
		String[] f = r.getStringArray(R.array.track_files), t = r.getStringArray(R.array.track_titles),
				d = r.getStringArray(R.array.track_descriptions), y = r.getStringArray(R.array.track_types);
		Playlist p = seed();
		for (int i = 0; i < f.length; i++) {
			p.tracks.add(new AudioItem(f[i], t[i], d[i], y[i]));
		}
		return p;
	}

	private static String text(Playlist p) {
		// One header line followed by one line per track; tests compare playlists by this text.
		StringBuilder s = new StringBuilder(p.id + "|" + p.title + "|" + p.description + "|" + p.category
				+ "|" + p.creator + "|" + p.artwork);
		for (AudioItem i : p.tracks) {
			s.append("\n").append(i.path).append("|").append(i.title).append("|").append(i.description).append("|").append(i.type);
		}
		return s.toString();
	}
}
