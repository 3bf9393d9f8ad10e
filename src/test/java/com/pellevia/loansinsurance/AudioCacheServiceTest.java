/*
 * Runs AudioCacheService under Robolectric against a local HTTP server that answers every path
 * with five bytes, as HTML for paths ending in .html and with status 404 for paths ending in 404.
 * Broadcasts are collected by a local receiver. Helpers start the main service, then run by hand
 * the worker services it starts, such as FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater, and idle the main looper until the wanted broadcast appears. Tests drive the
 * service through both intents and the binder object.
 */
package com.pellevia.loansinsurance;

import static com.pellevia.loansinsurance.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix for the extra keys that the tests spell out by hand, such as FROM_URI, TO_PATH, FILE
	 * and STATUS.
	 */
	static final String X = "com.pellevia.loansinsurance.extra.";
	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> got = new ArrayList<>();
	final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			got.add(i);
		}
	};
	ServiceController<AudioCacheService> ctl;
	AudioCacheService svc;
	HttpServer server;
	/**
	 * Written on the server's handler thread and read on the test thread, so it is volatile.
	 */
	volatile String accept;

	@Before
	public void setUp() throws Exception {
		// Marks external storage as mounted, the state that StorageUtil.isAvailable checks.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String p = ex.getRequestURI().getPath();
			accept = ex.getRequestHeaders().getFirst("Accept");
			ex.getResponseHeaders().add("Content-Type", p.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			ex.sendResponseHeaders(p.endsWith("404") ? 404 : 200, 5);
			ex.getResponseBody().write("sound".getBytes());
			ex.close();
		});
		server.start();
		IntentFilter f = new IntentFilter();
		// An intent that carries a category matches only a filter that lists it, so the default
		// category is added here.
		f.addCategory(Intent.CATEGORY_DEFAULT);
		for (String a : new String[] {BROADCAST_SAVED, BROADCAST_DELETED, BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED,
				BROADCAST_ALREADY_CACHE, BROADCAST_LOADED, BROADCAST_ERROR, BROADCAST_STATUS_CHANGE})
			f.addAction(a);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, f);
		ctl = Robolectric.buildService(AudioCacheService.class).create();
		// The binder hands back the service instance itself, so tests can call its methods and
		// read its cacheMap directly.
		svc = ((ServiceBinder<AudioCacheService>) ctl.get().onBind(new Intent())).getService();
	}

	@After
	public void tearDown() {
		server.stop(0);
		ctl.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void start(Intent i) {
		// Delivers the intent through onStartCommand with flags 0 and start id 1.
		ctl.withIntent(i).startCommand(0, 1);
	}

	Intent download(String uri) {
		start(new Intent(ACTION_DOWNLOAD).putExtra(X + "FROM_URI", uri));
		run(FileDownloader.class);
		return await(BROADCAST_DOWNLOADED);
	}

	void until(BooleanSupplier done) {
		// Gives up after 10 seconds. Idling the main looper delivers posted local broadcasts, and
		// yield lets worker threads progress.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out " + got, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
	}

	Intent find(String action) {
		for (Intent i : got)
			if (i.getAction().equals(action))
				return i;
		return null;
	}

	boolean statusSent(String key, String state) {
		// Idles first so that status broadcasts already posted are delivered before the check.
		shadowOf(Looper.getMainLooper()).idle();
		return got.stream().anyMatch(i -> i.getAction().equals(BROADCAST_STATUS_CHANGE)
				&& key.equals(i.getStringExtra(X + "FILE")) && state.equals(i.getStringExtra(X + "STATUS")));
	}

	/** Waits for the broadcast, and takes it from those received. */
	Intent await(String action) {
		until(() -> find(action) != null);
		Intent i = find(action);
		// Removing it lets a later await for the same action wait for a new broadcast.
		got.remove(i);
		return i;
	}

	/** Runs the next started service of the class as Android would, skipping others started before it. */
	<T extends Service> T run(Class<T> cls) {
		// A one-element array, because the lambda cannot assign a local variable.
		Intent[] next = new Intent[1];
		until(() -> (next[0] = shadowOf(app).getNextStartedService()) != null
				&& next[0].getComponent().getClassName().equals(cls.getName()));
		// Builds a fresh service from the started intent and runs its onCreate and onStartCommand
		// on this thread.
		return Robolectric.buildService(cls, next[0]).create().startCommand(0, 1).get();
	}

	@Test
	public void downloadFetchesIntoCacheAndAnswersAlreadyInCache() throws Exception {
		String uri = url("/a.mp3");
		// An immutable PendingIntent; autoplay is expected to send it as an ordinary app
		// broadcast, which is checked below.
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
		start(new Intent(ACTION_DOWNLOAD).putExtra(X + "FROM_URI", uri).putExtra(EXTRA_AUTOPLAY, true)
				.putExtra(EXTRA_AUTOPLAY_INTENT, play));
		run(FileDownloader.class);
		Intent done = await(BROADCAST_DOWNLOADED);
		String path = done.getStringExtra(X + "TO_PATH");
		assertEquals(uri, done.getStringExtra(X + "FROM_URI"));
		// DOWNLOADING is still in the list after DOWNLOADED was taken, and it must name the same
		// target path.
		assertEquals(path, await(BROADCAST_DOWNLOADING).getStringExtra(X + "TO_PATH"));
		assertTrue(statusSent(uri, "DOWNLOADED"));
		assertEquals(svc.getCacheDirPath(), new File(path).getParent());
		assertEquals("sound", new String(Files.readAllBytes(new File(path).toPath())));
		assertEquals("audio/*", accept);
		assertEquals(CacheItem.Status.DOWNLOADED, svc.getCacheItem(uri).status);
		assertTrue(svc.getCacheItem(uri).ready);
		assertEquals("PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// The service has left the foreground state once the download has finished.
		assertTrue(shadowOf(svc).isForegroundStopped());

		// A repeat download of a cached uri is answered with ALREADY_CACHE without running
		// FileDownloader.
		start(new Intent(ACTION_DOWNLOAD).putExtra(X + "FROM_URI", uri));
		assertEquals(path, await(BROADCAST_ALREADY_CACHE).getStringExtra(X + "TO_PATH"));
		assertTrue(shadowOf(svc).isForegroundStopped());
	}

	@Test
	public void downloadRefusesHtmlAndHttpErrorsAndStartsNothingWithoutUri() {
		for (String uri : new String[] {url("/page.html"), url("/x404")}) {
			start(new Intent(ACTION_DOWNLOAD).putExtra(X + "FROM_URI", uri));
			run(FileDownloader.class);
			Intent error = await(BROADCAST_ERROR);
			String message = error.getStringExtra(X + "ERROR_MESSAGE");
			// The error message cites the content type for the HTML page and the status code for
			// the 404 path.
			assertTrue(message, message.contains(uri.endsWith("html") ? "text/html" : "404"));
			assertEquals(uri, error.getStringExtra(X + "FILE"));
			assertEquals(CacheItem.Status.ERROR, svc.getCacheItem(uri).status);
			assertTrue(shadowOf(svc).isForegroundStopped());
		}
		// Without FROM_URI no worker is started, yet the foreground state still ends.
		start(new Intent(ACTION_DOWNLOAD));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(svc).isForegroundStopped());
	}

	@Test
	public void deleteRemovesFileAndClearsFlag() {
		String uri = url("/b.mp3");
		String path = download(uri).getStringExtra(X + "TO_PATH");
		start(new Intent(ACTION_DELETE).putExtra(X + "FROM_URI", uri));
		assertEquals(path, await(BROADCAST_DELETED).getStringExtra(X + "TO_PATH"));
		assertFalse(new File(path).exists());
		// Deleting keeps the item but resets it to READY with its ready flag cleared.
		assertEquals(CacheItem.Status.READY, svc.getCacheItem(uri).status);
		assertFalse(svc.isFileReady(uri));
	}

	@Test
	public void saveWritesMapOnlyIfChanged() throws Exception {
		svc.setItemState("k", CacheItem.Status.DOWNLOADED);
		start(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "s.cache"));
		assertNotNull(shadowOf(run(AudioCacheSaver.class)).getLastForegroundNotification());
		assertEquals("s.cache", await(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
		AudioCacheMap saved = new AudioCacheMap(9, null);
		saved.load(app, "s.cache");
		assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem("k").status);
		// Nothing has changed since the save, so ONLY_IF_CHANGED starts no saver.
		start(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "s.cache").putExtra(EXTRA_ONLY_IF_CHANGED, true));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void loadMakesFileMapCurrentOrErrorsWithFreshMap() throws Exception {
		AudioCacheMap file = new AudioCacheMap(9, null);
		file.setItemFlag("k", true);
		file.save(app, "l.cache");
		svc.setCurrentFile("l.cache", true);
		start(new Intent(ACTION_LOAD_CACHE));
		run(AudioCacheLoader.class);
		assertEquals("l.cache", await(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
		assertTrue(svc.isFileReady("k"));
		// getCacheMap returns the same map object that the service now uses for that file.
		assertSame(getCacheMap("l.cache"), svc.cacheMap);

		// Loading a missing file ends in BROADCAST_ERROR, and the service moves to a map under
		// that name that lacks k.
		svc.setCurrentFile("none.cache", true);
		run(AudioCacheLoader.class);
		await(BROADCAST_ERROR);
		assertFalse(svc.isItemSaved("k"));
		assertSame(getCacheMap("none.cache"), svc.cacheMap);
	}

	@Test
	public void downloadFinishedAfterFileChangeIsRecordedInItsFile() throws Exception {
		String first = url("/f.mp3");
		start(new Intent(ACTION_DOWNLOAD).putExtra(X + "FROM_URI", first));
		run(FileDownloader.class);
		// The current file changes while the first download runs; waiting for the foreground state
		// to end lets that download settle before the case being checked.
		svc.setCurrentFile("u0.cache", true);
		until(() -> shadowOf(svc).isForegroundStopped());

		String uri = url("/c.mp3");
		svc.setCurrentFile("u1.cache", true);
		start(new Intent(ACTION_DOWNLOAD).putExtra(X + "FROM_URI", uri));
		run(FileDownloader.class);
		// The file changes to u2 before this download ends, so an AudioCacheUpdater records the
		// result in u1, the file that was current when the download began.
		svc.setCurrentFile("u2.cache", true);
		assertNotNull(shadowOf(run(AudioCacheUpdater.class)).getLastForegroundNotification());
		assertEquals(uri, await(BROADCAST_DOWNLOADED).getStringExtra(X + "FROM_URI"));
		AudioCacheMap file = new AudioCacheMap(9, null);
		file.load(app, "u1.cache");
		assertTrue(file.isFileReady(uri));
		// The current u2 map does not get the item.
		assertFalse(svc.isItemSaved(uri));

		String missing = url("/x404");
		start(new Intent(ACTION_DOWNLOAD).putExtra(X + "FROM_URI", missing));
		run(FileDownloader.class);
		svc.setCurrentFile("u3.cache", true);
		until(() -> shadowOf(svc).isForegroundStopped());
		// A download that fails after a file switch is not left pending.
		assertFalse(svc.isPendingDownload(missing));
	}

	@Test
	public void mergeAndDeleteJoinsOtherFile() throws Exception {
		AudioCacheMap other = new AudioCacheMap(9, null);
		other.setItemFlag("o", true);
		other.save(app, "o.cache");
		svc.setItemFlag("c", true);
		// Starts the loader directly with MERGE_AND_DELETE, to fold o.cache into the current map.
		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA_FILENAME, "o.cache")
				.putExtra(X + "MERGE_AND_DELETE", true));
		run(AudioCacheLoader.class);
		await(BROADCAST_LOADED);
		assertTrue(svc.isFileReady("o") && svc.isFileReady("c"));
		// The merged file is deleted afterwards, and the preference checked below records it as
		// not found.
		until(() -> !app.getFileStreamPath("o.cache").exists());
		assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_o.cache", false));
	}

	@Test
	public void leastRecentlyUsedItemIsDroppedPastSize() {
		String uri = url("/d.mp3");
		String path = download(uri).getStringExtra(X + "TO_PATH");
		// Adding as many new keys as the default size pushes out the downloaded uri, the least
		// recently used item.
		for (int i = 0; i < getDefaultCacheSize(); i++)
			svc.setItemCount("k" + i, 1);
		assertEquals(uri, await(BROADCAST_DELETED).getStringExtra(X + "FROM_URI"));
		assertFalse(new File(path).exists());
		assertFalse(svc.isItemSaved(uri));
		// The newer keys stay in the map.
		assertTrue(svc.isItemSaved("k0"));
	}

	@Test
	public void binderReadsAndChangesCurrentMap() {
		String uri = url("/e.mp3");
		String path = download(uri).getStringExtra(X + "TO_PATH");
		assertEquals(path, svc.getItemPath(uri));
		assertEquals(new File(path).getName(), svc.getItemName(uri));
		assertEquals(new File(path).getParent(), svc.getCacheDirPath());
		assertTrue(svc.isItemSaved(uri) && svc.isFileReady(uri));
		// The binder setters change the item in the current map, and the progress change also goes
		// out as a status broadcast.
		svc.setItemFlag(uri, false);
		svc.setItemCount(uri, 3);
		svc.setItemProgressState(uri, 40, CacheItem.Status.DOWNLOADING);
		CacheItem item = svc.getCacheItem(uri);
		assertFalse(svc.isFileReady(uri));
		assertEquals(3, item.count);
		assertEquals(40, item.progress);
		assertEquals(CacheItem.Status.DOWNLOADING, item.status);
		assertTrue(statusSent(uri, "DOWNLOADING"));
	}
}
