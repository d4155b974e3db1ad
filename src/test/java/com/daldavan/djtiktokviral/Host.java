package com.daldavan.djtiktokviral;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Android plays and Robolectric leaves out: it mounts the shared storage,
 * knows the media, runs the services that the app starts and binds, and serves tracks on
 * localhost.
 */
final class Host {

	private static final Map<Class<?>, Service> services = new HashMap<>();
	// the intents of the services started so far
	static final List<Intent> started = new ArrayList<>();
	private static int startId;
	private static HttpServer server;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	// a new process: no services running, no receivers and no static state
	static void boot() {
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		services.clear();
		started.clear();
		AudioCacheService.setCacheMap(Audioplayer_1606833745_3a9d9e7b0a.CACHE_FILENAME, null);
		Audioplayer_1606833745_3a9d9e7b0a_PlaylistManager.setCurrentPlaylist(null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		service(AudioCacheService.class);
	}

	// the running instance of a service, created and made bindable on first use
	static <T extends Service> T service(Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
			Intent intent = new Intent(app(), type);
			shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
					intent, intent.getComponent(), service.onBind(intent));
		}
		return type.cast(service);
	}

	// runs the main looper and the started services until the condition holds
	@SuppressWarnings("unchecked")
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(app()).getNextStartedService()) != null) {
				if (intent.getAction() == null && intent.getExtras() == null) {
					continue; // recorded by bindService: a bind, not a start
				}
				started.add(intent);
				try {
					Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
					service(type).onStartCommand(intent, 0, ++startId);
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				shadowOf(Looper.getMainLooper()).idle();
			}
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	// the local broadcasts of these actions, as they arrive
	static List<Intent> record(String... actions) {
		final List<Intent> intents = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				intents.add(intent);
			}
		}, filter);
		return intents;
	}

	static Intent awaitAction(List<Intent> intents, String action) {
		await(() -> intents.stream().anyMatch(i -> action.equals(i.getAction())));
		return intents.stream().filter(i -> action.equals(i.getAction())).findFirst().get();
	}

	/**
	 * Serves on localhost: /<name>.wav 20000 bytes of audio/wav, /slow.wav the same a little at a
	 * time, /page.html text/html and anything else 404.
	 */
	static synchronized String serve() throws Exception {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
			server.createContext("/", exchange -> {
				String path = exchange.getRequestURI().getPath();
				boolean page = path.endsWith(".html");
				if (!page && !path.endsWith(".wav")) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				exchange.getResponseHeaders().add("Content-Type", page ? "text/html" : "audio/wav");
				byte[] body = new byte[20000];
				for (int i = 0; i < body.length; i++) {
					body[i] = (byte) (i * 7 + path.length());
				}
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					for (int i = 0; i < body.length; i += 1000) {
						out.write(body, i, 1000);
						out.flush();
						if (path.equals("/slow.wav")) {
							Thread.sleep(200);
						}
					}
				} catch (Exception e) {
					// the client went away
				}
			});
			server.start();
		}
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}
}
