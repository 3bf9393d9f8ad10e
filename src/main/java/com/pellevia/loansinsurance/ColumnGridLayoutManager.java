/*
 * Fits the grid's column count to the attached RecyclerView's width, using the caller's count as
 * the base. The view is held weakly while attached, and the count is recomputed on attach. If the
 * view has no width yet, it is recomputed once after its first layout. Computed counts go straight
 * to the parent's setter, so the stored requested count is never overwritten by a computed one.
 */
package com.pellevia.loansinsurance;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that adapts its span count to the width of its RecyclerView.
 * @see RecyclerView
 */
public class ColumnGridLayoutManager extends GridLayoutManager{

	/**
	 * Empty while detached, and then computeSpanCount returns the desired count unchanged.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	protected int requestedSpanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		this.recyclerViewRef = new WeakReference<>(view);
		// Calls super so the computed count does not replace requestedSpanCount.
		super.setSpanCount(computeSpanCount(this.requestedSpanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		this.recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int newSpanCount) {
		super.setSpanCount(newSpanCount);
		// Only a requested count reaches this. Computed counts go to super.setSpanCount, so every
		// recomputation starts from the requested count.
		this.requestedSpanCount = newSpanCount;
	}

	protected final int computeSpanCount(int desiredSpanCount) {
		RecyclerView rv = this.recyclerViewRef.get();
		if (rv == null) {
			return desiredSpanCount;
		}
		if (rv.getWidth() == 0) {
			// Not laid out yet: recompute once the layout is known.
			ViewTreeObserver observer = rv.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(new SpanCountLayoutListener(rv));
			return desiredSpanCount;
		}
		Context context = rv.getContext();
		if (DisplayUtils.usesAdaptiveColumns(context)) {
			final int requestedWidth = rv.getWidth();
			// Example: a default grid width of 1200 with 3 desired columns gives an optimum of 400
			// pixels per column.
			final int optimumColumnWidth = DisplayUtils.getDefaultGridWidth(context) / desiredSpanCount;
			int finalSpanCount = desiredSpanCount;
			int lowestDiff = Integer.MAX_VALUE;
			int lastDiff = Integer.MAX_VALUE;
			// Tries the desired count through desired+8, so the result is never below the desired
			// count. Example: width 2000, optimum 400: 3→666 (diff 266), 4→500 (100), 5→400 (0),
			// 6→333 (67, which is worse than the last diff), so the loop stops and returns 5.
			for (int i = 0; i < 9; i++) {
				int spanCountToTry = desiredSpanCount + i;
				int actualColumnWidth = requestedWidth / spanCountToTry;
				int diff = Math.abs(actualColumnWidth - optimumColumnWidth);
				if (diff < lowestDiff) {
					lowestDiff = diff;
					finalSpanCount = spanCountToTry;
				} else if (diff > lastDiff) {
					// Moving away from the optimum width.
					// Any more iterations are unlikely to find something that is better.
					break;
				}
				lastDiff = diff;
			}
			return finalSpanCount;
		} else {
			return desiredSpanCount;
		}
	}

	protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;
		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {

			RecyclerView view = this.recyclerView;
			// Removes itself before recomputing, so it runs only once per registration.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(requestedSpanCount));
		}

		public SpanCountLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}
	}
}
