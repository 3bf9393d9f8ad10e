/*
 * A broadcast receiver whose onReceive does nothing with any intent it receives.
 */
package com.pellevia.loansinsurance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

	public SoundboardIntentReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
