/*
 * Checks AudioCacheMap alone: items and their use order survive save and load, a map built with 2
 * drops its least recently used item when a third key arrives, and merge copies another map's
 * items.
 */
package com.pellevia.loansinsurance;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	final Context app = RuntimeEnvironment.getApplication();
	final List<String> deleted = new ArrayList<>();
	final AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + ok));

	@Test
	public void fileFormKeepsItemsAndTheirOrder() throws Exception {
		map.setItemFileName("a", "a.mp3");
		map.setItemFlag("a", true);
		map.setItemCount("a", 2);
		map.setItemProgressState("a", 50, CacheItem.Status.DOWNLOADING);
		map.setItemState("b", CacheItem.Status.ERROR);
		// Reading a leaves b as the least recently used item, so b is the one a reload must drop
		// first.
		map.getItem("a");
		map.save(app, "m.cache");
		AudioCacheMap loaded = new AudioCacheMap(2, null);
		loaded.load(app, "m.cache");
		// A third key evicts b only if the loaded map kept the saved order.
		loaded.setItemCount("c", 1);
		assertFalse(loaded.isItemSaved("b"));
		CacheItem a = loaded.getItem("a");
		assertEquals("a.mp3 true 2 50 DOWNLOADING", a.fileName + " " + a.ready + " " + a.count + " " + a.progress + " " + a.status);
	}

	@Test
	public void evictionDropsLeastRecentlyUsedAndDeletesOnlyExistingFiles() throws Exception {
		map.setItemFileName("a", "a.mp3");
		File a = new File(map.getItemPath("a"));
		a.getParentFile().mkdirs();
		assertTrue(a.createNewFile());
		map.setItemCount("b", 1);
		// Touching a makes c push out b, which has no file, so the listener is not called.
		map.isFileReady("a");
		map.setItemCount("c", 1);
		assertFalse(map.isItemSaved("b"));
		assertTrue(deleted.isEmpty());
		// Now a is the oldest item and its file existed, so d's arrival deletes that file and
		// reports "atrue".
		map.setItemCount("d", 1);
		assertEquals(Arrays.asList("atrue"), deleted);
		assertFalse(a.exists());
	}

	@Test
	public void mergeCopiesOtherItemsOverOwn() {
		map.setItemState("a", CacheItem.Status.ERROR);
		AudioCacheMap other = new AudioCacheMap(2, null);
		other.setItemState("a", CacheItem.Status.DOWNLOADED);
		map.merge(other);
		assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("a").status);
		// Changing this item leaves the other map's item as it was, so merge copied the item
		// rather than sharing it.
		map.setItemState("a", CacheItem.Status.READY);
		assertEquals(CacheItem.Status.DOWNLOADED, other.getItem("a").status);
	}
}
