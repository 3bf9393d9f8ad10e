/*
 * A soundboard playback service built on AudioService. onStartCommand maps action strings to
 * playback handlers, and a PLAY arriving while already playing first seeks back to the start. A
 * receiver registered in onCreate and unregistered in onDestroy turns audio output becoming noisy,
 * such as headphones being unplugged, into a pause. Audio focus uses a cached AudioFocusRequest on
 * API 26 and later and the music stream on older versions. focusState changes only when the focus
 * listener reports success.
 */
package com.pellevia.loansinsurance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	/**
	 * Built once and cached, so the same request object that gained focus is the one passed when
	 * abandoning it.
	 */
	protected AudioFocusRequest audioFocusRequest = null;

	public SoundboardService() {
		super();
	}

	/**
	 * Handle unplugging of headphones or bluetooth devices
	 */
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				// Handled in-process by calling onStartCommand directly instead of sending the
				// intent, so only its action selects the branch below.
				Intent i = new Intent("com.pellevia.loansinsurance.soundboard.action.PAUSE", null, context, AudioService.class);
				i.putExtra("com.pellevia.loansinsurance.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(i, 0, 0);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// Registered on the application context, so onDestroy must unregister on that same
			// context; any failure is ignored.
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// unregisterReceiver throws if the receiver was never registered, for example when
			// registration failed; that exception is swallowed.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unrecognised action falls through without doing anything.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.pellevia.loansinsurance.soundboard.action.PLAY".equals(action)) {
				handlePlay(intent);
			} else if ("com.pellevia.loansinsurance.soundboard.action.PAUSE".equals(action)) {
				handlePause(true);
			} else if ("com.pellevia.loansinsurance.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("com.pellevia.loansinsurance.soundboard.action.STOP".equals(action)) {
				stop();
			} else if ("com.pellevia.loansinsurance.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if ("com.pellevia.loansinsurance.soundboard.action.URL".equals(action)) {
				handleUrl(intent);
			} else if ("com.pellevia.loansinsurance.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.pellevia.loansinsurance.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}

		}

		// If the process is killed, the system does not recreate the service until a new start
		// command arrives.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this service instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Called when the player is ready; the notification shows the track title followed by the
		// playing string in parentheses.
		setState(PlaybackState.Playing);

		setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		updateNotification();
	}

	@Override
	final void handlePlay(Intent data) {
		// The seek happens only when already playing and the player supports seeking; the base
		// handlePlay then runs in every case.
		if (playbackState == PlaybackState.Playing && player != null && player.supports(AudioPlayer.Capability.SEEK_TO)) {
			// Restart the current track
			player.seekTo(0);
		}
		super.handlePlay(data);
	}

	@Override
	final AudioFocusRequest buildFocusRequest() {
		if (audioFocusRequest == null) {
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(
							audioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusListener)
					.build();
		}
		return audioFocusRequest;
	}

	@Override
	final void requestAudioFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// A request is made only while focus is not held, so repeated play calls do not stack
			// focus requests.
			if (focusState != FocusState.HELD && focusListener != null && focusListener.requestFocus(buildFocusRequest())) {
				focusState = FocusState.HELD;
			}
		} else {
			// Before API 26, focus is requested for the music stream instead of with a request
			// object.
			if (focusState != FocusState.HELD && focusListener != null && focusListener.requestFocus(AudioManager.STREAM_MUSIC))
				focusState = FocusState.HELD;
		}
	}

	@Override
	final void abandonAudioFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Abandons using the same cached request that was used to gain focus.
			if (focusState == FocusState.HELD && focusListener != null && focusListener.abandonFocus(buildFocusRequest())) {
				focusState = FocusState.RELEASED;
			}
		} else {
			if (focusState == FocusState.HELD && focusListener != null && focusListener.abandonFocus()) {
				focusState = FocusState.RELEASED;
			}
		}
	}

	/**
	 * Each playback hook from the base class is left empty for this service.
	 */
	@Override
	protected final void onTitleChanged(String newTitle) {
	}

	@Override
	protected final void onProgressUpdate(String url, long progress) {
	}

	@Override
	protected final void onPlayStarted() {
	}

	@Override
	protected final void onPlayPaused() {
	}

	@Override
	protected final void onPlayStopped() {
	}

	@Override
	protected final void onPlayCompleted() {
	}

	@Override
	final int getServiceType() {
		return 1;
	}

	@Override
	final int getNotificationId() {
		return 2;
	}

	/**
	 * These are the same action strings that onStartCommand matches when dispatching.
	 */
	@Override
	public final String getPlayAction() {
		return "com.pellevia.loansinsurance.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.pellevia.loansinsurance.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.pellevia.loansinsurance.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.pellevia.loansinsurance.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.pellevia.loansinsurance.soundboard.action.REWIND";
	}

}
