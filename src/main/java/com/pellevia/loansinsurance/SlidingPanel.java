/*
 * A LinearLayout that fades itself out when hide() is called and stays hidden across saved-state
 * restore. The constructor reads the fade duration from XML attributes, loads the fade animation
 * with that duration and attaches a listener that sets the view to GONE when the fade ends. The
 * hidden flag is written into a SavedState as 1 or 0; on restore a hidden panel is set to GONE at
 * once, without replaying the fade.
 */
package com.pellevia.loansinsurance;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	/**
	 * Fade length in milliseconds; this default is overwritten by the value read in the
	 * constructor.
	 */
	private int duration = 300;
	/**
	 * Only hide() sets this to true; restore copies the saved value back in.
	 */
	private boolean hidden = false;
	private Animation fadeAnimation;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Load the values from xml
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// 300 is kept if the XML leaves the fade duration unset.
		duration = a.getInt(R.styleable.SlidingPanel_fadeDuration, 300);
		a.recycle();
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		fadeAnimation.setDuration(duration);
		// The listener field is already non-null here because field initializers run after super()
		// and before the rest of the constructor body.
		fadeAnimation.setAnimationListener(animationListener);
	}

	/**
	 * Fades the panel out; it is GONE once the fade ends.
	 */
	public void hide() {
		// The flag is set before the fade starts, so a state save taken mid-fade still records the
		// panel as hidden.
		hidden = true;
		startAnimation(fadeAnimation);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		SavedState ss = new SavedState(super.onSaveInstanceState());
		ss.savedValue = hidden ? 1 : 0;
		return ss;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The cast relies on the state having come from onSaveInstanceState above; any other
		// Parcelable type throws ClassCastException.
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		hidden = ss.savedValue != 0;
		if (hidden) {
			// A visible panel's visibility is left untouched; only the hidden case needs
			// restoring.
			setVisibility(View.GONE);
		}
	}

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationStart(Animation animation) {
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {
		}

		@Override
		public final void onAnimationEnd(Animation animation) {
			// Only the end callback acts, so the panel stays drawn until the fade finishes.
			setVisibility(View.GONE);
		}
	};

	static class SavedState extends BaseSavedState {
		int savedValue;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			// Reads must follow the write order in writeToParcel: the super state first, then the
			// int.
			savedValue = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(savedValue);
		}

		/**
		 * The Parcelable framework uses this creator to rebuild SavedState from a parcel.
		 */
		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

	}
}
