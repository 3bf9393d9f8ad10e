/*
 * Exercises SoundboardService under Robolectric against a two-track playlist handed to
 * AudioService, driving it with the same action intents its notification sends. Each test checks
 * the playback state, the shadow MediaPlayer, audio focus and the foreground notification. Every
 * media source is registered as 1000 ms long, so advancing the main looper clock moves the
 * playback position and can let a track complete. Each command is followed by running the main
 * looper, so results are checked after the service has acted.
 */
package com.pellevia.loansinsurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import com.pellevia.loansinsurance.AudioService.FocusState;
import com.pellevia.loansinsurance.AudioService.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
	private static final String RAW = "android.resource://com.pellevia.loansinsurance/raw/";
	private static final String ACTION = "com.pellevia.loansinsurance.soundboard.action.";
	private static final String URL = "https://example.org/live/stream.mp3";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Tests change its modes and current track directly, and the service acts on the change at the
	 * next command.
	 */
	private final Playlist playlist = new Playlist("p", "Sounds");
	private ServiceController<SoundboardService> controller;
	private SoundboardService service;

	@Before
	public void setUp() {
		for (String file : new String[] {RAW + "a", RAW + "b", URL}) {
			// The shadow player can only prepare registered sources; each is 1000 ms long with no
			// preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(file)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		playlist.tracks.add(new Playlist.Track(RAW + "a", "Alpha", "", "sound"));
		playlist.tracks.add(new Playlist.Track(RAW + "b", "Beta", "", "sound"));
		AudioService.onPlaylistLoaded(playlist);
		controller = Robolectric.buildService(SoundboardService.class).create();
		service = controller.get();
	}

	private void send(String action, String data) {
		controller.withIntent(new Intent(ACTION + action, data == null ? null : Uri.parse(data), app, SoundboardService.class)).startCommand(0, 1);
		idle(0);
	}

	private void idle(long millis) {
		// A started shadow player's position moves with the clock, so 300 ms gives position 300.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void assertPlaying(String title, int position) {
		assertEquals(PlaybackState.Playing, service.playbackState);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
		assertEquals(title, service.getTrackTitle());
		assertEquals(position, service.player.getCurrentPosition());
	}

	private void assertStopped() {
		assertEquals(PlaybackState.Stopped, service.playbackState);
		// Stopping resets the player to IDLE, gives up focus and leaves the foreground.
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(service.player).getState());
		assertEquals(FocusState.RELEASED, service.focusState);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void playPlaysTheCurrentTrackInTheForegroundAndAgainFromZero() {
		send("PLAY", null);
		assertPlaying("Alpha", 0);
		assertEquals(FocusState.HELD, service.focusState);
		AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audioManager).getLastAudioFocusRequest().durationHint);
		ShadowService shadow = shadowOf(service);
		assertFalse(shadow.isForegroundStopped());
		assertEquals(2, shadow.getLastForegroundNotificationId());
		// The text shows the title with its state, and the five actions each start this service.
		Notification notification = shadow.getLastForegroundNotification();
		assertEquals("Alpha (Playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		StringBuilder actions = new StringBuilder();
		for (Notification.Action action : notification.actions) {
			Intent intent = shadowOf(action.actionIntent).getSavedIntent();
			assertTrue(shadowOf(action.actionIntent).isServiceIntent());
			assertEquals(SoundboardService.class.getName(), intent.getComponent().getClassName());
			actions.append(intent.getAction().replace(ACTION, "")).append(' ');
		}
		assertEquals("PLAY PAUSE SKIP STOP REWIND ", actions.toString());
		idle(300);
		assertPlaying("Alpha", 300);
		// PLAY while already playing restarts the track from 0.
		send("PLAY", null);
		assertPlaying("Alpha", 0);
	}

	@Test
	public void pauseAndPlayIfPausedActOnlyInTheirState() {
		send("PAUSE_IF_PLAYING", null);
		send("PAUSE", null);
		assertEquals(PlaybackState.Stopped, service.playbackState);
		send("PLAY", null);
		idle(300);
		// PLAY_IF_PAUSED is ignored while playing, so the position stays 300.
		send("PLAY_IF_PAUSED", null);
		assertPlaying("Alpha", 300);
		send("PAUSE", null);
		assertEquals(PlaybackState.Paused, service.playbackState);
		assertFalse(service.player.isPlaying());
		// Paused time does not count: after 500 ms the resumed position is still 300.
		idle(500);
		send("PLAY_IF_PAUSED", null);
		assertPlaying("Alpha", 300);
		send("PAUSE_IF_PLAYING", null);
		assertEquals(PlaybackState.Paused, service.playbackState);
	}

	@Test
	public void skipFollowsTheModesRewindRestartsStopAndCompletionStop() {
		send("PLAY", null);
		send("SKIP", null);
		assertPlaying("Beta", 0);
		playlist.repeatMode = true;
		// With repeat on, skipping past the last track wraps to the first.
		send("SKIP", null);
		assertPlaying("Alpha", 0);
		idle(300);
		send("REWIND", null);
		assertPlaying("Alpha", 0);
		send("STOP", null);
		assertStopped();
		playlist.repeatMode = false;
		playlist.shuffleMode = true;
		playlist.currentTrack = 1;
		// Shuffle from the last track still plays; which track is not checked.
		send("SKIP", null);
		assertEquals(PlaybackState.Playing, service.playbackState);
		playlist.shuffleMode = false;
		playlist.currentTrack = 1;
		// With neither repeat nor shuffle, SKIP at the last track stops.
		send("SKIP", null);
		assertStopped();
		send("PLAY", null);
		// 1000 ms is the whole registered duration, so the track completes and the service stops.
		idle(1000);
		assertStopped();
	}

	@Test
	public void urlStreamsTheIntentDataAndPlayWithoutDataGoesOnWithIt() {
		send("URL", URL);
		assertPlaying("stream.mp3", 0);
		idle(300);
		send("PAUSE", null);
		// PLAY without data resumes the stream, not the playlist's current track.
		send("PLAY", null);
		assertPlaying("stream.mp3", 300);
		assertEquals(DataSource.toDataSource(app, Uri.parse(URL)), shadowOf(service.player).getDataSource());
	}

	@Test
	public void playAndSkipWithoutTracksDoNothing() {
		AudioService.onPlaylistLoaded(null);
		send("PLAY", null);
		assertEquals(PlaybackState.Stopped, service.playbackState);
		send("URL", URL);
		// SKIP with no playlist, and again with an empty one, leaves the paused stream in place.
		send("PAUSE", null);
		send("SKIP", null);
		AudioService.onPlaylistLoaded(new Playlist("e", "Empty"));
		send("SKIP", null);
		assertEquals(PlaybackState.Paused, service.playbackState);
		assertEquals(DataSource.toDataSource(app, Uri.parse(URL)), shadowOf(service.player).getDataSource());
		send("STOP", null);
		send("PLAY", null);
		assertStopped();
	}

	@Test
	public void losingFocusOrHeadphonesPauses() {
		send("PLAY", null);
		AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Calls the focus listener the service registered, as the system would on a permanent
		// loss.
		shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertEquals(PlaybackState.Paused, service.playbackState);
		assertEquals(FocusState.RELEASED, service.focusState);
		send("PLAY", null);
		assertEquals(FocusState.HELD, service.focusState);
		// Sent app-wide; the idle that follows delivers it on the main looper.
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		idle(0);
		assertEquals(PlaybackState.Paused, service.playbackState);
	}

	@Test
	public void bindGivesTheService() {
		assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent())).getService());
	}
}
