package com.daldavan.djtiktokviral;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of tracks. PlaylistIo stores it in the app's private files, PlaylistExpander
 * builds one from string arrays.
 */
public class Playlist {

	public final String id;
	public final String title;
	public String description = "";
	public String category = "";
	public String creator = "";
	public String artwork = "";
	public final List<AudioItem> tracks = new ArrayList<>();

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Reads and writes a playlist file: a JSON object holding the playlist and the time it was
	 * saved. A CANCELLED state set from another thread stops a read.
	 */
	public static class PlaylistIo {

		public enum LoaderState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

		volatile LoaderState state = LoaderState.PENDING;
		// the save time of the opened file, in milliseconds
		long timestamp;
		private Playlist playlist;

		public PlaylistIo() {
		}

		public PlaylistIo(Playlist playlist) {
			this.playlist = playlist;
		}

		// sets the state unless it was cancelled meanwhile
		private synchronized void setState(LoaderState state) {
			if (this.state != LoaderState.CANCELLED) {
				this.state = state;
			}
		}

		/**
		 * Throws FileNotFoundException when there is no such file. A file that is no playlist
		 * leaves the state FAILED.
		 */
		public void open(Context context, String filename) throws IOException {
			setState(LoaderState.READING);
			String text = StorageUtils.readPrivateFile(context, filename);
			try {
				JSONObject json = new JSONObject(text);
				timestamp = json.getLong("timestamp");
				JSONObject object = json.getJSONObject("playlist");
				Playlist playlist = new Playlist(object.getString("id"), object.getString("title"));
				playlist.description = object.getString("description");
				playlist.category = object.getString("category");
				playlist.creator = object.getString("creator");
				playlist.artwork = object.getString("artwork");
				JSONArray tracks = object.getJSONArray("tracks");
				for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					playlist.tracks.add(new AudioItem(track.getString("path"), track.getString("title"),
							track.getString("description"), track.getString("type")));
				}
				this.playlist = playlist;
				setState(LoaderState.DONE);
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
			}
		}

		// the playlist that open read
		public Playlist read(Context context) {
			return playlist;
		}

		// stores the playlist with the current time
		public void write(Context context, String filename) throws IOException {
			setState(LoaderState.WRITING);
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					tracks.put(new JSONObject()
							.put("path", item.path)
							.put("title", item.title)
							.put("description", item.description)
							.put("type", item.type));
				}
				JSONObject object = new JSONObject()
						.put("id", playlist.id)
						.put("title", playlist.title)
						.put("description", playlist.description)
						.put("category", playlist.category)
						.put("creator", playlist.creator)
						.put("artwork", playlist.artwork)
						.put("tracks", tracks);
				JSONObject json = new JSONObject()
						.put("timestamp", System.currentTimeMillis())
						.put("playlist", object);
				StorageUtils.writePrivateFile(context, filename, json.toString());
				setState(LoaderState.DONE);
			} catch (JSONException | IOException e) {
				setState(LoaderState.FAILED);
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isReading() {
			return state == LoaderState.READING;
		}

		public boolean isWriting() {
			return state == LoaderState.WRITING;
		}
	}

	/**
	 * Builds a playlist with one track for each entry of the file array, taking the title,
	 * description and type at the same index. cancel() stops it between tracks.
	 */
	public static class PlaylistExpander {

		private enum State { PREPARING, EXPANDING, DONE, FAILED, CANCELLED }

		private volatile State state = State.PREPARING;
		private final Playlist playlist;
		String description = "";
		String category = "";
		String creator = "";
		String artwork = "";

		public PlaylistExpander(String id, String title) {
			playlist = new Playlist(id, title);
		}

		private synchronized void setState(State state) {
			if (this.state != State.CANCELLED) {
				this.state = state;
			}
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			setState(State.EXPANDING);
			if (titles.length < files.length || descriptions.length < files.length || types.length < files.length) {
				setState(State.FAILED);
				return this;
			}
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
			}
			setState(State.DONE);
			return this;
		}

		// the expanded playlist, or null when it failed or was cancelled
		public Playlist build() {
			if (state != State.DONE) {
				return null;
			}
			playlist.description = description;
			playlist.category = category;
			playlist.creator = creator;
			playlist.artwork = artwork;
			return playlist;
		}

		public synchronized void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPreparing() {
			return state == State.PREPARING;
		}

		public boolean isExpanding() {
			return state == State.EXPANDING;
		}
	}
}
