package com.daldavan.djtiktokviral;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME to the app's private file of that name and
 * answers SAVED or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		this("AudioCacheSaver");
	}

	AudioCacheSaver(String name) {
		super(name);
	}

	/**
	 * Sends "com.daldavan.djtiktokviral.<service class>.broadcast.<result>" with the request's
	 * extras.
	 */
	static void answer(Service service, String result, Intent request) {
		Intent intent = new Intent("com.daldavan.djtiktokviral." + service.getClass().getSimpleName()
				+ ".broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// the channel is made by AudioCacheService, which starts this service
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, AudioCacheService.CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(getString(R.string.app_name))
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if (map != null) {
			try {
				map.write(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		answer(this, result, intent);
	}
}
