package com.pellevia.loansinsurance;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Random;

/**
 * A service that plays tracks of the loaded playlist, or the sound an intent names, in the
 * foreground with a notification whose actions come back to the service.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {
	enum PlaybackState { Stopped, Preparing, Playing, Paused }

	enum FocusState { HELD, RELEASED }

	/**
	 * The playlist that PLAY without data and SKIP play from, handed over by the playlist manager.
	 */
	static Playlist playlist;

	PlaybackState playbackState = PlaybackState.Stopped;
	AudioPlayer player;
	FocusListener focusListener = new FocusListener();
	FocusState focusState = FocusState.RELEASED;

	private final Random random = new Random();
	private String trackFile;
	private String trackTitle;
	private String notificationText;

	/**
	 * Asks AudioManager for focus and gives it back; losing focus pauses.
	 */
	class FocusListener implements AudioManager.OnAudioFocusChangeListener {
		private AudioManager audioManager() {
			return (AudioManager) getSystemService(AUDIO_SERVICE);
		}

		boolean requestFocus(AudioFocusRequest request) {
			return audioManager().requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean requestFocus(int streamType) {
			return audioManager().requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus(AudioFocusRequest request) {
			return audioManager().abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus() {
			return audioManager().abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			// Every AUDIOFOCUS_LOSS* value is negative; only a permanent loss gives the focus up.
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				abandonAudioFocus();
			}
			if (focusChange < 0) {
				pauseIfPlaying();
			}
		}
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		player = new AudioPlayer();
		player.setAudioAttributes(audioAttributes());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(mp -> {
			stop();
			onPlayCompleted();
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("audio_player",
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		player.release();
	}

	/**
	 * Plays the intent's data URI, else the sound that is paused (or playing) from where it is,
	 * else the playlist's current track.
	 */
	void handlePlay(Intent intent) {
		Uri data = intent.getData();
		boolean loaded = playbackState == PlaybackState.Paused || playbackState == PlaybackState.Playing;
		if (loaded && (data == null || data.toString().equals(trackFile))) {
			requestAudioFocus();
			setState(PlaybackState.Playing);
		} else if (data != null) {
			load(data.toString(), data.getLastPathSegment());
		} else if (hasTracks()) {
			Playlist.Track track = playlist.tracks.get(playlist.currentTrack);
			load(track.file, track.title);
		}
	}

	private static boolean hasTracks() {
		return playlist != null && !playlist.tracks.isEmpty();
	}

	/**
	 * PAUSE only pauses what plays; every caller ignores a pause while stopped.
	 */
	void handlePause(boolean ignoreIfStopped) {
		pauseIfPlaying();
	}

	void pauseIfPlaying() {
		if (playbackState == PlaybackState.Playing) {
			setState(PlaybackState.Paused);
		}
	}

	void playIfPaused(Intent intent) {
		if (playbackState == PlaybackState.Paused) {
			handlePlay(intent);
		}
	}

	/**
	 * Plays the playlist's next track: a random one in shuffle mode, else the one after the
	 * current, going back to the first in repeat mode and stopping after the last otherwise.
	 * Without tracks it does nothing.
	 */
	void skip() {
		if (!hasTracks()) {
			return;
		}
		int next = playlist.currentTrack + 1;
		if (playlist.shuffleMode) {
			next = random.nextInt(playlist.tracks.size());
		} else if (next == playlist.tracks.size()) {
			if (!playlist.repeatMode) {
				stop();
				return;
			}
			next = 0;
		}
		playlist.currentTrack = next;
		Playlist.Track track = playlist.tracks.get(next);
		load(track.file, track.title);
	}

	void rewind() {
		if (trackFile != null) {
			load(trackFile, trackTitle);
		}
	}

	void stop() {
		setState(PlaybackState.Stopped);
		abandonAudioFocus();
		stopForeground(true);
	}

	void handleUrl(Intent intent) {
		load(intent.getDataString(), intent.getData().getLastPathSegment());
	}

	/**
	 * Prepares the file from its start; onPrepared plays it.
	 */
	private void load(String file, String title) {
		requestAudioFocus();
		player.reset();
		try {
			player.setDataSource(this, Uri.parse(file));
		} catch (IOException e) {
			stop();
			return;
		}
		trackFile = file;
		if (!TextUtils.equals(title, trackTitle)) {
			trackTitle = title;
			onTitleChanged(title);
		}
		setState(PlaybackState.Preparing);
	}

	/**
	 * Applies the state to the player and tells the matching hook.
	 */
	void setState(PlaybackState state) {
		playbackState = state;
		switch (state) {
			case Preparing:
				player.prepareAsync();
				break;
			case Playing:
				player.start();
				onPlayStarted();
				break;
			case Paused:
				player.pause();
				onPlayPaused();
				break;
			case Stopped:
				// reset() rather than stop(), which a preparing player refuses.
				player.reset();
				onPlayStopped();
				break;
		}
	}

	String getTrackTitle() {
		return trackTitle;
	}

	void setNotificationText(String text) {
		notificationText = text;
	}

	/**
	 * Shows the notification text in the foreground notification, with the play, pause, skip,
	 * stop and rewind actions.
	 */
	void updateNotification() {
		startForeground(getNotificationId(), new NotificationCompat.Builder(this, "audio_player")
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentText(notificationText)
				.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_action_play), actionIntent(getPlayAction()))
				.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_action_pause), actionIntent(getPauseAction()))
				.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_action_skip), actionIntent(getSkipAction()))
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_action_stop), actionIntent(getStopAction()))
				.addAction(android.R.drawable.ic_media_rew, getString(R.string.audio_action_rewind), actionIntent(getRewindAction()))
				.build());
	}

	private PendingIntent actionIntent(String action) {
		return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()), 0);
	}

	AudioAttributes audioAttributes() {
		return new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
	}

	abstract AudioFocusRequest buildFocusRequest();

	abstract void requestAudioFocus();

	abstract void abandonAudioFocus();

	protected abstract void onTitleChanged(String newTitle);

	protected abstract void onProgressUpdate(String url, long progress);

	protected abstract void onPlayStarted();

	protected abstract void onPlayPaused();

	protected abstract void onPlayStopped();

	protected abstract void onPlayCompleted();

	abstract int getServiceType();

	abstract int getNotificationId();

	public abstract String getPlayAction();

	public abstract String getPauseAction();

	public abstract String getStopAction();

	public abstract String getSkipAction();

	public abstract String getRewindAction();
}
