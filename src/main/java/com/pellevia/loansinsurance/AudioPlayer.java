package com.pellevia.loansinsurance;

import android.media.MediaPlayer;

/**
 * The player an AudioService drives.
 */
public class AudioPlayer extends MediaPlayer {
	enum Capability { SEEK_TO }

	/**
	 * A MediaPlayer can seek in what it plays.
	 */
	boolean supports(Capability capability) {
		return true;
	}
}
