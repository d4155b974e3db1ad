package com.daldavan.djtiktokviral;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one cached file at a time as a foreground service whose notification names the track and
 * the playlist it belongs to.
 */
public class AudioService extends Service {

	static final String ACTION_PLAY = "com.daldavan.djtiktokviral.AudioService.action.PLAY";
	static final String EXTRA_PATH = "com.daldavan.djtiktokviral.extra.PATH";
	static final String EXTRA_TITLE = "com.daldavan.djtiktokviral.extra.TITLE";
	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The playlist the tracks are played from, kept by the playlist service's hooks.
	 */
	private static volatile Playlist playlist;
	private MediaPlayer player;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	// the expanded playlist, with its seed's id and title and the added tracks
	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			play(intent.getStringExtra(EXTRA_PATH), intent.getStringExtra(EXTRA_TITLE));
		}
		return START_NOT_STICKY;
	}

	private void play(String path, String title) {
		if (player != null) {
			player.release();
		}
		player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.prepare();
			player.start();
		} catch (IOException e) {
			e.printStackTrace();
			stopSelf();
			return;
		}
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		Playlist current = playlist;
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(title)
				.setContentText(current != null ? current.title : "")
				.build());
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
