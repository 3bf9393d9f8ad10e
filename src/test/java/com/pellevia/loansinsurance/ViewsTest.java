/*
 * Checks two custom views under Robolectric: ColumnGridLayoutManager takes its column count from
 * the laid-out width only when the adaptive_columns boolean is true, and SlidingPanel fades out
 * over its fadeDuration attribute and stays hidden after its state goes through a parcel.
 */
package com.pellevia.loansinsurance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	/**
	 * Lays out a RecyclerView that is width px wide in a fresh activity, with a manager asking for
	 * 3 columns, and returns the resulting count; the context's resources decide whether the count
	 * adapts.
	 */
	private static int spanCountAtWidth(Context context, int width) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView rv = new RecyclerView(context);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 3);
		rv.setLayoutManager(manager);
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		root.addView(rv, new FrameLayout.LayoutParams(width, 100));
		// Attached before the first layout: the requested count is kept until the width is known.
		assertEquals(3, manager.getSpanCount());
		// Running the main looper performs the first layout, which sets the count from the width.
		shadowOf(Looper.getMainLooper()).idle();
		int laidOut = manager.getSpanCount();
		// Attached again: the count is worked out from the requested 3 again, not from the last result.
		root.removeView(rv);
		root.addView(rv);
		assertEquals(laidOut, manager.getSpanCount());
		return laidOut;
	}

	@Test
	public void gridColumnsFollowTheWidthWhenAdaptive() {
		// Optimum column 1200/3 = 400 px; 1700 px fits 4 columns best.
		assertEquals(4, spanCountAtWidth(RuntimeEnvironment.getApplication(), 1700));
	}

	@Test
	public void gridKeepsTheRequestedCountWhenNotAdaptive() {
		Context app = RuntimeEnvironment.getApplication();
		Resources base = app.getResources();
		@SuppressWarnings("deprecation")
		Resources fixed = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public boolean getBoolean(int id) {
				return id == R.bool.adaptive_columns ? false : super.getBoolean(id);
			}
		};
		Context context = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return fixed;
			}
		};
		assertEquals(3, spanCountAtWidth(context, 1700));
	}

	private static SlidingPanel hiddenPanel(Activity activity, AttributeSet attrs, long fadeMillis) {
		SlidingPanel panel = new SlidingPanel(activity, attrs);
		// saveHierarchyState stores the panel's state under this id, and the restored panel needs
		// the same id 7 to find it.
		panel.setId(7);
		activity.setContentView(panel);
		panel.hide();
		// hide starts the fade animation; idling the looper finishes it and leaves the panel GONE.
		assertEquals(fadeMillis, panel.getAnimation().getDuration());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, panel.getVisibility());
		return panel;
	}

	@Test
	public void panelFadesForItsXmlDurationAndStaysHiddenAfterRestore() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SlidingPanel panel = hiddenPanel(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.fadeDuration, "500").build(), 500);

		SparseArray<Parcelable> container = new SparseArray<>();
		panel.saveHierarchyState(container);
		Parcel parcel = Parcel.obtain();
		// Writing out and recreating through CREATOR checks that the hidden flag survives
		// parceling, not just the in-memory object.
		container.get(7).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		container.put(7, SlidingPanel.SavedState.CREATOR.createFromParcel(parcel));
		// Built with no attributes, so only the restored state can make it GONE.
		SlidingPanel restored = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
		restored.setId(7);
		restored.restoreHierarchyState(container);
		assertEquals(View.GONE, restored.getVisibility());
	}

	@Test
	public void panelFadeDefaultsTo300Milliseconds() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		hiddenPanel(activity, Robolectric.buildAttributeSet().build(), 300);
	}
}
