/*
 * Drives PlaylistManager as Android would, one started command per job, and checks the broadcasts
 * it sends through LocalBroadcastManager, which the receiver collects in order into got. said
 * turns each broadcast into its action suffix plus its status, playlist id and file name extras,
 * and dump turns a playlist into one line, so results compare as strings. The current playlist is
 * static state that outlives a test. The cancel tests use Gated, which holds the worker thread
 * inside a file or string-array read until the test has queried the status and sent CANCEL.
 */
package com.pellevia.loansinsurance;

import static com.pellevia.loansinsurance.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * said strips B from each action, and X plus a name reads or writes each extra.
	 */
	private static final String B = getActionPrefix() + "broadcast.", X = "com.pellevia.loansinsurance.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> got = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent b) {
			got.add(b);
		}
	};

	/** The manager, held in a file or string array read until the test lets it go. */
	public static class Gated extends PlaylistManager {
		/**
		 * Static because Robolectric builds the service from its class; each cancel run sets fresh
		 * latches before starting it.
		 */
		static CountDownLatch in, out;

		/**
		 * Counts down in so the test knows the worker has reached a read, then waits up to 5 s on
		 * out; on timeout it returns without failing.
		 */
		static void gate() {
			in.countDown();
			try {
				out.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}

		@Override
		public FileInputStream openFileInput(String name) throws FileNotFoundException {
			gate();
			return super.openFileInput(name);
		}

		@Override
		public Resources getResources() {
			Resources r = super.getResources();
			// Only getStringArray is wrapped, so expansion blocks while reading its arrays and
			// every other resource call passes straight through.
			return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					gate();
					return r.getStringArray(id);
				}
			};
		}
	}

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) filter.addAction(B + b);
		// Broadcasts that carry CATEGORY_DEFAULT still match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Each test starts with no current playlist.
		setCurrentPlaylist(null);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	@Test
	public void loadMakesSavedPlaylistCurrentOrSaysWhyNot() throws Exception {
		Playlist p = playlist();
		new Playlist.FileStore(p).save(app, "p");
		assertEquals("PLAYLIST_LOADED p1 p", said(run(createLoadIntent(app, "p"), 1)));
		assertEquals(dump(p), dump(getCurrentPlaylist()));
		assertSame(getCurrentPlaylist(), told());
		// The sleep makes the saved file older than the 1 ms MAX_AGE_MILLISECS below, so that load
		// reports STALE.
		Thread.sleep(2);
		assertEquals("PLAYLIST_NOT_LOADED STALE p", said(run(job("LOAD", "p").putExtra(X + "MAX_AGE_MILLISECS", 1L), 1)));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND none", said(run(createLoadIntent(app, "none"), 1)));
		assertEquals("ERROR ERROR_LOADING", said(run(createLoadIntent(app, ""), 1)));
	}

	@Test
	public void expandAddsArrayTracksKeepsPlaybackAndSaves() throws Exception {
		assertEquals("ERROR ERROR_EXPANDING", said(run(expand("e"), 1)));
		Playlist p = playlist();
		setCurrentPlaylist(p);
		// Saving after expanding gives two broadcasts; the last, PLAYLIST_SAVED, is returned, and
		// PLAYLIST_EXPANDED comes just before it.
		assertEquals("PLAYLIST_SAVED e", said(run(expand("e").putExtra(X + "SAVE_AFTER_EXPANDING", true), 2)));
		assertEquals("PLAYLIST_EXPANDED p1", said(got.get(got.size() - 2)));
		Playlist e = getCurrentPlaylist();
		// The two array entries are appended after p's own fields, which keep their track,
		// position and modes.
		String raw = " | android.resource://com.pellevia.loansinsurance/raw/";
		assertEquals(dump(p) + raw + "tone_low, Low tone, 440 Hz tone, sound"
				+ raw + "tone_high, High tone, 880 Hz tone, sound", dump(e));
		assertSame(e, told());
		assertEquals(dump(e), dump(stored("e")));
	}

	@Test
	public void saveWritesCurrentPlaylist() throws Exception {
		assertEquals("ERROR ERROR_SAVING s", said(run(job("SAVE", "s"), 1)));
		Playlist p = playlist();
		p.tracks.add(new Playlist.Track("f", "t", "d", "y"));
		setCurrentPlaylist(p);
		assertEquals("PLAYLIST_SAVED s", said(run(job("SAVE", "s"), 1)));
		assertEquals(dump(p), dump(stored("s")));
	}

	@Test
	public void cancelStopsRunningLoadOrExpansion() throws Exception {
		Playlist p = playlist();
		setCurrentPlaylist(p);
		assertEquals("ERROR CANCELLED_LOADING p", cancelWhileRunning(job("LOAD", "p"), "LOADING false true false"));
		// Expansion blocks in the array read and reports true for all three checks; its cancel
		// names the playlist id p1 rather than the file.
		assertEquals("ERROR CANCELLED_EXPANDING p1", cancelWhileRunning(expand("p"), "EXPANDING true true true"));
		// A CANCEL that comes before the EXPAND on the same manager: only the cancel is reported.
		var service = Robolectric.buildService(PlaylistManager.class,
				new Intent(getActionPrefix() + "action.CANCEL")).create().startCommand(0, 1);
		// Counted after the CANCEL command, so only one broadcast, from the EXPAND, is awaited.
		int n = got.size() + 1;
		service.withIntent(expand("p")).startCommand(0, 2);
		// Runs the service's worker looper so the queued CANCEL and EXPAND are handled before the
		// wait.
		shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
		assertEquals("ERROR CANCELLED_EXPANDING p1", said(await(n)));
		assertSame(p, getCurrentPlaylist());
		assertEquals("CANCELLED_EXPANDING false false false", queries());
	}

	/**
	 * Starts job on a Gated manager, waits until the worker is inside its read, checks the four
	 * queries, then delivers CANCEL before letting the read finish; returns the first new
	 * broadcast in said form.
	 */
	private String cancelWhileRunning(Intent job, String queriesWhileRunning) throws Exception {
		Gated.in = new CountDownLatch(1);
		Gated.out = new CountDownLatch(1);
		int n = got.size() + 1;
		var service = Robolectric.buildService(Gated.class, job).create().startCommand(0, 1);
		assertTrue(Gated.in.await(5, TimeUnit.SECONDS));
		assertEquals(queriesWhileRunning, queries());
		service.withIntent(new Intent(getActionPrefix() + "action.CANCEL")).startCommand(0, 2);
		Gated.out.countDown();
		return said(await(n));
	}

	private static Object told() {
		// What the manager last handed to AudioService, read from its private static field.
		return ReflectionHelpers.getStaticField(AudioService.class, "playlist");
	}

	private String queries() {
		// The status followed by the three running checks, for example LOADING false true false.
		return getStatus(app) + " " + isExpanding(app) + " " + isLoadingOrExpanding(app) + " " + isSavingOrExpanding(app);
	}

	/** Starts the job as Android would and waits for its broadcasts; returns the last. */
	private Intent run(Intent job, int broadcasts) throws Exception {
		int n = got.size() + broadcasts;
		Robolectric.buildService(PlaylistManager.class, job).create().startCommand(0, 1);
		return await(n);
	}

	private Intent await(int n) throws Exception {
		// Broadcasts arrive on the main looper, so it is idled every 5 ms until n have come or 5 s
		// pass; the assertion then fails on too few or too many.
		for (long end = System.nanoTime() + 5_000_000_000L; got.size() < n && System.nanoTime() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(n, got.size());
		return got.get(n - 1);
	}

	private Intent job(String action, String file) {
		return new Intent(getActionPrefix() + "action." + action, null, app, PlaylistManager.class)
				.putExtra(X + "FILENAME", file);
	}

	private Intent expand(String file) {
		return job("EXPAND", file).putExtra(X + "FILES_RES_ID", R.array.playlist_files).putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions).putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
	}

	private Playlist stored(String file) throws Exception {
		Playlist.FileStore store = new Playlist.FileStore();
		store.load(app, file);
		return new Playlist(store, app);
	}

	private static Playlist playlist() {
		Playlist p = new Playlist("p1", "Mix");
		p.currentTrack = 1;
		p.currentPosition = 250;
		p.repeatMode = true;
		p.shuffleMode = true;
		return p;
	}

	private static String dump(Playlist p) {
		StringBuilder s = new StringBuilder(p.id + " " + p.name + " " + p.currentTrack + " " + p.currentPosition + " " + p.repeatMode + " " + p.shuffleMode);
		for (Playlist.Track t : p.tracks) {
			s.append(" | ").append(String.join(", ", t.file, t.title, t.description, t.type));
		}
		return s.toString();
	}

	private static String said(Intent b) {
		// For example action B + PLAYLIST_LOADED with PLAYLIST_ID p1 and FILENAME p gives
		// PLAYLIST_LOADED p1 p; trim drops the space a trailing empty extra leaves.
		StringBuilder s = new StringBuilder(b.getAction().substring(B.length()));
		for (String x : "STATUS PLAYLIST_ID FILENAME".split(" ")) {
			if (b.hasExtra(X + x)) s.append(' ').append(b.getStringExtra(X + x));
		}
		return s.toString().trim();
	}
}
