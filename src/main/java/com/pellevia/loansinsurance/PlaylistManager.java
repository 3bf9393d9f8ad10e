package com.pellevia.loansinsurance;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class is responsible for loading, expanding and saving the 
 * current playlist in the background.
 * Results are reported through local broadcasts, and the latest status
 * is kept in shared preferences.
 */
public class PlaylistManager extends IntentService {
	
	// Our own internal book-keeping. 
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by a CANCEL request on the main thread and read on the worker thread, so it is
	 * volatile for visibility.
	 */
	private volatile boolean cancelled;
	
	// Support the broadcasting of status result messages.
	private LocalBroadcastManager broadcaster;
	
	// The background tasks currently in use.
	private volatile Playlist.FileStore loader;
	/**
	 * Created on the worker thread but cancelled from onStartCommand and onDestroy on the main
	 * thread, hence volatile.
	 */
	private volatile Playlist.Expander expander;
	
	// When the IntentService completes loading or expanding the
	// playlist it is placing here.
	private static Playlist currentPlaylist;
	
	/**
	 * Saves the current Playlist.
	 * @param p a Playlist
	 */
	static void setCurrentPlaylist(Playlist p) {
		// Static, so the playlist outlives this service, which stops itself once its queue is
		// empty.
		currentPlaylist = p;
	}

