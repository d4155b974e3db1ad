/*
 * Downloads each request on the IntentService worker, one after another, streaming the response to
 * the target path and reporting each stage through AudioCacheSaver.answer. Cancels are stored per
 * uri with a time in onStartCommand, before the worker gets to them. The worker checks those times
 * before it starts and after each read. A request stamped at or before the uri's latest cancel
 * time is cancelled, while a newer request for the same uri still runs. Failed and cancelled
 * downloads delete the partial file.
 */
package com.daldavan.djtiktokviral;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH, one request at a time, and answers DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR with the extras it was given. CANCEL is acted on
 * in onStartCommand, so it reaches the running download as well as queued ones.
 */
public class FileDownloader extends IntentService {

	static final String ACTION_CANCEL = "com.daldavan.djtiktokviral.FileDownloader.action.CANCEL";
	static final String EXTRA_PROGRESS_BYTES = "com.daldavan.djtiktokviral.extra.PROGRESS_BYTES";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.daldavan.djtiktokviral.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * The time of the last CANCEL for each uri; a download requested at or before it is cancelled.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// A cancel with no timestamp uses the current time. For example, a request stamped
			// 1000 and a cancel at 1500 give 1000 <= 1500, so it is cancelled, while a request
			// stamped 2000 still runs.
			cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
					intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
		}
		// The cancel intent is still queued to the worker, and onHandleIntent ignores it there.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent intent) {
		Long cancelTime = cancelTimes.get(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		// A request with no timestamp counts as 0, so any recorded cancel for its uri cancels it.
		return cancelTime != null && intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0) <= cancelTime;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		if (isCancelled(intent)) {
			AudioCacheSaver.answer(this, "CANCELLED", intent);
			return;
		}
		AudioCacheSaver.answer(this, "DOWNLOADING", intent);
		String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		HttpURLConnection connection = null;
		boolean cancelled = false;
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
			String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Client and server error codes become an IOException, which ends in ERROR with its
			// message.
			if (code >= 400) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			// Only the type before any parameters is compared; for example, "audio/mpeg;
			// charset=x" is checked as "audio/mpeg", with exact, case-sensitive matching.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
				throw new IOException("Unacceptable MIME type " + type);
			}
			// When the length is unknown this is -1, so bytes never equals total and progress is
			// reported by time alone.
			long total = connection.getContentLength();
			long bytes = 0;
			long lastProgressTime = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(path)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					// The check comes before the write, so no chunk is written once the request is
					// cancelled.
					if (isCancelled(intent)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, n);
					bytes += n;
					// at most two progress broadcasts a second
					long now = System.currentTimeMillis();
					// The last chunk of a download with a known length is always reported,
					// whatever the time since the previous report.
					if (now - lastProgressTime >= 500 || bytes == total) {
						lastProgressTime = now;
						// A copy is sent so the progress extras do not end up on the original
						// intent, which the later answers reuse.
						AudioCacheSaver.answer(this, "PROGRESS", new Intent(intent)
								.putExtra(EXTRA_PROGRESS_BYTES, bytes)
								.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
					}
				}
			}
			if (cancelled) {
				// The streams are already closed by the try block here, so the file can be
				// deleted.
				new File(path).delete();
				AudioCacheSaver.answer(this, "CANCELLED", intent);
			} else {
				AudioCacheSaver.answer(this, "DOWNLOADED", intent);
			}
		} catch (IOException e) {
			new File(path).delete();
			AudioCacheSaver.answer(this, "ERROR", new Intent(intent)
					.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
		} finally {
			if (connection != null) {
				// This runs on every path, including errors and cancels.
				connection.disconnect();
			}
		}
	}
}
