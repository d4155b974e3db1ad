/*
 * Drives AudioCacheService under Robolectric through Host, which boots a fresh process before each
 * test, serves generated tracks on localhost and runs started services until a condition holds or
 * ten seconds pass. Tests either call the service directly or start it with intents through send,
 * then record local broadcasts and wait for a given action. Checks cover downloading, cancelling,
 * deleting, saving, loading, switching and merging cache files, the status broadcasts and
 * least-recently-used eviction. Several tests first switch to a missing cache file so their later
 * saves and loads target a known name.
 */
package com.daldavan.djtiktokviral;

import static com.daldavan.djtiktokviral.AudioCacheService.*;
import static com.daldavan.djtiktokviral.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {

	/**
	 * These action and extra names are matched as literal strings, so renaming them in the app
	 * breaks the tests that record or send them.
	 */
	private static final String PROGRESS = "com.daldavan.djtiktokviral.FileDownloader.broadcast.PROGRESS";
	private static final String NOT_FOUND = "com.daldavan.djtiktokviral.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String SAVER_SAVED = "com.daldavan.djtiktokviral.AudioCacheSaver.broadcast.SAVED";
	private static final String ONLY_IF_CHANGED = "com.daldavan.djtiktokviral.extra.ONLY_IF_CHANGED";

	private Application app;
	private AudioCacheService svc;

	/**
	 * Host.boot clears the broadcast manager, the static cache map and the services, so each test
	 * gets a freshly created AudioCacheService as svc.
	 */
	@Before
	public void setUp() {
		Host.boot();
		app = Host.app();
		svc = Host.service(AudioCacheService.class);
	}

	/**
	 * The started intent only queues in Robolectric; Host.await or awaitAction later dispatches it
	 * to onStartCommand.
	 */
	private void send(String action, String extra, String value) {
		app.startService(new Intent(app, AudioCacheService.class).setAction(action).putExtra(extra, value));
	}

	/**
	 * Fails at once when download returns false, as it does when shared storage is not mounted,
	 * then waits until the service reports the uri cached.
	 */
	private String fetch(String name) throws Exception {
		String uri = Host.serve() + name;
		assertTrue(svc.download(uri, false, false, null));
		Host.await(() -> svc.isCached(uri));
		return uri;
	}

	// a cache file holding uri as downloaded to path
	private void writeCache(String name, String uri, String path) throws Exception {
		AudioCacheMap map = new AudioCacheMap(8, null);
		map.setPath(uri, path);
		// Marking the entry downloaded is what makes isCached true once the file is loaded;
		// setPath alone gives an entry that contains finds but isCached does not.
		map.setDownloaded(uri, true);
		map.write(app, name);
	}

	// makes the missing file name current: its load answers ERROR
	private void switchToMissing(String name) {
		// The recorder is registered before switchCache, since the ERROR broadcast can arrive
		// while await idles the looper and would otherwise be missed.
		List<Intent> got = Host.record(ACTION_BROADCAST_ERROR);
		svc.switchCache(name);
		Host.awaitAction(got, ACTION_BROADCAST_ERROR);
	}

	/**
	 * Keeps arrival order, so comparing with List.of also checks the order of the broadcasts.
	 */
	private static List<String> extras(List<Intent> got, String action, String extra) {
		return got.stream().filter(i -> action.equals(i.getAction()))
				.map(i -> i.getStringExtra(extra)).collect(Collectors.toList());
	}

	@Test
	public void downloadReportsProgressPlaysAndCachesTheFile() throws Exception {
		List<Intent> got = Host.record(ACTION_BROADCAST_DOWNLOADING, PROGRESS, ACTION_BROADCAST_DOWNLOADED,
				ACTION_BROADCAST_ALREADY_IN_CACHE);
		String uri = Host.serve() + "download.wav";
		// Passed as the autoplay intent; finding its download.play action among the app's sent
		// broadcasts shows the finished download fired it.
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("download.play"), PendingIntent.FLAG_IMMUTABLE);
		app.startService(new Intent(app, AudioCacheService.class).setAction(ACTION_DOWNLOAD)
				.putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, play));
		Host.awaitAction(got, ACTION_BROADCAST_DOWNLOADED);
		List<String> actions = got.stream().map(Intent::getAction).collect(Collectors.toList());
		// DOWNLOADING and at least one PROGRESS must come before completion, and DOWNLOADED must
		// be the last recorded action.
		assertTrue(actions.toString(), actions.indexOf(ACTION_BROADCAST_DOWNLOADING) >= 0 && actions.contains(PROGRESS));
		assertEquals(ACTION_BROADCAST_DOWNLOADED, actions.get(actions.size() - 1));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "download.play".equals(i.getAction())));
		assertTrue(svc.isCached(uri));
		assertEquals(DOWNLOADED, svc.getItem(uri).status);
		byte[] body = Files.readAllBytes(new File(svc.getPath(uri)).toPath());
		// The body must match Host.serve's generator: 20000 bytes, byte i being i*7 plus the path
		// length, 13 for /download.wav, cut to a byte; byte 1 is 7+13 = 20.
		assertEquals(20000, body.length);
		for (int i = 0; i < body.length; i++) {
			assertEquals((byte) (i * 7 + "/download.wav".length()), body[i]);
		}
		// A second request for a cached uri still returns true but is answered with
		// ALREADY_IN_CACHE.
		assertTrue(svc.download(uri, false, false, null));
		Host.awaitAction(got, ACTION_BROADCAST_ALREADY_IN_CACHE);

		// With shared storage removed, download returns false, records no entry and starts no
		// service.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		String other = Host.serve() + "downloadb.wav";
		assertFalse(svc.download(other, false, false, null));
		assertFalse(svc.contains(other));
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void alreadyInCacheEndsItsCountSoLaterDownloadsSave() throws Exception {
		switchToMissing("f.json");
		List<Intent> got = Host.record(ACTION_BROADCAST_ALREADY_IN_CACHE, SAVER_SAVED);
		String first = fetch("f1.wav");
		// Asking again for the already cached first file is the case under test: its
		// ALREADY_IN_CACHE answer must take the service out of the foreground and still let the
		// saver finish.
		assertTrue(svc.download(first, false, false, null));
		Host.awaitAction(got, ACTION_BROADCAST_ALREADY_IN_CACHE);
		assertTrue(shadowOf(svc).isForegroundStopped());
		Host.awaitAction(got, SAVER_SAVED);
		// The second file counts as persisted only once f.json, read back from disk, reports it
		// cached.
		String second = fetch("f2.wav");
		// the saves run on the saver's thread: a read while one writes the file finds no JSON
		Host.await(() -> {
			try {
				return AudioCacheMap.read(app, "f.json").isCached(second);
			} catch (IOException e) {
				return false;
			}
		});
		assertTrue(shadowOf(svc).isForegroundStopped());
	}

	@Test
	public void cancelEndsTheDownloadAndItsForeground() throws Exception {
		// slow.wav is sent in 1000-byte pieces with 200 ms pauses, so the download is still
		// DOWNLOADING when the cancel arrives.
		String uri = Host.serve() + "slow.wav";
		assertTrue(svc.download(uri, false, false, null));
		Host.await(() -> svc.getItem(uri).status == DOWNLOADING);
		assertFalse(shadowOf(svc).isForegroundStopped());
		// Cancelling must reach CANCELLED, leave the foreground and leave no file at the item's
		// path.
		svc.cancelDownload(uri);
		Host.await(() -> svc.getItem(uri).status == CANCELLED);
		assertTrue(shadowOf(svc).isForegroundStopped());
		assertFalse(svc.isCached(uri));
		assertFalse(new File(svc.getPath(uri)).exists());
	}

	@Test
	public void httpErrorsAndHtmlPagesEndInError() throws Exception {
		// The two ERROR broadcasts are read by position: the first must name the 404 status and
		// the second the text/html content type.
		List<Intent> got = Host.record(ACTION_BROADCAST_ERROR);
		String missing = Host.serve() + "missing.mp3", page = Host.serve() + "page.html";
		svc.download(missing, false, false, null);
		svc.download(page, false, false, null);
		Host.await(() -> got.size() >= 2);
		assertTrue(got.get(0).getStringExtra(EXTRA_FILE).contains("404"));
		assertTrue(got.get(1).getStringExtra(EXTRA_FILE).contains("text/html"));
		assertEquals(ERROR, svc.getItem(missing).status);
		assertEquals(ERROR, svc.getItem(page).status);
		// The HTML page comes back with status 200 yet must not count as cached.
		assertFalse(svc.isCached(page));
	}

	@Test
	public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
		List<Intent> got = Host.record(ACTION_BROADCAST_DELETED, ACTION_BROADCAST_ERROR);
		String uri = fetch("delete.wav");
		File file = new File(svc.getPath(uri));
		// Deletion by intent removes the file, puts the item back to READY and clears its cached
		// state.
		send(ACTION_DELETE, EXTRA_FROM_URI, uri);
		assertEquals(uri, Host.awaitAction(got, ACTION_BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
		assertFalse(file.exists());
		assertEquals(READY, svc.getItem(uri).status);
		assertFalse(svc.isCached(uri));

		String stuck = fetch("deleteb.wav");
		File dir = new File(svc.getPath(stuck));
		// Replacing the cached file with a non-empty directory makes deletion fail: delete still
		// returns true, but an ERROR broadcast carries the unable_to_delete_file message for that
		// path and the entry stays cached.
		assertTrue(dir.delete() && dir.mkdir() && new File(dir, "in").createNewFile());
		assertTrue(svc.delete(stuck));
		Intent error = Host.awaitAction(got, ACTION_BROADCAST_ERROR);
		assertEquals(app.getString(R.string.unable_to_delete_file, dir.getPath()), error.getStringExtra(EXTRA_ERROR_MESSAGE));
		assertTrue(svc.isCached(stuck));
	}

	@Test
	public void saveWritesTheMapUnlessOnlyIfChangedFindsNoChange() throws Exception {
		List<Intent> got = Host.record(ACTION_BROADCAST_SAVED, SAVER_SAVED);
		svc.setStatus("save://a", QUEUED);
		send(ACTION_SAVE_CACHE, EXTRA_FILENAME, "save.json");
		assertEquals("save.json", Host.awaitAction(got, ACTION_BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
		assertTrue(AudioCacheMap.read(app, "save.json").contains("save://a"));
		// unchanged since: of the two requests only the plain save of saveb.json runs
		app.startService(new Intent(app, AudioCacheService.class).setAction(ACTION_SAVE_CACHE)
				.putExtra(EXTRA_FILENAME, "save.json").putExtra(ONLY_IF_CHANGED, true));
		send(ACTION_SAVE_CACHE, EXTRA_FILENAME, "saveb.json");
		// Waiting for saveb.json also lets the earlier conditional request be handled, since
		// started services run in order; exactly two saver broadcasts then show that the
		// conditional save wrote nothing.
		Host.await(() -> extras(got, SAVER_SAVED, EXTRA_FILENAME).contains("saveb.json"));
		assertEquals(List.of("save.json", "saveb.json"), extras(got, SAVER_SAVED, EXTRA_FILENAME));
	}

	@Test
	public void loadMakesTheFilesEntriesCurrent() throws Exception {
		// Switching to load.json while it is missing ends in ERROR; the file is written afterwards
		// so the explicit load below finds it.
		switchToMissing("load.json");
		writeCache("load.json", "load://a", "/load/a.wav");
		List<Intent> got = Host.record(ACTION_BROADCAST_LOADED);
		send(ACTION_LOAD_CACHE, EXTRA_FILENAME, "load.json");
		assertEquals("load.json", Host.awaitAction(got, ACTION_BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
		assertTrue(svc.isCached("load://a"));
		assertEquals("/load/a.wav", svc.getPath("load://a"));
	}

	@Test
	public void switchSavesTheOldFileAndLoadsTheNewOne() throws Exception {
		// the first switch keeps what was gathered before it
		svc.setStatus("switch://0", QUEUED);
		switchToMissing("switcha.json");
		assertTrue(svc.contains("switch://0"));
		svc.setStatus("switch://a", QUEUED);
		writeCache("switchb.json", "switch://b", "/switch/b.wav");
		List<Intent> got = Host.record(ACTION_BROADCAST_SAVED, ACTION_BROADCAST_LOADED);
		// One switch must both save the old file and load the new one, each name appearing exactly
		// once in its broadcasts.
		svc.switchCache("switchb.json");
		Host.awaitAction(got, ACTION_BROADCAST_SAVED);
		Host.awaitAction(got, ACTION_BROADCAST_LOADED);
		assertEquals(List.of("switcha.json"), extras(got, ACTION_BROADCAST_SAVED, EXTRA_FILENAME));
		assertEquals(List.of("switchb.json"), extras(got, ACTION_BROADCAST_LOADED, EXTRA_FILENAME));
		assertTrue(AudioCacheMap.read(app, "switcha.json").contains("switch://a"));
		assertTrue(svc.isCached("switch://b"));
		assertFalse(svc.contains("switch://a"));
	}

	@Test
	public void mergeTakesInAFileDeletesItAndRemembersAMissingOne() throws Exception {
		switchToMissing("merge.json");
		svc.setStatus("merge://a", QUEUED);
		writeCache("mergem.json", "merge://m", "/merge/m.wav");
		List<Intent> got = Host.record(ACTION_BROADCAST_LOADED, NOT_FOUND);
		// Merging keeps the current entries, adds the other file's, puts them into the map held
		// for merge.json and then deletes the merged file.
		svc.mergeCache("mergem.json");
		assertEquals("mergem.json", Host.awaitAction(got, ACTION_BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
		assertTrue(svc.contains("merge://a") && svc.isCached("merge://m"));
		assertTrue(AudioCacheService.getCacheMap("merge.json").isCached("merge://m"));
		Host.await(() -> !app.getFileStreamPath("mergem.json").exists());

		// A missing merge file is broadcast once as not found; merging the same name again starts
		// no loader service.
		svc.mergeCache("mergex.json");
		Host.awaitAction(got, NOT_FOUND);
		svc.mergeCache("mergex.json");
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void aDownloadForAnotherFileIsRecordedInThatFile() throws Exception {
		switchToMissing("othera.json");
		List<Intent> got = Host.record(ACTION_BROADCAST_DOWNLOADED, SAVER_SAVED);
		String uri = Host.serve() + "other.wav";
		assertTrue(svc.download(uri, false, false, null));
		// The switch follows the download at once, so the download finishes after othera.json has
		// stopped being current.
		svc.switchCache("otherb.json");
		// the switch's own save of othera.json has also ended before the file is read
		Host.await(() -> extras(got, SAVER_SAVED, EXTRA_FILENAME).contains("othera.json")
				&& !extras(got, ACTION_BROADCAST_DOWNLOADED, EXTRA_FROM_URI).isEmpty());
		// The finished download must land in othera.json as DOWNLOADED, and not among the entries
		// the service now holds.
		assertEquals(List.of(uri), extras(got, ACTION_BROADCAST_DOWNLOADED, EXTRA_FROM_URI));
		AudioCacheMap first = AudioCacheMap.read(app, "othera.json");
		assertTrue(first.isCached(uri));
		assertEquals(DOWNLOADED, first.getStatus(uri));
		assertFalse(svc.contains(uri));
	}

	@Test
	public void queriesAndStatusChangeBroadcasts() throws Exception {
		List<Intent> got = Host.record(ACTION_BROADCAST_STATUS_CHANGE);
		String uri = fetch("query.wav");
		// A download broadcasts each status with its name and the uri in EXTRA_FILE: QUEUED,
		// DOWNLOADING, DOWNLOADED.
		Host.await(() -> got.size() >= 3);
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), extras(got, ACTION_BROADCAST_STATUS_CHANGE, EXTRA_STATUS));
		assertEquals(List.of(uri, uri, uri), extras(got, ACTION_BROADCAST_STATUS_CHANGE, EXTRA_FILE));
		assertEquals(uri, svc.getItem(uri).uri);
		assertTrue(svc.contains(uri) && svc.isCached(uri) && !svc.contains(uri + "x"));
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		// The cache directory sits directly inside the public Music directory, and the file takes
		// the uri's last path segment, query.wav.
		assertEquals(music, new File(svc.getDirectory()).getParentFile());
		assertEquals(new File(svc.getDirectory(), "query.wav").getPath(), svc.getPath(uri));
		assertEquals("query.wav", svc.getName(uri));
		// Repeating the current DOWNLOADED status adds no broadcast and READY adds one, so the
		// list ends with a single READY; setDownloaded(false) then leaves the entry uncached.
		svc.setStatus(uri, DOWNLOADED);
		svc.setSizeAndStatus(uri, 5, READY);
		svc.setDownloaded(uri, false);
		Host.await(() -> got.size() >= 4);
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED", "READY"), extras(got, ACTION_BROADCAST_STATUS_CHANGE, EXTRA_STATUS));
		assertEquals(5, svc.getItem(uri).size);
		assertFalse(svc.isCached(uri));
	}

	@Test
	public void aFullMapDropsAndDeletesItsLeastRecentlyUsedEntry() throws Exception {
		File a = new File(app.getFilesDir(), "a.wav"), b = new File(app.getFilesDir(), "b.wav");
		assertTrue(a.createNewFile() && b.createNewFile());
		AudioCacheMap map = new AudioCacheMap(2, null);
		map.setPath("lru://a", a.getPath());
		map.setPath("lru://b", b.getPath());
		// Reading a after b was added leaves b the least recently used of the two entries the map
		// allows.
		map.getItem("lru://a");
		// No lru.json is written, so the switch has to use this in-memory map.
		AudioCacheService.setCacheMap("lru.json", map);
		svc.switchCache("lru.json");
		List<Intent> got = Host.record(ACTION_BROADCAST_DELETED);
		// A third entry overflows the limit of two: b is dropped, its file deleted and DELETED
		// broadcast with its uri and path, while a survives.
		svc.setStatus("lru://c", QUEUED);
		Intent deleted = Host.awaitAction(got, ACTION_BROADCAST_DELETED);
		assertEquals("lru://b", deleted.getStringExtra(EXTRA_FROM_URI));
		assertEquals(b.getPath(), deleted.getStringExtra(EXTRA_TO_PATH));
		assertFalse(b.exists());
		assertTrue(a.exists());
		assertTrue(svc.contains("lru://a") && svc.contains("lru://c") && !svc.contains("lru://b"));
	}

	@Test
	public void mergeTakesTheOtherMapsEntries() {
		AudioCacheMap mine = new AudioCacheMap(8, null), other = new AudioCacheMap(8, null);
		mine.setPath("m://a", "/mine/a.wav");
		mine.setPath("m://c", "/mine/c.wav");
		other.setPath("m://a", "/other/a.wav");
		other.setPath("m://b", "/other/b.wav");
		other.setDownloaded("m://a", true);
		// On a shared uri the other map wins, path and downloaded flag included; entries only in
		// mine stay and entries only in other are added.
		mine.merge(other);
		assertEquals("/other/a.wav", mine.getPath("m://a"));
		assertTrue(mine.isCached("m://a"));
		assertEquals("/mine/c.wav", mine.getPath("m://c"));
		assertEquals("/other/b.wav", mine.getPath("m://b"));
	}

	@Test
	public void notFoundMemoryOutlivesTheServiceAndIsForMergesOnly() {
		List<Intent> got = Host.record(NOT_FOUND, ACTION_BROADCAST_ERROR);
		// n1.json goes missing through a merge, n2.json through a plain load.
		svc.mergeCache("n1.json");
		Host.awaitAction(got, NOT_FOUND);
		send(ACTION_LOAD_CACHE, EXTRA_FILENAME, "n2.json");
		Host.awaitAction(got, ACTION_BROADCAST_ERROR);
		// After the service is destroyed and a new process booted, only the merge-found miss is
		// still remembered: merging n1.json starts nothing, while merging n2.json starts
		// AudioCacheLoader.
		svc.onDestroy();
		Host.boot();
		svc = Host.service(AudioCacheService.class);
		svc.mergeCache("n1.json");
		assertNull(shadowOf(app).peekNextStartedService());
		svc.mergeCache("n2.json");
		assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void saveOnlyIfChangedSavesAChange() throws Exception {
		List<Intent> got = Host.record(ACTION_BROADCAST_SAVED);
		send(ACTION_SAVE_CACHE, EXTRA_FILENAME, "s.json");
		Host.awaitAction(got, ACTION_BROADCAST_SAVED);
		got.clear();
		// The pause keeps the change from falling into the same moment as the previous save before
		// the conditional save is requested.
		Thread.sleep(5);
		svc.setStatus("s://a", QUEUED);
		app.startService(new Intent(app, AudioCacheService.class).setAction(ACTION_SAVE_CACHE)
				.putExtra(EXTRA_FILENAME, "s.json").putExtra(ONLY_IF_CHANGED, true));
		Host.awaitAction(got, ACTION_BROADCAST_SAVED);
		// The conditional save must have written the new entry to s.json.
		assertTrue(AudioCacheMap.read(app, "s.json").contains("s://a"));
	}
}
