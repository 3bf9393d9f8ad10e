package com.pellevia.loansinsurance;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of tracks with its playback state: the current track, the position in it and the
 * repeat and shuffle modes.
 */
public class Playlist {
	String id;
	String name;
	final List<Track> tracks = new ArrayList<>();
	int currentTrack;
	int currentPosition;
	boolean repeatMode;
	boolean shuffleMode;

	/**
	 * One sound: its file (a URI), title, description and type.
	 */
	static class Track {
		final String file;
		final String title;
		final String description;
		final String type;

		Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * A playlist made from one that a FileStore has loaded.
	 */
	Playlist(FileStore loaded, Context context) {
		this(loaded.playlist.id, loaded.playlist.name);
		copyFrom(loaded.playlist);
	}

	private void copyFrom(Playlist other) {
		tracks.addAll(other.tracks);
		currentTrack = other.currentTrack;
		currentPosition = other.currentPosition;
		repeatMode = other.repeatMode;
		shuffleMode = other.shuffleMode;
	}

	/**
	 * Loads and saves a playlist as a JSON app file, stamped with the time it was saved.
	 */
	static class FileStore {
		enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

		volatile State state = State.PENDING;
		long timestamp;
		private Playlist playlist;

		FileStore() {
		}

		FileStore(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * @throws java.io.FileNotFoundException when there is no such file
		 * @throws IOException when the file can't be read or parsed
		 */
		void load(Context context, String filename) throws IOException {
			start();
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
				JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
				Playlist loaded = new Playlist(json.getString("id"), json.optString("name"));
				loaded.currentTrack = json.getInt("currentTrack");
				loaded.currentPosition = json.getInt("currentPosition");
				loaded.repeatMode = json.getBoolean("repeatMode");
				loaded.shuffleMode = json.getBoolean("shuffleMode");
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					loaded.tracks.add(new Track(t.getString("file"), t.getString("title"),
							t.getString("description"), t.getString("type")));
				}
				timestamp = json.getLong("timestamp");
				playlist = loaded;
				finish();
			} catch (IOException | JSONException | RuntimeException e) {
				if (!isCancelled()) state = State.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		void save(Context context, String filename) throws IOException {
			start();
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("currentTrack", playlist.currentTrack);
				json.put("currentPosition", playlist.currentPosition);
				json.put("repeatMode", playlist.repeatMode);
				json.put("shuffleMode", playlist.shuffleMode);
				JSONArray tracks = new JSONArray();
				for (Track track : playlist.tracks) {
					tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
							.put("description", track.description).put("type", track.type));
				}
				json.put("tracks", tracks);
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				finish();
			} catch (IOException | JSONException e) {
				state = State.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		private synchronized void start() {
			if (state == State.PENDING) state = State.RUNNING;
		}

		private synchronized void finish() {
			if (state == State.RUNNING) state = State.FINISHED;
		}
	}

	/**
	 * Builds a playlist from string arrays of track files, titles, descriptions and types,
	 * keeping the playback state that it is given. It can be cancelled from another thread.
	 */
	static class Expander {
		enum State { PENDING, RUNNING, FINISHED, CANCELLED }

		volatile State state = State.PENDING;
		int currentTrack;
		int currentPosition;
		boolean repeatMode;
		boolean shuffleMode;
		private final Playlist playlist;

		Expander(String id, String name) {
			playlist = new Playlist(id, name);
		}

		Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			synchronized (this) {
				if (state == State.PENDING) state = State.RUNNING;
			}
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		/**
		 * @return the playlist, or null when the expansion was cancelled
		 */
		Playlist build() {
			synchronized (this) {
				if (isCancelled()) return null;
				state = State.FINISHED;
			}
			playlist.currentTrack = currentTrack;
			playlist.currentPosition = currentPosition;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			return playlist;
		}

		synchronized void cancel() {
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}
}