	/**
	 * Returns the current Playlist.
	 * @return Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** 
	 * Creates an IntentService whose worker thread is named after this class.
	 */
	public PlaylistManager() {
		super("PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{	
		super.onCreate();

		// Create a broadcaster that to deliver playlist status messages to the whole app.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel a pending load (unless a save is under way) and any expansion
		// that is still in progress.
		if (this.status != PlaylistStatus.SAVING && 
				this.loader != null && 
				(this.loader.state == Playlist.FileStore.State.PENDING || this.loader.state == Playlist.FileStore.State.RUNNING)) {
			// A load is cancelled by setting its state directly, while the expander is cancelled
			// through cancel().
			this.loader.state = Playlist.FileStore.State.CANCELLED;
		}
		if (this.expander != null && 
				(this.expander.state == Playlist.Expander.State.PENDING || this.expander.state == Playlist.Expander.State.RUNNING)) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL is handled here on the main thread because onHandleIntent runs requests one at a
		// time. A queued cancel would only be seen after the running load or expansion had
		// finished.
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL.equals(action))
			{
				this.cancelled = true;
				if (this.loader != null) this.loader.state = Playlist.FileStore.State.CANCELLED;
				if (this.expander != null) this.expander.cancel();
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued; its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a file older than 24 hours counts as stale. A value of 0 or
				// less turns the age check off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AUTO_LOAD_AGE_MILLISECS);

				// Error if no filename supplied. 
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);  
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// A cancel may arrive while the load runs, so the result is discarded and
				// CANCELLED_LOADING is reported even if loading succeeded.
				if (this.cancelled || 
						(this.loader != null && this.loader.isCancelled()) || 
						(this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					// Create broadcast intent.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Keep the loaded playlist.
					this.currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcaster.sendBroadcast(broadcastIntent);
				} else {
					// Create broadcast intent.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(broadcastIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = this.currentPlaylist;
				String playlistId = null;

				if (playlist != null) {
					playlistId = playlist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Get the resource IDs and options out of the intent.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				boolean saveAfterExpanding = !"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expanded = null;

				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {      						
					Resources res = getResources();	

					if (res != null) {
						this.expander = new Playlist.Expander(playlist.id, playlist.name);
						if (this.expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Playback state is copied so the expanded playlist resumes at the
							// same track, position and modes.
							this.expander.currentTrack = playlist.currentTrack;
							this.expander.currentPosition = playlist.currentPosition;
							this.expander.repeatMode = playlist.repeatMode;
							this.expander.shuffleMode = playlist.shuffleMode;
							expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// The expander may have been cancelled from the main thread while addTracks ran;
				// any result is then dropped.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Notify the AudioService.
					AudioService.onPlaylistExpanded(expanded);
					// Create broadcast intent.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replace the current playlist with the expanded one.
					this.currentPlaylist = expanded;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					this.broadcaster.sendBroadcast(broadcastIntent);
					
					// Saving runs after the EXPANDED broadcast, and its SAVED or ERROR_SAVING
					// status replaces EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current. A null playlist or an empty or null filename
				// ends in ERROR_SAVING.
				final Playlist playlist = this.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
				
			} else if (CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}


	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		this.loader = new Playlist.FileStore();

		Playlist playlist = null;
		if (this.loader != null) {
			try {
				// The age is measured from before the load. Example: with the 24-hour default, a
				// file stamped 25 hours earlier has an age of 90,000,000 ms, more than 86,400,000,
				// so it is STALE.
				long now = System.currentTimeMillis();
				
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() &&
						this.loader.state != Playlist.FileStore.State.FAILED) {

					long ageMillis = now - this.loader.timestamp;
					// A negative age (timestamp in the future) counts as stale unless the age
					// check is off.
					if (maxAgeMillis <= 0 ||
							(ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						playlist = new Playlist(this.loader, this);
						setStatus(PlaylistStatus.FRESH);
						// Notify the AudioService.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}

				}
			} catch (FileNotFoundException e) {
				// This catch must stay before IOException, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		
		if (playlist != null &&
				filename != null && 
				!"".equals(filename)) {
			
			// Set again because the expand path arrives here with status EXPANDED. While SAVING,
			// onDestroy leaves the loader alone.
			setStatus(PlaylistStatus.SAVING);
			
			this.loader = new Playlist.FileStore(playlist);

			if (this.loader != null) {
				try {
					this.loader.save(this,filename);
					// suppress any previous error
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e){
					e.printStackTrace();
					error = true;
				}
			}
		} else {
			error = true;
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Kept in the field for broadcasts and in preferences so the static queries can read it
	 * without a service instance.
	 */
	private void setStatus(PlaylistStatus value) {
		this.status = value;
		putStatus("STATUS", value);
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		// This preferences name must match the one read in getStatus.
		SharedPreferences prefs = getSharedPreferences(
				"com.pellevia.loansinsurance.Audioplayer_1587984885_9910ec9810.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				// commit writes synchronously, so the status is stored before any following
				// broadcast. Blocking is acceptable on the worker thread.
				edit.commit();	
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
				"com.pellevia.loansinsurance.Audioplayer_1587984885_9910ec9810.PlaylistManager",  
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is not a current enum
			// constant.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		} 
		return result;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context ctx, String loadFilename) {
		Intent loadPlaylistIntent = new Intent(ACTION_LOAD, null, ctx, PlaylistManager.class);
		loadPlaylistIntent.putExtra(EXTRA_FILENAME, loadFilename);
		// 0 disables the staleness check.
		loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // always load it
		return loadPlaylistIntent;
	}

	private void broadcastSaved(String filename) {
		// Create broadcast intent.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		// Create broadcast intent.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status as it stands now, so callers must call setStatus before this.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(broadcastIntent);
	}
	////////////////////////////////
	// Intent.extra constants

	// Playlist saved to file after it has been expanded
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.pellevia.loansinsurance.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// ID of the playlist
	private final static String EXTRA_PLAYLIST_ID = "com.pellevia.loansinsurance.PlaylistManager.extra.PLAYLIST_ID";
	// Resource ID of files array
	private final static String EXTRA_FILES_RES_ID = "com.pellevia.loansinsurance.PlaylistManager.extra.FILES_RES_ID";
	// Resource ID of titles array
	private final static String EXTRA_TITLES_RES_ID = "com.pellevia.loansinsurance.PlaylistManager.extra.TITLES_RES_ID";
	// Resource id of descriptions array
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.pellevia.loansinsurance.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	// Resource ID of trackTypes array
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.pellevia.loansinsurance.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Maximum age of the file before it is considered stale (0 or less: no limit)
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.pellevia.loansinsurance.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// The filename to load
	private final static String EXTRA_FILENAME = "com.pellevia.loansinsurance.PlaylistManager.extra.FILENAME";
	// The status to cite in reporting errors
	private final static String EXTRA_STATUS = "com.pellevia.loansinsurance.PlaylistManager.extra.STATUS";
	
	//
	/////////////////////////////

	//////////////////////////
	// Intent.action constants

	// Loads a previously saved playlist file. Use EXTRA_FILENAME and
	// EXTRA_MAX_AGE_MILLISECS to specify the file and its maximum age.
	private final static String ACTION_LOAD = getActionPrefix() +  "action.LOAD";
	// Broadcast when a playlist is successfully loaded.
	private final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() +  "broadcast.PLAYLIST_LOADED";
	// Broadcast when a playlist is not successfully loaded.
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	// The age in milliseconds above which a loaded playlist is considered stale (24 hours).
	private static final long AUTO_LOAD_AGE_MILLISECS = 86400000L;
	
	// Expands the current playlist with the tracks from the given string
	// array resources. The following extra values are used:
	// EXTRA_FILES_RES_ID
	// EXTRA_TITLES_RES_ID
	// EXTRA_DESCRIPTIONS_RES_ID
	// EXTRA_TRACK_TYPES_RES_ID
	private final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	// Broadcast when a playlist is successfully expanded.
	private final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Saves the current playlist to the file named by EXTRA_FILENAME.
	 */
	private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	// Broadcast when a playlist is successfully saved
	private final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	private final static String CANCEL = getActionPrefix() + "action.CANCEL";
	// Broadcast when loading, expanding or saving fails or is cancelled
	private final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	//
	//////////////////////////////

	/**
	 * @return the app-specific action prefix for a Playlist manager.
	 */
	public static String getActionPrefix() {
		// Example result: ACTION_LOAD becomes
		// "com.pellevia.loansinsurance.Audioplayer_1587984885_9910ec9810.PlaylistManager.action.LOAD".
		return "com.pellevia.loansinsurance" + ".Audioplayer_1587984885_9910ec9810" + ".PlaylistManager" + ".";
	}
}
